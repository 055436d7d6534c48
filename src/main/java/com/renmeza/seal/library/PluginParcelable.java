/*
 * Parcelable that pairs a binder with an integer identifier. It carries a service or callback
 * binder inside an intent extra.
 */
package com.renmeza.seal.library;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Easy parcelable implementation for the library
 */
public class PluginParcelable implements Parcelable
{
	
	/* Static */
	public static final Parcelable.Creator<PluginParcelable> CREATOR = new Parcelable.Creator<PluginParcelable>() {
        public PluginParcelable createFromParcel(Parcel in) {
            return new PluginParcelable(in);
        }

        public PluginParcelable[] newArray(int size) {
            return new PluginParcelable[size];
        }
    };

    
    /* Fields */
    private IBinder binder;
	private int identifier;
    
    
    
    /* Constructor */
    public PluginParcelable() {
    	// Defaults are a null binder and identifier 0; establishConnection treats an identifier of
    	// 0 or below as invalid.
    	binder = null;
    	identifier = 0;
    }
    
    private PluginParcelable(Parcel in) {
        readFromParcel(in);
    }

    
    
    /* Implementation */
	public IBinder getIBinder()
	{
		return this.binder;
	}
	
	public void setIBinder(IBinder binder)
	{
		this.binder = binder;
	}

	public int getIdentifier()
	{
		return this.identifier;
	}
	
	public void setIdentifier(int identifier)
	{
		this.identifier = identifier;
	}
    
	@Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is binder, then identifier. readFromParcel must read in exactly this order,
        // or the fields come back garbled.
        dest.writeStrongBinder(binder);
    	dest.writeInt(identifier);
    }
    
    public void readFromParcel(Parcel in) {
        binder = in.readStrongBinder();
        identifier = in.readInt();
    }
}
