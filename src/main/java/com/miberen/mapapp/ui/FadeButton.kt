/*
 * Button subclass that can only be built from a context and an attribute set, as layout inflation
 * does.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import com.miberen.mapapp.R

class FadeButton : AppCompatButton {

    constructor(ctx: Context, attrs: AttributeSet?) : super(ctx, attrs) {
        resources.getInteger(R.integer.fade_duration)
    }
}
