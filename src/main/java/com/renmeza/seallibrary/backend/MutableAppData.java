package com.renmeza.seallibrary.backend;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.renmeza.seallibrary.utils.Utils;

/**
 * {@link android.os.Parcelable} used to transfer data about locked activities
 * from backend IPC logic.
 */
public class MutableAppData implements Parcelable {

	/**
	 * String which represents either an explicit Intent (by Intent.toURI) or
	 * an Intent.ShortComponentName in the form of packageName/activityName.
	 */
	private String mIntentIdentifier = new String();
	
	/**
	 * hash code of mIntentIdentifier.
	 */
	private int  mIntentHashCode = 0; 
	
	/**
	 * Current state of locking of this activity.
	 */
	private boolean mState = false;
	
	/**
	 * Whether this application will be blocked or not, without evaluating
	 * locking state or situations.
	 */
	private boolean mLinked = false;
	

	/**
	 * Number of situations this application is assigned to.
	 */
	private int mAssignedCount = 0;
	
	/**
	 * Number of active situations this application is assigned to.
	 */
	private int mActiveCount = 0;

	/**
	 * Whether this application was allowed temporarily or not.
	 */
	private boolean mTempAllowed = false;

	/**
	 * Icon of this application parsed by backend (only available optionally)
	 */
	private Bitmap mIcon = null;

	/**
	 * Label of this application parsed by backend (only available optionally)
	 */
	private String mLabel = null;

	/**
	 * Must read fields in exactly the order writeToParcel writes them. mTempAllowed, mIcon and
	 * mLabel are not parcelled, so they arrive as false, null and null.
	 */
	private MutableAppData(Parcel source) {
		mIntentIdentifier = source.readString();
		mIntentHashCode = source.readInt();
		// Booleans travel as ints: 1 is true, any other value is false.
		mState = source.readInt() == 1;
		mLinked = source.readInt() == 1;
		mAssignedCount = source.readInt();
		mActiveCount = source.readInt();
	}

	/**
	 * Empty constructor, just used internally by backend.
	 */
	public MutableAppData() { }

	/**
	 * Constructor of {@link MutableAppData}, just used privately by backend.
	 */
	public MutableAppData(String intentIdentifier, int intentHashCode, boolean state, boolean linked, int assignedCount, int activeCount) {
		mIntentIdentifier = intentIdentifier;
		mIntentHashCode = intentHashCode;
		mState = state;
		mLinked = linked;
		mAssignedCount = assignedCount;
		mActiveCount = activeCount;
	}

