/*
 * Carries three immutable strings through a Parcel so an action can travel in an Intent or Bundle.
 */
package com.miberen.mapapp.whatsnew;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One action of a message: its type ("HREF", "Update"), its target and its label.
 */
class Action implements Parcelable {
    final String type;
    final String target;
    final String label;

    Action(String type, String target, String label) {
        this.type = type;
        this.target = target;
        this.label = label;
    }

    protected Action(Parcel in) {
        // Must read in the same order writeToParcel writes, type, target, label, or the fields
        // come back swapped.
        this(in.readString(), in.readString(), in.readString());
    }

    @Override
    public int describeContents() {
        // Zero: the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(target);
        dest.writeString(label);
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild Action objects and arrays from
     * a Parcel.
     */
    public static final Parcelable.Creator<Action> CREATOR = new Creator<Action>() {
        @Override
        public Action createFromParcel(Parcel source) {
            return new Action(source);
        }

        @Override
        public Action[] newArray(int size) {
            return new Action[size];
        }
    };
}
