/*
 * Lays out a small data field in a RelativeLayout: a single-line label at the top left, an
 * optional unit text at the bottom right, a value view filling the whole area, an overflow button
 * at the top right and an optional icon at the bottom left. The constructor first reads colours,
 * sizes and texts from resources and the CLabel XML attributes, then adds the children in that
 * order, so later children draw over earlier ones. Subclasses supply the value view through
 * createValueView, which runs inside this constructor before any subclass field initializer, and
 * extend copyFrom to copy their value state.
 */
package com.miberen.mapapp.views;

import com.miberen.mapapp.R;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miberen.mapapp.util.FormattedValue;

import de.miberen.tilemapview.TilemapViewResources;

/**
 * Base class for all labeled value views like {@link CLabel}.
 *
 */
public abstract class LabeledValueView<T extends View> extends RelativeLayout implements Copyable {
    /**
     * sub-label properties
     */
    protected String labelText;
    private String unitText;
    private float subLabelTextSize;
    protected int subLabelColor;
    /**
     * main-label property
     */
    protected int mainLabelColor = Color.WHITE;
    /**
     * Set from XML or from a default drawable in applyAttributes; it stays null only when attrs is
     * null, and then no overflow button is added.
     */
    private Drawable overflowDrawable;

    protected TextView unitView;
    protected TextView labelView;
    /**
     * Created once by createValueView in the constructor and never replaced.
     */
    protected T valueView;

    /**
     * Null unless the constructor was asked for a bottom-left icon.
     */
    protected ImageView bottomLeftIconView;

    public LabeledValueView(Context context, AttributeSet attrs) {
        // By default a unit view is placed and no bottom-left icon.
        this(context, attrs, true, false);
    }

    /**
     * @param hasUnitView if true, place a unit view.
     */
    public LabeledValueView(Context context, AttributeSet attrs, boolean hasUnitView) {
        this(context, attrs, hasUnitView, false);
    }

    /**
     * @param hasUnitView       if true, place a unit view.
     * @param hasBottomLeftIcon if true, place an icon view at the bottom left.
     */
    public LabeledValueView(Context context, AttributeSet attrs, boolean hasUnitView, boolean hasBottomLeftIcon) {
        super(context, attrs);

        Resources res = getResources();
        // Resource defaults are read first so that applyAttributes can override them.
        subLabelColor = res.getColor(TilemapViewResources.ColorIds.datafield_label_text);
        subLabelTextSize = res.getDimension(TilemapViewResources.DimenIds.overlay_text_size_small);

        if (attrs != null) {
            applyAttributes(attrs);
        }

        final int defPadding = res.getDimensionPixelSize(TilemapViewResources.DimenIds.dp3);

        // Passing attrs lets this TextView also read generic TextView attributes from the same XML
        // element; the explicit setters below then override size, colour and typeface.
        labelView = new TextView(context, attrs);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, subLabelTextSize);
        labelView.setSingleLine();
        labelView.setEllipsize(TextUtils.TruncateAt.END);
        labelView.setTypeface(Typeface.SANS_SERIF);
        labelView.setTextColor(subLabelColor);
        if (labelText != null) {
            labelView.setText(labelText);
        }
        labelView.setBackgroundDrawable(null);
        labelView.setPadding(defPadding, 0, 0, 0);
        LayoutParams rlp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        addView(labelView, rlp);

        // Without a unit view unitView stays null, and setValue requires one.
        if (hasUnitView) {
            unitView = new TextView(context, attrs);
            if (unitText != null) {
                unitView.setText(unitText);
            }
            unitView.setTextSize(TypedValue.COMPLEX_UNIT_PX, subLabelTextSize);
            unitView.setSingleLine();
            unitView.setTypeface(Typeface.SANS_SERIF);
            unitView.setTextColor(subLabelColor);
            unitView.setBackgroundDrawable(null);
            unitView.setPadding(0, 0, defPadding, 0);
            unitView.setGravity(Gravity.RIGHT | Gravity.BOTTOM);

            rlp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            addView(unitView, rlp);
        }

