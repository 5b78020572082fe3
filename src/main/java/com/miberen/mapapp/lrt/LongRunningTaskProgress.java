/*
 * Holds a task's progress count, upper bound and message as a Parcelable so it can be passed
 * across processes.
 */
package com.miberen.mapapp.lrt;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Progress information
 */
public class LongRunningTaskProgress implements Parcelable {

    String message;
    long progress, max;

    public LongRunningTaskProgress() {
    }

    /**
     * Reads progress, max and message in exactly the order writeToParcel writes them; changing one
     * order without the other mixes up the values.
     */
    protected LongRunningTaskProgress(Parcel in) {
        progress = in.readLong();
        max = in.readLong();
        message = in.readString();
    }

    /**
     * Parcelable factory that rebuilds instances through the Parcel constructor.
     */
    public static final Creator<LongRunningTaskProgress> CREATOR = new Creator<LongRunningTaskProgress>() {
        @Override
        public LongRunningTaskProgress createFromParcel(Parcel source) {
            return new LongRunningTaskProgress(source);
        }

        @Override
        public LongRunningTaskProgress[] newArray(int size) {
            return new LongRunningTaskProgress[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(progress);
        dest.writeLong(max);
        dest.writeString(message);
    }
}
