/*
 * Static helpers for purchase screens: a lazily created short date formatter, a subscription or
 * one-time label chosen by the SKU type string "subs", and an expiry time derived from a
 * purchase's timestamp. An expiry of -1 means none could be derived.
 */
package com.miberen.mapapp;

import android.content.Context;

import com.miberen.billing.R;

import java.text.DateFormat;
import java.util.Date;

class BillingUtils {

    private static DateFormat dateFormat;

    static String formatDate(long dateMS) {
        // The formatter is built on first use and then reused, so it keeps the default locale in
        // effect at that moment.
        if (dateFormat == null) {
            dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
        }
        return dateFormat.format(new Date(dateMS));
    }

    /**
     * Returns the label for the purchase type: subscription or one-time fee.
     *
     * @param context    a context
     * @param skuDetails the details object.
     * @return the label.
     */
    static String getPurchaseTypeLabel(Context context, SkuDetails skuDetails) {
        return isSubscription(skuDetails) ? context.getString(R.string.type_subscription) : context.getString(R.string.type_one_time_fee);
    }

    /**
     * @param skuDetails the details object. For {@code null} {@code false} will be returned.
     * @return whether the product is a subscription or not.
     */
    static boolean isSubscription(SkuDetails skuDetails) {
        return skuDetails != null ? "subs".equals(skuDetails.getType()) : false;
    }

    static long getExpiryTime(Purchase purchase) {
        // -1 is the result for a null purchase or a purchase time that is not positive, e.g. a
        // purchase time of 0 gives -1.
        long expiry = -1;
        if (purchase != null) {
            long purchaseTime = purchase.getPurchaseTime();
            if (purchaseTime > 0) {
                // one year (365 days) after the purchase
                expiry = purchaseTime + 31536000000L;
            }
        }
        return expiry;
    }
}
