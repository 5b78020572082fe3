package com.google.android.gms.ads;

import android.location.Location;

/**
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), as AdMobBanner calls it:
 * ads show nothing. An ad request with its builder; nothing is ever sent.
 */
public final class AdRequest {

    /** No ad to show: the answer every load gets here. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private final Location location;
    private final int gender;

    private AdRequest(Builder b) {
        this.location = b.location;
        this.gender = b.gender;
    }

    public static final class Builder {
        private Location location;
        private int gender;

        public Builder setGender(int gender) {
            this.gender = gender;
            return this;
        }

        public Builder setLocation(Location location) {
            this.location = location;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
