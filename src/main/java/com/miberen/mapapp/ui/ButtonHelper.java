/*
 * Disabling a button greys it by multiplying its background with a grey colour filter and, on
 * Honeycomb and later, drops its alpha to 0.3; enabling clears the filter and restores full alpha.
 */
package com.miberen.mapapp.ui;

import android.graphics.PorterDuff;
import android.os.Build;
import android.widget.Button;

/**
 * Helper class for buttons.
 */
public class ButtonHelper {

    public static void setEnabledStyled(Button btn, boolean enabled) {
        if (!enabled) {
            btn.getBackground().setColorFilter(0xFF888888, PorterDuff.Mode.MULTIPLY);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                btn.setAlpha(0.3f);
            }
        } else {
            btn.getBackground().setColorFilter(null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                btn.setAlpha(1.0f);
            }
        }

        // The enabled state is set last, after the look is updated, in both branches.
        btn.setEnabled(enabled);
    }
}
