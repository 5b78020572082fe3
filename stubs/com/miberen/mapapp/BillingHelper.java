package com.miberen.mapapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Stand-in for the Google Play in-app billing helper, as InAppBillingManager calls it. There is no
 * store here: setup succeeds, the inventory holds no purchase (the app stays unpaid) and the
 * details of the queried products (stubs/data/products.csv), and a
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
        // Nothing bought; the details of the queried products come from stubs/data/products.csv.
        ItemRegistry inv = new ItemRegistry();
        if (querySkuDetails && moreSkus != null) {
            try {
                for (String line : Files.readAllLines(Paths.get("stubs", "data", "products.csv"), StandardCharsets.UTF_8)) {
                    String[] f = line.split(";");
                    if (!line.startsWith("#") && f.length == 5 && moreSkus.contains(f[0])) {
                        JSONObject o = new JSONObject().put("productId", f[0]).put("type", f[1]).put("title", f[2])
                                .put("price", f[3]).put("description", f[4]);
                        inv.addGroup(new SkuDetails(f[0], o.toString()));
                    }
                }
            } catch (IOException | JSONException e) {
                listener.onQueryInventoryFinished(new ErrorInfo(RESPONSE_BILLING_UNAVAILABLE, e.toString()), null);
                return;
            }
        }
        listener.onQueryInventoryFinished(new ErrorInfo(RESPONSE_OK, "Inventory refresh successful."), inv);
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
