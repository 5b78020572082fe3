/*
 * Shows AdMob banners and interstitial ads on top of AdController's banner hooks. Each activity's
 * inflated AdView is kept in adViews, so later show, hide and remove calls for that activity can
 * find it. Interstitials follow a load-then-show order: loadInterstitial starts a request, its
 * listener sets interstitialLoaded on success, and showInterstitial checks that flag first. Both
 * kinds of request add the activity's last known location when getLastLocation returns one.
 */
package com.miberen.mapapp;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.HashMap;

/**
 * This is the implementation of Ad Mob related banner.
 */
class AdMobBanner extends AdController {
    /**
     * Keyed by activity, so one activity's banner calls never touch another's view; each entry
     * lives until removeBanner runs.
     */
    private HashMap<Activity, AdView> adViews = new HashMap<Activity, AdView>();
    private final String adUnitId;

    /**
     * Set only by the load listener, and cleared on each new load and after each show, so a loaded
     * ad is shown at most once.
     */
    private boolean interstitialLoaded;
    private InterstitialAd interstitial;

    /**
     * Initializes Ad Mob using the application context.
     *
     * @param ctx required it to register/initialize Ad Mob.
     */
    AdMobBanner(Context ctx, String appId, int bannerLayoutResId, String adUnitId){
        super(bannerLayoutResId);
        this.adUnitId = adUnitId;
        MobileAds.initialize(ctx.getApplicationContext(), appId);
    }

    @Override
    void loadInterstitial(Activity act) {
        // Each call drops the previous interstitial and starts a fresh load. The flag is reset
        // first so showInterstitial never acts on the old one.
        interstitialLoaded = false;
        interstitial = new InterstitialAd(act);
        interstitial.setAdUnitId(adUnitId);
        AdRequest.Builder builder = new AdRequest.Builder();
        builder.setGender(1);
        Location loc = getLastLocation(act);
        if (loc != null) {
            builder.setLocation(loc);
        }

        final AdRequest adRequest = builder.build();
        interstitial.setAdListener(new AdListener() {

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.i(AdMobBanner.class.getName(), "(onAdFailedToLoad()");
            }

            @Override
            public void onAdLoaded() {
                interstitialLoaded = true;
            }
        });
        interstitial.loadAd(adRequest);
    }

    @Override
    boolean showInterstitial(Activity act) {
        if (interstitialLoaded) {
            interstitial.show();
            // Cleared after showing, so a second call returns false until loadInterstitial has
            // loaded another ad.
            interstitialLoaded = false;
            return true;
        }
        return false;
    }

    @Override
    void hideBanner(Activity act) {
        super.hideBanner(act);
        AdView adView = adViews.get(act);
        // isShown is also false when an ancestor is hidden, so a banner under a hidden parent is
        // not animated out.
        if (adView != null && adView.isShown()) {
            animateOut(act, adView);
        }
    }

    @Override
    void showBanner(Activity act) {
        super.showBanner(act);
        AdView adView = adViews.get(act);
        // Tests for GONE, the state the failure listener leaves a banner in, rather than isShown
        // as hideBanner does.
        if (adView != null && adView.getVisibility() == View.GONE) {
            animateIn(act, adView);
        }
    }

    @Override
    void inflateBanner(final Activity act, ViewStub vs, int layoutResId, final BannerCallback adCb) {
        vs.setLayoutResource(layoutResId);
        final AdView adView = (AdView) vs.inflate();

        AdRequest.Builder reqBuilder = new AdRequest.Builder();

        Location loc = getLastLocation(act);
        if (loc != null) {
            reqBuilder.setLocation(loc);
        }

        final AdRequest adRequest = reqBuilder.build();
        // Without a callback no listener is set, so a failed load neither reaches attachBanner nor
        // hides the view.
        if (adCb != null) {
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    adCb.onBannerReady(adView);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    if (adCb != null) {
                        if (adCb.isBannerDisabled()) {
                            // After a failed load, the same AdView and callback go to attachBanner
                            // when the callback reports banners disabled; either way the view is
                            // then set GONE.
                            attachBanner(act, adView, adCb);
                        }
                    }
                    adView.setVisibility(View.GONE);
                }
            });
        }
        adView.loadAd(adRequest);

        adViews.put(act, adView);
    }

    @Override
    void removeBanner(Activity act) {
        super.removeBanner(act);
        AdView adView = adViews.get(act);
        if (adView != null) {
            adView.destroy();
            adViews.remove(act);
        }
    }
}
