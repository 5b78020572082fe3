/*
 * Base for line-style preferences whose seek-bar range comes from a per-style default, looked up
 * by the key given to the constructor.
 */
package com.miberen.mapapp.prefs;

import android.content.Context;
import android.util.AttributeSet;

import com.miberen.mapapp.R;
import com.miberen.mapapp.StyleDefaults;
import com.miberen.mapapp.ui.FloatValueSeekBar;

class KeyedSeekBarPreference extends ColorLinePreference {

    private final String prefKey;

    protected KeyedSeekBarPreference(Context context, AttributeSet attrs, String prefKey) {
        super(context, attrs);
        this.prefKey = prefKey;
    }

    protected KeyedSeekBarPreference(Context context, AttributeSet attrs, int layoutRes, String prefKey) {
        super(context, attrs, layoutRes);
        this.prefKey = prefKey;
    }

    @Override
    protected void configureSeekBar(FloatValueSeekBar fsb) {
        StyleDefaults providerDefaults = StyleDefaults.getInstance(getContext());
        Object val = providerDefaults.getDefault(prefKey);

        // The range runs from the 1dp dimension in pixels to three times the default, step 1; e.g.
        // a default of 4f gives a maximum of 12f. When the default is missing or not a Float, no
        // range is set here, and the base range is not applied either.
        if(val != null && val instanceof Float){
            fsb.setRange(getContext().getResources().getDimension(R.dimen.dp1),
                    ((float)val * 3), 1f);
        }
    }
}
