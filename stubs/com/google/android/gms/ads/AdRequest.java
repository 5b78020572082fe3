package com.google.android.gms.ads;

import android.location.Location;

/**
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), as AdMobBanner calls it:
 * ads show nothing. An ad request with its builder; nothing is ever sent, so the builder keeps
 * nothing of what it is given.
 */
public final class AdRequest {

    /** No ad to show: the answer every load gets here. */
    public static final int ERROR_CODE_NO_FILL = 3;

    public static final class Builder {

        public Builder setGender(int gender) {
            return this;
        }

        public Builder setLocation(Location location) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
