/*
 * Sizes a TextView's text in pixels from its width divided by a typical character count, and
 * recomputes it on every size change until any public setTextSize call fixes the size. The typical
 * count defaults to 4 and can come from the typicalLength XML attribute or from
 * setTypicalTextLenght.
 */
package com.miberen.mapapp.views;

import com.miberen.mapapp.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import de.miberen.tilemapview.TilemapViewResources;

/**
 * A {@link TextView} that derives its text size from its width and a typical text length,
 * unless a text size was set explicitly.
 *
 */
public class AdjustingTextView extends TextView {

    /**
     * Set by both public setTextSize overloads and never cleared, so once true the width-based
     * sizing stops for good.
     */
    private boolean textSizeSet;
    private int typicalLength = 4;

    public AdjustingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (attrs != null) {
            applyAttributes(attrs);
        }
    }

    private void applyAttributes(AttributeSet attrs) {
        final TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.AdjustingTextView);
        if (ta.hasValue(R.styleable.AdjustingTextView_typicalLength)) {
            typicalLength = ta.getInt(R.styleable.AdjustingTextView_typicalLength, typicalLength);
        }
        ta.recycle();
    }

    public int getTypicalTextLength() {
        return typicalLength;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Calls super.setTextSize so the automatic size does not set textSizeSet. w /
        // typicalLength is integer division, so a width of 203 with length 4 gives 50 px, and
        // typicalLength must not be zero here.
        if (!textSizeSet) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    (float) Math.floor(w / typicalLength));
        }
    }

    @Override
    public void setTextSize(float size) {
        textSizeSet = true;
        super.setTextSize(size);
    }

    @Override
    public void setTextSize(int unit, float size) {
        textSizeSet = true;
        super.setTextSize(unit, size);
    }

    public void setTypicalTextLenght(int length) {
        // A new length takes effect only at the next onSizeChanged and is ignored once a size was
        // set explicitly.
        typicalLength = length;
    }
}
