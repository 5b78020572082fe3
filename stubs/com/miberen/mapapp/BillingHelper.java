package com.miberen.mapapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * Stand-in for the Google Play in-app billing helper, as InAppBillingManager calls it. There is no
 * store here: setup succeeds, the inventory holds no purchase (the app stays unpaid), and a
 * purchase flow ends at once with "billing unavailable". Only a test's own call (for example
 * InAppBillingManager.onPurchaseFinished with its own Purchase) may mark an item bought.
 */
class BillingHelper {

    /** Response codes of the billing service. */
    static final int RESPONSE_OK = 0;
    static final int RESPONSE_BILLING_UNAVAILABLE = 3;

    interface OnSetupFinishedListener {
        void onSetupFinished(ErrorInfo result);
    }

    interface OnQueryInventoryFinishedListener {
        void onQueryInventoryFinished(ErrorInfo result, ItemRegistry inv);
    }

    interface OnPurchaseFinishedListener {
        void onPurchaseFinished(ErrorInfo result, Purchase info);
    }

    private boolean disposed;

    BillingHelper(Context ctx, String base64PublicKey) {
    }

    void startSetup(OnSetupFinishedListener listener) {
        listener.onSetupFinished(new ErrorInfo(RESPONSE_OK, "Setup successful."));
    }

    void queryInventory(boolean querySkuDetails, List<String> moreSkus, OnQueryInventoryFinishedListener listener) {
        if (disposed) {
            listener.onQueryInventoryFinished(new ErrorInfo(RESPONSE_BILLING_UNAVAILABLE, "Helper disposed"), null);
            return;
        }
        // An empty inventory: nothing bought.
        listener.onQueryInventoryFinished(new ErrorInfo(RESPONSE_OK, "Inventory refresh successful."), new ItemRegistry());
    }

    void launchPurchaseFlow(Activity act, String sku, int requestCode, OnPurchaseFinishedListener listener, String payload) {
        listener.onPurchaseFinished(new ErrorInfo(RESPONSE_BILLING_UNAVAILABLE, "Billing unavailable"), null);
    }

    void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnPurchaseFinishedListener listener, String payload) {
        launchPurchaseFlow(act, sku, requestCode, listener, payload);
    }

    /** No purchase activity is ever started, so no result belongs to this helper. */
    boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    void endAsyncOperation() {
    }

    void dispose() {
        disposed = true;
    }
}