        // Calls into the subclass before its own field initializers have run, so createValueView
        // must not rely on them.
        valueView = createValueView(context, attrs);
        // MATCH_PARENT makes the value view cover the label and unit areas, which stay visible
        // only where it draws nothing.
        rlp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(valueView, rlp);

        if (overflowDrawable != null) {
            ImageButton overflowButton = new ImageButton(context);
            overflowButton.setBackgroundDrawable(overflowDrawable);
            // A fixed id lets other code find the button with findViewById.
            overflowButton.setId(TilemapViewResources.ViewIds.ib_overflow);
            rlp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            addView(overflowButton, rlp);
        }

        if (hasBottomLeftIcon) {
            bottomLeftIconView = new ImageView(context, attrs);
            bottomLeftIconView.setBackgroundDrawable(null);
            bottomLeftIconView.setPadding(defPadding, 0, 0, 0);

            // The icon is a 16 dp square pinned to the bottom left.
            final int iconSize = res.getDimensionPixelSize(TilemapViewResources.DimenIds.dp16);
            rlp = new LayoutParams(iconSize, iconSize);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            addView(bottomLeftIconView, rlp);
        }
    }

    private void applyAttributes(AttributeSet attrs) {
        // Every subclass reads these attributes through the CLabel styleable.
        final TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.CLabel);

        if (ta.hasValue(R.styleable.CLabel_label)) {
            labelText = ta.getString(R.styleable.CLabel_label);
        }
        if (ta.hasValue(R.styleable.CLabel_unit)) {
            unitText = ta.getString(R.styleable.CLabel_unit);
        }

        // An explicit XML drawable takes precedence; otherwise the default overflow drawable from
        // resources is used.
        if (ta.hasValue(R.styleable.CLabel_dfMoreOverflow)) {
            overflowDrawable = ta.getDrawable(R.styleable.CLabel_dfMoreOverflow);
        } else if (overflowDrawable == null) {
            overflowDrawable = getContext().getDrawable(TilemapViewResources.DrawableIds.datafields_more_overflow_state);
        }

        // Each getter falls back to the value already in the field, so missing attributes keep the
        // resource defaults.
        mainLabelColor = ta.getColor(R.styleable.CLabel_dfMainLabelColor, mainLabelColor);
        subLabelColor = ta.getColor(R.styleable.CLabel_dfSubLabelColor, subLabelColor);
        subLabelTextSize = ta.getDimension(R.styleable.CLabel_dfSubLabelTextSize, subLabelTextSize);

        ta.recycle();
    }

    protected abstract T createValueView(Context context, AttributeSet attrs);

    @Override
    public void copyFrom(Object o) {
        // Copies only the label and unit texts and their pixel sizes; colours, the icon and the
        // value are left to subclasses.
        if (o instanceof LabeledValueView) {
            LabeledValueView other = (LabeledValueView) o;
            labelView.setText(other.labelView.getText());
            // getTextSize returns pixels, hence COMPLEX_UNIT_PX when applying it.
            labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, other.labelView.getTextSize());
            if (unitView != null) {
                unitView.setText(other.unitView.getText());
                unitView.setTextSize(TypedValue.COMPLEX_UNIT_PX, other.unitView.getTextSize());
            }
        }
    }

    public ImageView getBottomLeftIconView() {
        return bottomLeftIconView;
    }

    public TextView getLabelView() {
        return labelView;
    }

    public TextView getUnitView() {
        return unitView;
    }

    public T getValueView() {
        return valueView;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Sets the unit view's text from the formatted value.
     *
     * @param fv
     */
    protected void setValue(FormattedValue fv) {
        // Requires a unit view; the text is whatever FormattedValue returns as its unit label for
        // this context.
        unitView.setText(fv.getUnitLabel(getContext()));
    }

}
