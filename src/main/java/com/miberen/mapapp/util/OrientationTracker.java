package com.miberen.mapapp.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.miberen.mapapp.StringFormatter;
import de.miberen.tilemapview.TilemapViewResources;

/**
 * Use a couple of sensors to get the current direction.<br>
 * The user of this class has to call start(callback) and stop(callback) to start and stop
 * the sensors.
 */
public class OrientationTracker implements SensorEventListener {
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;

    /**
     * 3x3 matrices, one of the two sizes SensorManager.getRotationMatrix accepts.
     */
    private float[] rotationMatrix = new float[9];
    private float[] inclinationMatrix = new float[9];
    private float[] orientationAngles = new float[3];
    /**
     * The filtered vectors start at zero and build up slowly. After the first sample each holds
     * only 3% of the reading.
     */
    private float[] gravity = new float[3];
    private float[] geomagnetic = new float[3];

    /**
     * Both start at 0 (SENSOR_STATUS_UNRELIABLE), so the reported worst accuracy stays 0 until
     * both sensors have reported.
     */
    private int accelAccuracy = 0;
    private int magneticAccuracy = 0;

    /**
     * Smoothing factor of the low-pass filter applied to the raw sensor values.
     */
    private final float smoothingFactor = 0.97f;

    private final int sensorDelay;

    private Display display;

    /**
     * Status enum to indicate the initialization status in the start method.
     *
     */
    public static enum Status {
        OK,
        NO_SESNOR;
    }

    /**
     * Current accuracy level of the sensors.<br>
     * If all sensors report the same accuracy level, this value is the same.<br>
     * If the accuracy levels vary among the sensors this value is equal to the
     * worst accuracy.
     */
    private int lastAccuracy = -1;

    /**
     * Callback interface.
     *
     */
    public static interface OrientationListener {
        /**
         * Informe the listener about the current orientation.
         */
        public void onOrientationChanged(float azimuth, int accuracy);
        /**
         * If the accuracy levels for the sensors vary, the worst accuracy is reported
         * to this method.
         */
        public void onAccuracyLevelChanged(int level);
    }

    private OrientationListener listener;

    /**
     * Ctor with SENSOR_DELAY_UI (which should be enough for that purpose).
     */
    public OrientationTracker(Context ctx) {
    	// Uses SensorManager.SENSOR_DELAY_UI as the delivery rate.
    	this(ctx, SensorManager.SENSOR_DELAY_UI);
    }

    /**
     * Ctor.
     */
    public OrientationTracker(Context ctx, int sensorDelay) {
        this.sensorDelay = sensorDelay;
        sensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        display = wm.getDefaultDisplay();
    }

    @SuppressWarnings("deprecation")
	private float adjustAzimuth(float azimuth) {
        // Adds the screen rotation and wraps at 360, e.g. azimuth 300 on a display rotated 90
        // degrees gives 30.
        return (azimuth
                + rotationToDegrees(display.getRotation())) % 360;
    }

	@SuppressWarnings("deprecation")
	private static int rotationToDegrees(int rotation) {
    	// ROTATION_0 and unknown values map to 0
    	int outRotation = 0; 
    	
    	switch(rotation) {
	 		case Surface.ROTATION_90:
			return 90;
	 		case Surface.ROTATION_180:
	 		return 180;
	 		case Surface.ROTATION_270:
	 		return 270;
    	}
		return outRotation;
	}
    
    /**
     * Calc the min value from all the dynamically passed ints and return the result.
     */
    private int minOf(int...ints) {
    	// With no arguments this returns Integer.MAX_VALUE.
    	int ret = Integer.MAX_VALUE;
    	for(int i : ints)
    		ret = i < ret ? i : ret;
    	return ret;
    }

