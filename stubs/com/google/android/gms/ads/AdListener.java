package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), as AdMobBanner calls it:
 * ads show nothing. The listener's callbacks under the names AdMobBanner overrides: a() (ad
 * loaded), b() (ad closed), onAdFailedToLoad(int).
 */
public abstract class AdListener {
    public void a() {
    }

    public void b() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
