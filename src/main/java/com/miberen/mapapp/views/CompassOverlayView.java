/*
 * Base for views that show a heading from an OrientationTracker and can draw a warning strip along
 * their bottom edge. When registerSensor is set, by the constructor or by XML, the view creates a
 * tracker, starts it on attach and stops it on detach. Tracker callbacks store the heading or the
 * accuracy and schedule a redraw unless suppressInvalidate is set. Subclasses implement
 * setOrientation and their own drawing and call drawOverlay to add the warning, whose text comes
 * from setAccuracy or from a missing sensor.
 */
package com.miberen.mapapp.views;

import com.miberen.mapapp.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.SensorManager;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.miberen.mapapp.util.FormattedValue;
import com.miberen.mapapp.util.OrientationTracker;

import de.miberen.tilemapview.TilemapViewResources;

/**
 * Base view for orientation displays that can draw a warning text at their bottom.
 *
 */
abstract class CompassOverlayView extends View implements OrientationTracker.OrientationListener, OrientationIndicator {
	protected boolean registerSensor;
	boolean enabled;
	private boolean filterEnabled = false;
	/**
	 * Starts at -1, which getBGColor maps to the red default background.
	 */
	protected int accuracy = -1;
	private final TextPaint textPaint;
	private String warningText;
	protected boolean suppressInvalidate;
	
	/**
	 * Cache for buildLayout, keyed on width and text, so drawing does not rebuild the layout each
	 * frame.
	 */
	private StaticLayout cachedLayout;
	private int cachedWidth;
	private String cachedText;
	
	CompassOverlayView(Context context, AttributeSet attrs, boolean registerSensor) {
		super(context, attrs);

		this.registerSensor = registerSensor;
		if (attrs != null) {
			// Runs before textPaint exists and may override the constructor's registerSensor,
			// which decides below whether a tracker is created.
			applyAttributes(attrs);
		}

		textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setColor(0xFFEEEEEE);
		textPaint.setTextSize(context.getResources().getDimension(TilemapViewResources.DimenIds.sp11));

		// Without a tracker, onAttachedToWindow and onDetachedFromWindow have nothing to start or
		// stop.
		if (this.registerSensor) {
			sensorHelper = new OrientationTracker(getContext());
		}
	}

	private StaticLayout buildLayout(int w, String txt) {
		
		// Reuses the cached layout only when width and text both match; a resize from 200 to 240
		// px rebuilds it even for the same warning.
		if (this.cachedLayout != null
				&& this.cachedWidth == w
				&& this.cachedText != null
				&& this.cachedText.equals(txt)) {
			return this.cachedLayout;
		}
		
        // Centred text wrapped to width w and ellipsized in the middle at the same width.
        StaticLayout layout = new StaticLayout(
                txt, 0, txt.length(), textPaint, 
                w, Layout.Alignment.ALIGN_CENTER, 1f, 1f, true, TextUtils.TruncateAt.MIDDLE, w);
        this.cachedText = txt;
        this.cachedWidth = w;
        this.cachedLayout = layout;
        
        return layout;
	}
	
	private void applyAttributes(AttributeSet attrs) {
		final TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.CompassView);

		this.registerSensor = ta.getBoolean(R.styleable.CompassView_registerSensor, this.registerSensor);		
		
		ta.recycle();
	}
	
	private int getBGColor() {
    	// Semi-transparent backgrounds: green for high, brown for medium, orange-red for low, and
    	// red for any other value, including the initial -1.
    	int bgColor = 0xAAFF0000;
    	switch(accuracy) {
	    	case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
	    		bgColor = 0xAA00CC00;
	    		break;
	    	case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
	    		bgColor = 0xAA996600;
	    		break;
	    	case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
	    		bgColor = 0xAACC3300;
	    		break;
    	}
    	return bgColor;
	}
	
	@Override
	public void onOrientationChanged(float orientation, int accuracy) {
		// The accuracy argument is not used here; accuracy arrives through onAccuracyLevelChanged.
		// postInvalidate lets the tracker call this from any thread.
		setOrientation(orientation);
		
		if (!suppressInvalidate) {
			postInvalidate();
		}
	}
	
	@Override
	public void onAccuracyLevelChanged(int level) {
		// Changes only the strip colour; unlike setAccuracy it leaves warningText as it is.
		this.accuracy = level;			
		if (!suppressInvalidate) postInvalidate(); 			
	}
	
	/**
	 * If present, draw warning layout.
	 * @param canvas
	 */
	void drawOverlay(Canvas canvas) {
		if (warningText != null) {
			int myWidth  = getWidth();
			StaticLayout warningLayout = buildLayout(myWidth, warningText);
			if (warningLayout != null) {
				int myHeight = getHeight();
				textPaint.setColor(getBGColor());
				int textHeight = warningLayout.getHeight();
				// Aligns the layout's bottom with the view's bottom. The strip starts 5 px higher
				// and the text 2 px higher, so a height of 100 and a text height of 20 give a
				// strip from 75 and text from 78.
				int top = myHeight - textHeight;
				canvas.drawRect(0, top - 5, myWidth, myHeight, this.textPaint);
				// The same paint served as the background fill, so the text colour is restored
				// before drawing the layout.
				textPaint.setColor(0xFFEEEEEE);				
				canvas.save(Canvas.MATRIX_SAVE_FLAG);
				canvas.translate(0, top - 2);
	            warningLayout.draw(canvas);
	            canvas.restore();	            
			}
		} 
	}
	
	@Override
	public boolean isInteractive() {
		return this.registerSensor;
	}
	
	@Override
	public boolean setInteractive(boolean enable) {
		// Returns whether the flag changed; isInteractive reports registerSensor, not this flag.
		if (this.enabled != enable) {
			this.enabled = enable;
			return true;
		}
		return false;
	}
	
	@Override
	public void setDistanceLabel(FormattedValue fv) {
	}
	
	@Override
	public boolean isReady() {
		return false;
	}
	
	public void setAnimated(boolean animated) {
	}

	@Override
	protected void onAttachedToWindow() {
		if (!isInEditMode()) {
			if (this.registerSensor) {
				if (sensorHelper != null) {
					OrientationTracker.Status status = sensorHelper.start(this);
					// Leaves a fixed warning that drawOverlay shows until setAccuracy replaces or
					// clears it.
					if (status == OrientationTracker.Status.NO_SESNOR) {
						warningText = "No Sensor!";
					}
				}
				super.onAttachedToWindow();
			}
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		if (sensorHelper != null) {
			sensorHelper.stop(this);
		}
		super.onDetachedFromWindow();
	}
	
	OrientationTracker sensorHelper;
	
	public void setFilter(boolean f) {
		this.filterEnabled = f;
	}
	
	/**
	 * Set the sensor accuracy. Below {@link SensorManager#SENSOR_STATUS_ACCURACY_HIGH} a warning text is shown.
	 * @param accuracy
	 */
	public void setAccuracy(int accuracy) {
		if (accuracy != this.accuracy) {
			this.accuracy = accuracy;
			// Any level other than high gets a warning text from OrientationTracker. Only a
			// changed value updates it, and no redraw is requested here.
			if (this.accuracy != SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
				this.warningText = OrientationTracker.getAccuracyText(getContext(), accuracy);
			} else {
				this.warningText = null;
			}
		}
	}
}
