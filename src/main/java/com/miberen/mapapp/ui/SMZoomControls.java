package com.miberen.mapapp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miberen.mapapp.R;

/**
 * A view that contains the UI for standard zoom controls in a map view.
 */
public class SMZoomControls extends LinearLayout {

    private GestureDetector mGestureDetector;
    private ImageButton zoomInButton;
    private ImageButton zoomOutButton;
    private TextView zoomLevelView;

    public SMZoomControls(Context context) {
        this(context, null);
    }

    public SMZoomControls(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(VERTICAL);

        // This ViewGroup should not take focus.
        setFocusable(false);

        // Inflate the zoom controls.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, the inflated views become children of this layout, so the
        // findViewById calls below find them.
        inflater.inflate(R.layout.zoomcontrols, this, true);

        zoomInButton = (ImageButton) findViewById(R.id.zoomIn);
        zoomLevelView = (TextView) findViewById(R.id.zoomLevel);
        zoomOutButton = (ImageButton) findViewById(R.id.zoomOut);
    }

    /**
     * Reports focus of the zoom buttons, since the controls themselves do not take focus.
     *
     * @return true if either zoom button has focus
     */
    @Override
    public boolean hasFocus() {
        // Both buttons must be non-null. They are assigned only after inflation in the
        // constructor, so calls made earlier return false.
        return (zoomInButton != null && zoomOutButton != null && (zoomInButton.hasFocus() || zoomOutButton.hasFocus()));
    }

    /**
     * Forwards the event to the gesture detector, if one is set, and always consumes it.
     * <p/>
     * return true always
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (mGestureDetector != null) {
            mGestureDetector.onTouchEvent(event);
        }
        // Returning true consumes every touch on the controls, even without a detector, so the
        // parent never receives them.
        return true;
    }

    /**
     * Sets the gesture detector that receives the touch events of this view.
     *
     * @param gestureDetector A reference to the gesture detector
     */
    public void setGestureDetector(GestureDetector gestureDetector) {
        mGestureDetector = gestureDetector;
    }

    public void setIsZoomInEnabled(boolean aIsEnabled) {
        zoomInButton.setEnabled(aIsEnabled);
    }

    public void setIsZoomOutEnabled(boolean aIsEnabled) {
        zoomOutButton.setEnabled(aIsEnabled);
    }

    @Override
    public void setOnLongClickListener(View.OnLongClickListener listener) {
        // The listener goes to the three child views, not to this layout itself, because the
        // children receive the touches.
        zoomInButton.setOnLongClickListener(listener);
        zoomOutButton.setOnLongClickListener(listener);
        zoomLevelView.setOnLongClickListener(listener);
    }

    public void setOnZoomInClickListener(OnClickListener aListener) {
        zoomInButton.setOnClickListener(aListener);
    }

    public void setOnZoomOutClickListener(OnClickListener aListener) {
        zoomOutButton.setOnClickListener(aListener);
    }

    public void setZoomInOnLongClickListener(OnLongClickListener aListener) {
        zoomInButton.setOnLongClickListener(aListener);
    }

    public void setZoomLevel(int aZoomLevel) {
        zoomLevelView.setText(Integer.toString(aZoomLevel));
    }

    public void setZoomOutOnLongClickListener(OnLongClickListener aListener) {
        zoomOutButton.setOnLongClickListener(aListener);
    }
}
