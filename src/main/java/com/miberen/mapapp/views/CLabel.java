/*
 * Shows a text value in an AdjustingTextView centred over the label and unit texts of
 * LabeledValueView. The value comes from the value XML attribute, from setValue with a String, or
 * from setValue with a FormattedValue, which also rewrites the unit text when the unit changes.
 * The base constructor builds the value view before this class reads its own attributes, so
 * applyAttributes writes the XML text into the view that already exists.
 */
package com.miberen.mapapp.views;

import com.miberen.mapapp.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import com.miberen.mapapp.util.FormattedValue;

import de.miberen.tilemapview.TilemapViewResources;

/**
 * A labeled text view, with an {@link AdjustingTextView} as it's value display.
 *
 */
public class CLabel extends LabeledValueView {

    private String textValue = "";

    /**
     * Starts null, so the first FormattedValue whose unit is not null writes the unit text.
     */
    private FormattedValue.Unit lastUnit;

    public CLabel(Context context, AttributeSet attrs) {
        this(context, attrs, true);
    }

    /**
     * With hasUnitView false there is no unitView, and setValue(FormattedValue) needs one.
     */
    protected CLabel(Context context, AttributeSet attrs, boolean hasUnitView) {
        super(context, attrs, hasUnitView);

        if (attrs != null) {
            applyAttributes(attrs);
        }
    }

    private void applyAttributes(AttributeSet attrs) {
        final TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.CLabel);

        // getString returns null when the attribute is missing, which replaces the empty-string
        // default.
        textValue = ta.getString(R.styleable.CLabel_value);
        if (valueView != null) {
            if (textValue != null) {
                ((AdjustingTextView) valueView).setText(textValue);
            }
        }

        ta.recycle();
    }

    protected AdjustingTextView createLabelView(Context context, AttributeSet attrs) {
        AdjustingTextView atv = new AdjustingTextView(context, attrs);
        // This runs from the base constructor, before this class's field initializers, so
        // textValue is still null here; the XML text is set afterwards in applyAttributes.
        atv.setText(textValue);
        atv.setEllipsize(TextUtils.TruncateAt.END);
        atv.setSingleLine();
        atv.setBackgroundDrawable(null);
        atv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        atv.setTextColor(mainLabelColor);

        return atv;
    }

    @Override
    public void copyFrom(Object o) {
        super.copyFrom(o);
        if (o instanceof CLabel) {
            CLabel cLabel = (CLabel) o;
            ((AdjustingTextView) valueView).setText(((AdjustingTextView) cLabel.valueView).getText());
            ((AdjustingTextView) valueView).setTypicalTextLenght(((AdjustingTextView) cLabel.valueView).getTypicalTextLength());
            ((AdjustingTextView) valueView).setTypeface(((AdjustingTextView) cLabel.valueView).getTypeface());

            // Copies lastUnit along with the unit text that super copied, so the next setValue
            // compares against the unit now shown.
            this.lastUnit = cLabel.lastUnit;
        }
    }

    @Override
    protected View createValueView(Context context, AttributeSet attrs) {
        return createLabelView(context, attrs);
    }

    /**
     * The new count takes effect at the value view's next size change.
     */
    public void setTypicalValueViewTextLength(int charCount) {
        ((AdjustingTextView) valueView).setTypicalTextLenght(charCount);
    }

    @Override
    public void setValue(FormattedValue v) {
        ((AdjustingTextView) valueView).setText(v.getValueText());
        // Compared with !=, so the unit label is fetched and written only when a different Unit
        // arrives; two values in the same unit write it once.
        if (lastUnit != v.getUnit()) {
            unitView.setText(v.getUnitLabel(getContext()));
            lastUnit = v.getUnit();
        }
    }

    public void setValue(String v) {
        // Skips null and text equal to the last string set, so repeated equal updates leave the
        // view alone; setValue(FormattedValue) does not update textValue.
        if (v != null && !v.equals(textValue)) {
            ((AdjustingTextView) valueView).setText(v);
            textValue = v;
        }
    }
}
