/*
 * Image button with nothing added to ImageButton; the one-argument constructor delegates to the
 * attribute constructor with null attributes.
 */
package com.miberen.mapapp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class FadeImageButton extends ImageButton {
    public FadeImageButton(Context context) {
        this(context, null);
    }

    public FadeImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
