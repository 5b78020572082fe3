/*
 * Configures InAppBillingManager with a SKU map that holds only the pro entry. All purchase
 * handling is left to the base class.
 */
package com.miberen.mapapp;

import android.content.Context;

import java.util.HashMap;

/**
 * The Google Play billing check of this app: InAppBillingManager with the app's pro item, which
 * unlocks the pro features (flag 257, as every shop item of the app has).
 */
class GooglePlayChecker extends InAppBillingManager {

    static final String SKU_PRO = "pro";

    GooglePlayChecker(Context ctx) {
        super(ctx, "", 0, 0, 257, buildSkus());
    }

    private static HashMap<SkuEntry, Integer> buildSkus() {
        HashMap<SkuEntry, Integer> skus = new HashMap<>();
        skus.put(new SkuEntry(SKU_PRO, false), 257);
        return skus;
    }
}
