/*
 * Holds a heading value, an accuracy and the source that produced them, and moves them through
 * Android parcels; writeToParcel and the parcel constructor use the same field order.
 */
package com.miberen.mapapp.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Orientation implements Parcelable {

    enum OrientationSource {
        ACC_MAG_SENSOR,
        GPS_DELTA
    }

    private float value;
    private int accuracy;
    private OrientationSource source;

    protected Orientation(Parcel in) {
        value = in.readFloat();
        accuracy = in.readInt();
        // The enum is written with writeSerializable, so the read casts it back to
        // OrientationSource; a null source comes back as null.
        source = (OrientationSource) in.readSerializable();
    }

    public static final Creator<Orientation> CREATOR = new Creator<Orientation>() {
        @Override
        public Orientation createFromParcel(Parcel in) {
            return new Orientation(in);
        }

        @Override
        public Orientation[] newArray(int size) {
            return new Orientation[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(value);
        dest.writeInt(accuracy);
        dest.writeSerializable(source);
    }
}
