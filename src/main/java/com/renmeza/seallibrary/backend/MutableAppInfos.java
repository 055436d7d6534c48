/*
 * Carries lock settings for one activity across a Binder call: four flags, a hint string and the
 * list of assigned situation names. writeToParcel and the private Parcel constructor must handle
 * the fields in the same order, since a Parcel is read back strictly in the sequence it was
 * written. Booleans travel as ints, 1 for true and 0 for false.
 */
package com.renmeza.seallibrary.backend;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * {@link android.os.Parcelable} used to get access to information of 
 * a locked activity.
 */
public class MutableAppInfos implements Parcelable {

	
	public boolean mPassword = true;
	public boolean mNumeric = false;
	public String mPasswordHint = null;
	public boolean mDangerous = false;
	public boolean mMainPass = false;
	
	/**
	 * Names of assigned situations.
	 */
	public ArrayList<String> mListAssignedSituations = new ArrayList<String>();

	public MutableAppInfos() {}

	private MutableAppInfos(Parcel source) {
		mPassword = source.readInt() == 1;
		mNumeric = source.readInt() == 1;
		mPasswordHint = source.readString();
		mDangerous = source.readInt() == 1;
		mMainPass = source.readInt() == 1;
		// Appends the read names into the list created by the field initializer.
		source.readStringList(mListAssignedSituations);
	}

	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order here must match the reads in the Parcel constructor; inserting a field in only
		// one place shifts every later value.
		dest.writeInt(mPassword ? 1 : 0);
		dest.writeInt(mNumeric ? 1 : 0);
		dest.writeString(mPasswordHint);
		dest.writeInt(mDangerous ? 1 : 0);
		dest.writeInt(mMainPass ? 1 : 0);
		dest.writeStringList(mListAssignedSituations);
	}

	/**
	 * Used internally.
	 */
	public static final Parcelable.Creator<MutableAppInfos> CREATOR = new Parcelable.Creator<MutableAppInfos>() {

		public MutableAppInfos createFromParcel(Parcel source) {
			return new MutableAppInfos(source);
		}

		public MutableAppInfos[] newArray(int size) {
			return new MutableAppInfos[size];
		}
	};
}
