package com.miberen.mapapp.lrt;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An extended {@link LongRunningTaskProgress} that can handle state infos.
 *
 *
 */
public class CurrentState extends LongRunningTaskProgress {
	
	/**
	 * Required by Parcelable for recreating instances from a Parcel.
	 */
	public static final Parcelable.Creator<CurrentState> CREATOR = new Parcelable.Creator<CurrentState>() {
		/* (non-Javadoc)
		 * @see android.os.Parcelable.Creator#createFromParcel(android.os.Parcel)
		 */
		@Override
		public CurrentState createFromParcel(Parcel source) {
			return new CurrentState(source);
		}
		
		/* (non-Javadoc)
		 * @see android.os.Parcelable.Creator#newArray(int)
		 */
		@Override
		public CurrentState[] newArray(int size) {
			return new CurrentState[size];
		}
	};

	private int stateCode = 0;

	public CurrentState() {
		super();
	}

	protected CurrentState(Parcel in) {
		super(in);
		// Read order must mirror writeToParcel: superclass fields first, then stateCode.
		stateCode = in.readInt();
	}

	/**
	 * Set the maximum.
	 */
	public void setMax(long val) {
		max = val;
	}
	
	/* (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		return 0;
	}
	
	/* (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// Written last so the constructor reading from a Parcel can pick it up after the
		// superclass fields.
		dest.writeInt(stateCode);
	}
}
