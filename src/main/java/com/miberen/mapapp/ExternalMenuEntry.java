/*
 * Configures the billing manager base with a decoded text value and two product entries, each
 * mapped to the same value 257 in the map passed to the superclass. showNotImplemented opens the
 * shop dialog without a title, and the start and consume hooks do nothing.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;

import com.miberen.mapapp.util.AppLog;
import com.miberen.sweden.R;

import java.util.HashMap;

/**
 * In-app billing setup with this app's shop items.
 */
class ExternalMenuEntry extends InAppBillingManager {

    ExternalMenuEntry(Context ctx) {
        super(ctx, loadEncodedText(), 0, 0, 257, buildStateMap());
    }

    /**
     * Both product entries get the value 257; if decoding failed in buildButtons, the array holds
     * nulls and the HashMap stores them under a single null key.
     */
    private static HashMap<SkuEntry, Integer> buildStateMap() {
        HashMap<SkuEntry, Integer> map = new HashMap<SkuEntry, Integer>();

        SkuEntry[] skuButtons = buildButtons();
        for (SkuEntry buttonInfo : skuButtons) {
            map.put(buttonInfo, 257);
        }
        return map;
    }

    /**
     * On any decode exception the error is logged and an empty string goes to the superclass
     * instead.
     */
    private static String loadEncodedText() {
        try {
            return Base64Util.decode("IzwlLDwGLzsuCR4dBh4FKUwbXjctPzAqLzQjLTQ9VjQhJzwuLRInLTQ9KzQBBR0uLwcUGBEDIhZcXSABIA9DKh0LVjQVJjYYL0whFEJYKiMIXEwZFiUOGRs1BBIZB0JaFEAcRTMFL01aGEQfJj4lXT40OCE1AyNYHj1cXDE6HDIYH0c9QV5DOxddACAlOAUIWzkhPRAmOjodXEc7DBJHGjxdBRtfViMoKxYWBAAnVjYPDQIhHzQcPgFeGRM8Gz49HAZdNjIHDRc7JzQ1JUUmQRQiOR06QTggFxI+VyA6CBYGIiYJFEQ2NCFVGjouNAMWHjkuKjAgBjYCJBoqOTADVgAeByIFHjovPyMJL0VUD0ctJhsrOBQFVxQgWSdYWiIZWA82HUw7NEULFzZbL0cJIixdDxA6IzYDL0IYXi0UGyUNWS8JHxgNND8bXFoGWgAmORQaHDAIWxopC1oqCwMcFgIFHEYPBkA1JRIFKRwcBxIIIQ1ZID4EXg88JVocIgMPWQIlKjQ9Lzc=",
                    "null");
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return "";
    }

    /**
     * Entry 0 is built with true and entry 1 with false; a decode failure logs and leaves that
     * slot and any later slot null.
     */
    private static SkuEntry[] buildButtons() {
        SkuEntry[] result = new SkuEntry[2];
        try {
            result[0] = new SkuEntry(Base64Util.decode("HRAcGCoNXww=", "null"), true);
            result[1] = new SkuEntry(Base64Util.decode("HRAcGCoDGhM=", "null"), false);
        } catch (Base64Util.Base64Exception e) {
            AppLog.logException(e);
        }
        return result;
    }

    @Override
    void onStart() {
        //nothing to do
    }

    @Override
    int getRequestCodeFor(String sku) {
        // Every product uses the same request code, the icon resource id.
        return R.mipmap.icon;
    }

    @Override
    void showNotImplemented(FragmentActivity activity) {
        // The no_title argument is set on the shop dialog before FragmentDialogs shows it.
        ShopDialogFragment f = new ShopDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("no_title", true);
        f.setArguments(args);
        FragmentDialogs.showDialog(activity, f);
    }

    @Override
    void onPurchaseConsumed(String itemType) {
        //nothing to do
    }

}
