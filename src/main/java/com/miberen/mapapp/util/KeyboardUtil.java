/*
 * Asks the system input method manager to show the soft keyboard for a given view.
 */
package com.miberen.mapapp.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Little helper.
 */
public class KeyboardUtil {

    public static void showKeyboard(final Context ctx, final View target) {
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT marks the request as not explicitly made by the user.
        imm.showSoftInput(target, InputMethodManager.SHOW_IMPLICIT);
    }
}
