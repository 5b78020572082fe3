/*
 * A ScrollView whose touch interception is fixed by an XML attribute when it is present: if the
 * attribute is set, onInterceptTouchEvent always returns its value, otherwise the ScrollView
 * default applies.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ScrollView
import com.miberen.mapapp.R

/**
 * Be able to configure touch event interception via XML (<code>AScrollView_interceptTouchEvents</code> attribute).
 */
class AScrollView : ScrollView {

    private var interceptTouches = false
    /**
     * Separates an absent attribute from one set to false, since both leave interceptTouches
     * false.
     */
    private var hasInterceptAttr = false

    constructor(ctx: Context, attrs: AttributeSet?) : super(ctx, attrs) {
        attrs?.let {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.AScrollView)
            if(typedArray.hasValue(R.styleable.AScrollView_interceptTouchEvents)) {
                interceptTouches = typedArray.getBoolean(R.styleable.AScrollView_interceptTouchEvents, false)
                hasInterceptAttr = true
            }
            typedArray.recycle()
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return if (hasInterceptAttr) interceptTouches else super.onInterceptTouchEvent(ev)
    }
}
