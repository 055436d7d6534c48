/*
 * Carries an Intent, four ints and a binder across processes. writeToParcel and the private Parcel
 * constructor are the two halves of one format, and CREATOR joins them.
 */
package com.renmeza.seal.library;

import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A wrapper around an <code>Intent</code> implementing <code>Parcelable</code> so it can be transmitted to another process
 * via binderIPC.
 * 
 */
public class IntentParcelable implements Parcelable {

	/**
	 * Starts as an empty Intent, so the Parcel constructor can fill it with readFromParcel and
	 * getIntent returns null only after setIntent was given null.
	 */
	private Intent mIntent = new Intent();
	/**
	 * These four ints and mBinder have no setters here; they are only copied to and from parcels,
	 * and stay 0 and null on an object built with the public constructor.
	 */
	private int mHashCode = 0;
	private int mIdentifier = 0;
	private int mNumeric = 0;
	private int mToggleControl = 0;
	private IBinder mBinder;

	public IntentParcelable() {}

	public Intent getIntent() {
		return mIntent;
	}

	public void setIntent(Intent intent) {
		mIntent = intent;
	}
	
    /**
     * Reads fields in exactly the order writeToParcel writes them; a change on one side must be
     * mirrored on the other, or every later field is misread.
     */
    private IntentParcelable(Parcel in) {
    	mIntent.readFromParcel(in);
    	mHashCode = in.readInt();
    	mIdentifier = in.readInt();
    	mNumeric = in.readInt();
    	mToggleControl = in.readInt();
    	mBinder = in.readStrongBinder();
    }
    
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		mIntent.writeToParcel(dest, flags);
		dest.writeInt(mHashCode);
		dest.writeInt(mIdentifier);
		dest.writeInt(mNumeric);
		dest.writeInt(mToggleControl);
		dest.writeStrongBinder(mBinder);
	}

    /**
     * Required by Parcelable; binder IPC uses it to rebuild the object in the receiving process.
     */
    public static final Parcelable.Creator<IntentParcelable> CREATOR =
         new Parcelable.Creator<IntentParcelable>() {
             @Override
             public IntentParcelable createFromParcel(Parcel in) {
    			return new IntentParcelable(in);
             }

             @Override
             public IntentParcelable[] newArray(int size) {
                 return new IntentParcelable[size];
             }
    };

}