	/**
	 * Constructor of {@link MutableAppData}, just used privately by backend.
	 */
	public MutableAppData(boolean state, boolean linked, int active) {
		mState = state;
		mLinked = linked;
		mActiveCount = active;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mIntentIdentifier);
		dest.writeInt(mIntentHashCode);
		dest.writeInt(mState ? 1 : 0);
		dest.writeInt(mLinked ? 1 : 0);
		dest.writeInt(mAssignedCount);
		dest.writeInt(mActiveCount);
	}

	/**
	 * Used internally.
	 */
	public static final Parcelable.Creator<MutableAppData> CREATOR = new Parcelable.Creator<MutableAppData>() {

		public MutableAppData createFromParcel(Parcel source) {
			return new MutableAppData(source);
		}

		public MutableAppData[] newArray(int size) {
			return new MutableAppData[size];
		}
	};

	/**
	 * Hash code will initialized by ctor: {@link #MutableAppData(String, int, boolean, boolean, int, int)}.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Always equals 31 + mIntentHashCode, so hashing depends on the stored hash code alone,
		// e.g. 7 gives 38.
		return prime * result + mIntentHashCode;
	}

	/**
	 * Compares the hash code of {@link MutableAppData} to be equal. If both are equal, this method will return
	 * even false or true no matter what the states and counts are, because they are mutable.
	 */
	@Override
	public boolean equals(Object obj) {
		if(this == obj) {
			return true;
		}
		
		if(obj == null) {
			return false;
		}
        
		if(getClass() != obj.getClass()) {
			return false;
		}
        
		MutableAppData other = (MutableAppData) obj;

		// Equality ignores the identifier, state and counts. Two entries with the same stored hash
		// code are equal even if their identifiers differ.
		if(mIntentHashCode != other.mIntentHashCode) {
			return false;
		}
        
		return true;
	}

	/**
	 * Returns an optional {@link String} representing this {@link MutableAppData}.
	 * It can be transformed into an {@link Intent} via
	 * {@link Utils#intentFromIdentifier(String)}.
	 */
    public String getIntentIdentifier() {
    	return mIntentIdentifier;
    }

	/**
	 * Returns an optional {@link Intent} representing this {@link MutableAppData},
	 * created by {@link Utils#intentFromIdentifier(String)}.
	 */
    public Intent getIntent() {
    	return Utils.intentFromIdentifier(mIntentIdentifier);
    }

    public int getIntentHashCode() {
    	return mIntentHashCode;
    }
    
    /**
     * True if this application will be locked ordinarily inside listed situations,
     * false otherwise.
     */
    public boolean getState() {
    	return mState;
    }

    /**
     * Publicly disabled.
	 */
	public void setState(boolean state) {
		mState = state;
	}
    
	/**
	 * True if this application is currently active regarding to listed situations, 
	 * false otherwise.
	 */
    public boolean isActiveBySituations() {
    	// Active as soon as one assigned situation is active, i.e. mActiveCount is 1 or more.
    	return mActiveCount > 0;
    }
    
    /**
     * Returns the count of active situations where this application
     * is included.
     */
    public int getActiveCount() {
    	return mActiveCount;
    }

	/**
	 * Publicly disabled.
	 */
	public void setActiveCount(int activeCount) {
		mActiveCount = activeCount;
	}

	/**
	 * Publicly disabled.
	 */
	public int incActiveCount() { return ++mActiveCount; }

	/**
	 * Publicly disabled.
	 */
	public int decActiveCount() { return (mActiveCount == 0) ? 0 : --mActiveCount; }

    /**
     * If this value is true, the application is blocked generally without
     * evaluating situations.
     */
    public boolean getLinked() {
    	return mLinked;
    }

	/**
	 * Publicly disabled.
	 */
    public void setLinked(boolean linked) {
    	mLinked = linked;
    }

    /**
     * Returns the count of situations this application is assigned to - regardless
     * if situations are active or not and regardless if this application
     * is blocked by linking or other decisions of backend.
     */
    public int getAssignedCount() {
    	return mAssignedCount;
    }

	/**
	 * Publicly disabled.
	 */
    public void setAssignedCount(int assignedCount) {
        mAssignedCount = assignedCount;
    }

	/**
	 * Returns whether this application has been allowed temporarily.
	 */
	public boolean isTempAllowed() { return mTempAllowed; }

	/**
	 * Publicly disabled.
	 */
	public void setTempAllowed(boolean tempAllowed) { mTempAllowed = tempAllowed; }

	/**
	 * Returns the icon of this element, if it has been provided by backend.
	 *
	 * @return A {@link Bitmap} representing the activity's icon associated with
	 * 			{@link #getIntentHashCode()}.
	 */
	public Bitmap getAppIcon() { return mIcon; }

	/**
	 * Publicly disabled.
	 */
	public void setAppIcon(Bitmap icon) { mIcon = icon; }

	/**
	 * Returns the label of this element, if it has been provided by backend.
	 *
	 * @return A {@link String} representing the activity's label associated with
	 * 			{@link #getIntentHashCode()}.
	 */
	public String getAppLabel() { return mLabel; }

	/**
	 * Publicly disabled.
	 */
	public void setAppLabel(String label) { mLabel = label; }
}
