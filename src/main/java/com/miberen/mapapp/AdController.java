/*
 * Manages one banner view for ad providers: attachBanner swaps a placeholder view for an inflated
 * banner, showBanner and hideBanner slide it in and out, and subclasses handle interstitials and
 * their own banner inflation. Showing, hiding and removing do nothing while no banner is attached.
 * Hiding ends in GONE, which is the state showBanner checks before sliding the banner back in. A
 * last known device location is looked up once and kept for later calls.
 */
package com.miberen.mapapp;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.miberen.resources.ResourceIds;

import java.util.Iterator;
import java.util.List;

/**
 * Implement if you want ads.
 */
abstract class AdController {

    /**
     * Receives banner events; onBannerReady runs only after the banner is in the layout, and
     * isBannerDisabled reports false unless a subclass overrides it.
     */
    static abstract class BannerCallback {
        abstract void onBannerReady(View inflatedAdView);

        abstract void onBannerClick();

        boolean isBannerDisabled() {
            return false;
        }
    }

    protected final int bannerLayoutResId;

    private Location cachedLocation;

    private View bannerView;

    protected AdController(int bannerLayoutResId) {
        this.bannerLayoutResId = bannerLayoutResId;
    }

    /**
     * Picks the freshest fix among the enabled providers by the smallest age against the wall
     * clock, so a fix 60000 ms old loses to one 5000 ms old. Providers without a fix are skipped,
     * and any exception, such as a missing location permission, gives null.
     */
    private Location findLastKnownLocation(Context ctx) {
        Location result = null;
        try {
            LocationManager locMan = (LocationManager) ctx.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            List<String> providers = locMan.getProviders(true);
            long minAge = Long.MAX_VALUE, age;
            long currentTime = System.currentTimeMillis();
            Location providerLocation;

            for (String provider : providers) {
                providerLocation = locMan.getLastKnownLocation(provider);
                if (providerLocation != null) {
                    age = currentTime - providerLocation.getTime();
                    if (age < minAge) {
                        minAge = age;
                        result = providerLocation;
                    }
                }
            }
        } catch (Exception e) {
            // no location available
            result = null;
        }

        return result;
    }

    /**
     * Returns the most recent last known location of all enabled providers, cached after the first lookup.
     */
    Location getLastLocation(Context ctx) {
        // Only a non-null result is cached, so a lookup that found nothing is retried on the next
        // call; once cached, the location is not looked up again.
        if (cachedLocation == null) {
            cachedLocation = findLastKnownLocation(ctx);
        }
        return cachedLocation;
    }

    void onShown() {
    }

    void onHidden() {
    }

    /**
     * Hide banner
     */
    void hideBanner(Activity act) {
        if (bannerView != null) {
            // isShown is false when the banner or any ancestor is hidden, and such a banner is
            // left as it is.
            if (bannerView.isShown()) {
                animateOut(act, bannerView);
            }
        }
    }

    void attachBanner(final Activity act, View container, final BannerCallback bannerCallback) {
        if (container != null) {
            // The container must already sit in a ViewGroup parent; the banner takes its place but
            // is added after the parent's other children, not at the container's old index.
            ViewGroup parent = (ViewGroup) container.getParent();
            parent.removeView(container);

            LayoutInflater inflater = act.getLayoutInflater();
            // Inflating against the parent without attaching gives the banner layout params of the
            // parent's type; addView then attaches it.
            bannerView = inflater.inflate(ResourceIds.AdResourceIds.banner_gopro, parent, false);
            parent.addView(bannerView);
            parent.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

            bannerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (bannerCallback != null) {
                        bannerCallback.onBannerClick();
                    }
                }
            });

            if (bannerCallback != null) {
                bannerCallback.onBannerReady(bannerView);
            }
        }
    }

    /***
     * Animate banner out.
     */
    void animateOut(Context ctx, final View view) {
        Animation anim = AnimationUtils.loadAnimation(ctx, R.anim.push_bottom_out);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(anim);
    }

    /**
     * Show banner
     */
    void showBanner(Activity act) {
        if (bannerView != null) {
            // Only a GONE banner, as animateOut leaves it, slides in; a visible or INVISIBLE one
            // is left alone.
            if (bannerView.getVisibility() == View.GONE) {
                animateIn(act, bannerView);
            }
        }
    }

    void animateIn(Context ctx, View view) {
        Animation slideInAnim = AnimationUtils.loadAnimation(ctx, R.anim.push_bottom_in);
        view.startAnimation(slideInAnim);
        // The animation plays from the next drawing pass, so making the view visible right after
        // starting it still shows the slide-in.
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the interstitial ad if one has finished loading.
     *
     * @return True if the interstitial was shown.
     */
    abstract boolean showInterstitial(Activity act);

    abstract void inflateBanner(Activity act, ViewStub stub, int bannerLayoutResId, BannerCallback bc);

    void inflateBannerDefault(Activity act, ViewStub stub, final BannerCallback bc) {
        inflateBanner(act, stub, bannerLayoutResId, bc);
    }

    /**
     * Starts loading a fresh interstitial ad, dropping any earlier one.
     */
    abstract void loadInterstitial(Activity act);

    void removeBanner(Activity act) {
        if (bannerView != null) {
            // Only drops the reference; the view stays in the layout, and later show and hide
            // calls do nothing.
            bannerView = null;
        }
    }
}
