package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), as AdMobBanner calls it:
 * ads show nothing. Each load fails with "no fill", so the ad is never loaded nor shown.
 */
public final class InterstitialAd {

    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        // Unlike the real SDK, this stub reports the failure synchronously, before loadAd returns.
        if (listener != null) {
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        }
    }

    /** Shows the ad: there is none. */
    public void show() {
    }
}
