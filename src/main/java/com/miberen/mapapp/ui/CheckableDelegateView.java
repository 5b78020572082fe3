package com.miberen.mapapp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.FrameLayout;

/**
 * A view simply delegating the {@link Checkable} interface methods to a child view tagged with <code>checker</code>
 * (defined in the layout file).
 */
public class CheckableDelegateView extends FrameLayout implements Checkable {

    private Checkable checkable;

    public CheckableDelegateView(final Context ctx, final AttributeSet attrs) {
        super(ctx, attrs);
    }

    /**
     * @return the checkable
     */
    private Checkable getCheckable() {
        // Looked up once and cached. A child tagged "checker" that implements Checkable must exist
        // by the first call.
        if (checkable == null) {
            View v = findViewWithTag("checker");
            // The child is made non-focusable and non-clickable so this view receives the clicks
            // and focus.
            v.setFocusable(false);
            v.setClickable(false);
            checkable = (Checkable) v;
        }
        return checkable;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isChecked() {
        return getCheckable().isChecked();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setChecked(boolean checked) {
        getCheckable().setChecked(checked);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void toggle() {
        getCheckable().toggle();
    }
}