    /**
	 * Get the text from the string resources for the accuracy level.
	 * 
	 * @param accuracyLevel The accuracy level - see SensorManager.SENSOR_STATUS_*.
	 * @return The text of the string resource for the accuracy level.
	 * @see Sensor
	 */
	public final static String getAccuracyText(final Context ctx, final int accuracyLevel) {
		// Levels outside the four known statuses fall through to the "unknown" text.
		switch (accuracyLevel) {
		case SensorManager.SENSOR_STATUS_UNRELIABLE:
			return StringFormatter.concatResource(ctx, 
					TilemapViewResources.StringIds.acc_unreliable);
		case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
			return StringFormatter.concatResource(ctx, 
					TilemapViewResources.StringIds.acc_low);
		case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
			return StringFormatter.concatResource(ctx, 
					TilemapViewResources.StringIds.acc_medium);
		case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
			return StringFormatter.concatResource(ctx, 
					TilemapViewResources.StringIds.acc_high);
		}
		return StringFormatter.concatResource(ctx, TilemapViewResources.StringIds.unknown);
	}

    /**
     * Try to register on all required / supported sensors.<br>
     * The sensors only get registered, if both accelerometer and magnetometer are available.
     */
    public Status start(OrientationListener callback) {
        Status ret = Status.OK;
    	// Both sensors are needed because the rotation matrix needs both gravity and the magnetic
    	// field. The listener is only kept on success, so stop does nothing after a failed start.
    	if((accelerometer != null && magnetometer != null)) {
            listener = callback;
            sensorManager.registerListener(this, accelerometer, sensorDelay);
            sensorManager.registerListener(this, magnetometer, sensorDelay);
        } else {
            ret = Status.NO_SESNOR;
        }
        return ret;
    }

    /**
     * Stop the sensors.
     */
    public void stop(OrientationListener callback) {
        // The callback argument is ignored. This unregisters this tracker from every sensor, and
        // only if start succeeded.
        if(listener != null) {
            listener = null;
            sensorManager.unregisterListener(this);
        }
    }

    /* (non-Javadoc)
     * @see android.hardware.SensorEventListener#onAccuracyChanged(android.hardware.Sensor, int)
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    	// Events from other sensor types leave both stored accuracies unchanged.
    	switch (sensor.getType()) {
		case Sensor.TYPE_ACCELEROMETER:
			accelAccuracy = accuracy;
			break;
		case Sensor.TYPE_MAGNETIC_FIELD:
			magneticAccuracy = accuracy;
			break;
		}
    	if(listener != null) {
    		int minAccu = minOf(accelAccuracy, magneticAccuracy);
    		// The listener hears only changes of the worst accuracy, not every sensor report.
    		if(minAccu != this.lastAccuracy) {
    			listener.onAccuracyLevelChanged(minAccu);
    			this.lastAccuracy = minAccu;
    		}
    	}
	}

	/**
     * See AOSP Docs
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        /**
         * Simple lowpass
         */
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Low-pass filter: new = 0.97 * old + 0.03 * sample for each axis.
            gravity[0] = smoothingFactor * gravity[0] + (1.0f - smoothingFactor) * event.values[0];
            gravity[1] = smoothingFactor * gravity[1] + (1.f - smoothingFactor) * event.values[1];
            gravity[2] = smoothingFactor * gravity[2] + (1.f - smoothingFactor) * event.values[2];
        }

        /**
         * Simple lowpass
         */
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            // The same low-pass filter, applied to the magnetic field.
            geomagnetic[0] = smoothingFactor * geomagnetic[0] + (1.0f - smoothingFactor) * event.values[0];
            geomagnetic[1] = smoothingFactor * geomagnetic[1] + (1.f - smoothingFactor) * event.values[1];
            geomagnetic[2] = smoothingFactor * geomagnetic[2] + (1.f - smoothingFactor) * event.values[2];
        }

    	// Get rotation matrix given the gravity and geomagnetic matrices
        if(gravity != null && geomagnetic != null) {
            // This fails while the filtered gravity is still near zero, so no orientation is
            // reported until it has built up.
            if(SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix,
            		gravity, geomagnetic)) {
            	// 0 - azimuth, 1 - pitch, 2 - roll
            	SensorManager.getOrientation(rotationMatrix, orientationAngles);
            	if(listener != null) {
            		// The azimuth comes in radians from -pi to pi. This maps it to 0-360, e.g. -90
            		// degrees becomes 270.
            		float degree = ((float) Math.toDegrees(orientationAngles[0]) + 360.0f) % 360.0f;
            		degree = adjustAzimuth(degree);
                    // Passes the accuracy of the triggering event, not the combined worst
                    // accuracy.
                    listener.onOrientationChanged(degree, event.accuracy);
                }
            }
        }
    }

}
