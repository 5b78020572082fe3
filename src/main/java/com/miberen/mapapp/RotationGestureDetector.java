/*
 * Turns two-finger touches into rotation callbacks. onTouchEvent sends each masked action to
 * handleStart until rotating is set, then to handleRotating. A second finger going down stores the
 * event as startEvent. Rotation starts at once unless pinchDetector reports an edge event; in that
 * case it starts on the first move it no longer reports. While rotating, each move sends the
 * finger midpoint and the angle to the listener. A finger going up or a cancel resets all state.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

class RotationGestureDetector {

	private final Context context;
	boolean rotating;
	private final TouchHandler.TouchCallbacks listener;

	/**
	 * Finger 1 minus finger 0 offsets of startEvent (prev) and of the latest event (cur), refilled
	 * by recordEvents.
	 */
	private float prevDx, prevDy, curDx, curDy;
	private MotionEvent startEvent;
	private MotionEvent lastEvent;

	private EdgeTouchDetector pinchDetector;
	private PointF midPoint = new PointF();
	private float startPressure;
	private float currentPressure;
	private boolean pinching;

	RotationGestureDetector(Context context, TouchHandler.TouchCallbacks listener) {
		this.context = context;
		pinchDetector = new EdgeTouchDetector(context);
		this.listener = listener;
	}

	private void midpoint(float x1, float y1, float x2, float y2, PointF result) {
		result.x = ((x1 + x2) / 2.0f);
		result.y = ((y1 + y2) / 2.0f);
	}

	private void handleStart(int action, MotionEvent event) {
		switch (action) {
			case MotionEvent.ACTION_POINTER_DOWN:
				reset();
				// startEvent must be set before recordEvents, which reads it; this copy is
				// recycled in reset.
				startEvent = MotionEvent.obtain(event);
				recordEvents(event);
				pinching = pinchDetector.isEdgeEvent(event);
				if (!pinching) {
					rotating = true;
				}
				break;

			case MotionEvent.ACTION_POINTER_UP:
				break;

			case MotionEvent.ACTION_MOVE:
				if (pinching) {
					pinching = pinchDetector.isEdgeEvent(event);
					if(!pinching){
						rotating = true;
					}
				}
				break;
		}
	}

	private void computeMidpoint(MotionEvent event, PointF mid){
		float x0 = event.getX(0);
		float x1 = event.getX(1);
		float y0 = event.getY(0);
		float y1 = event.getY(1);
		midpoint(x0, y0, x1, y1, mid);
	}

	private void reset() {
		if (startEvent != null) {
			startEvent.recycle();
			startEvent = null;
		}
		if (lastEvent != null) {
			lastEvent.recycle();
			lastEvent = null;
		}
		rotating = false;
		pinching = false;
	}

	private void handleRotating(int action, MotionEvent event) {
		switch (action) {
			case MotionEvent.ACTION_MOVE:
				recordEvents(event);
				// Rotation is reported only while pressure stays above 67% of the start value; 0.5
				// against 1.0 is skipped. A zero start pressure gives Infinity or NaN, and NaN
				// never passes.
				float pressureQuotient = (currentPressure / startPressure);
				if (pressureQuotient > 0.67f) {
					computeMidpoint(event, midPoint);
					if (listener.onRotate(midPoint.x, midPoint.y, getRotationAngle())) {
						// When the listener accepts the rotation, the current event becomes the
						// new start, so the next angle is measured from here, not from the first
						// touch.
						startEvent.recycle();
						startEvent = MotionEvent.obtain(event);
					}
				}
				break;

			case MotionEvent.ACTION_POINTER_UP:
				recordEvents(event);
				// fall through
			case MotionEvent.ACTION_CANCEL:
				reset();
				break;
		}
	}

	/**
	 * Requires startEvent to be set and both events to carry at least two pointers.
	 */
	private void recordEvents(MotionEvent event) {
		MotionEvent start = startEvent;
		if (lastEvent != null) {
			lastEvent.recycle();
			lastEvent = null;
		}
		lastEvent = MotionEvent.obtain(event);
		currentPressure = event.getPressure(event.getActionIndex());
		startPressure = start.getPressure(start.getActionIndex());
		float sX0 = start.getX(0);
		float sY0 = start.getY(0);
		float sX1 = start.getX(1);
		float sY1 = start.getY(1);
		prevDx = sX1 - sX0;
		prevDy = sY1 - sY0;

		float X0 = event.getX(0);
		float Y0 = event.getY(0);
		float X1 = event.getX(1);
		float Y1 = event.getY(1);
		curDx = X1 - X0;
		curDy = Y1 - Y0;
	}

	/**
	 * Angle between the two-finger vector of the start event and that of the last event.
	 *
	 * @return angle in degrees
	 */
	float getRotationAngle(){
		// Example: a start vector of (10, 0) gives 0 rad and a current vector of (0, 10) gives
		// π/2, so 90 degrees. The difference of two atan2 values can go past ±180.
		return (float) Math.toDegrees(Math.atan2(curDy, curDx) -
				Math.atan2(prevDy, prevDx));
	}

	boolean onTouchEvent(MotionEvent event) {

		// The mask drops the pointer index bits, so ACTION_POINTER_DOWN and ACTION_POINTER_UP
		// match whichever finger triggered them.
		int action = (event.getAction() & MotionEvent.ACTION_MASK);
		if(!rotating){
			handleStart(action, event);
		} else {
			handleRotating(action, event);
		}

		return true;
	}
}
