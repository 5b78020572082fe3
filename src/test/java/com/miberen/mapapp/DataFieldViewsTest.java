/*
 * Feeds OrientationTracker fake accelerometer and magnetometer readings through Robolectric's
 * sensor manager shadow, records every azimuth its listener reports, and checks the heading for
 * two field directions together with a CompassView drawn after each. Native graphics mode gives
 * the drawings real pixels, which the bitmap comparison needs.
 */
package com.miberen.mapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.miberen.mapapp.util.OrientationTracker;
import com.miberen.mapapp.views.CompassView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.List;

/** The compass follows the heading that OrientationTracker computes from the sensors. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DataFieldViewsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final ShadowSensorManager sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
    private final Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private final Sensor magnet = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);

    {
        // Registered when the test instance is built, so both sensor types exist before the
        // tracker starts.
        sensors.addSensor(accel);
        sensors.addSensor(magnet);
    }

    /** The device lies flat; the horizontal part of the magnetic field points along (mx, my). */
    private void feed(float mx, float my) {
        // Repeats the pair 200 times, and the test reads only the last reported heading, so
        // readings from an earlier feed do not set the result.
        for (int i = 0; i < 200; i++) {
            // Gravity only on z: the device lies face up.
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel).setValues(new float[]{0f, 0f, 9.81f}).build());
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnet).setValues(new float[]{mx, my, -40f}).build());
        }
        // Runs any work waiting on the main looper before the test reads results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void compassTurnsWithTheSensorHeading() {
        List<Float> headings = new ArrayList<>();
        OrientationTracker tracker = new OrientationTracker(activity);
        assertEquals(OrientationTracker.Status.OK, tracker.start(new OrientationTracker.OrientationListener() {
            @Override
            public void onOrientationChanged(float azimuth, int accuracy) {
                headings.add(azimuth);
            }

            @Override
            public void onAccuracyLevelChanged(int level) {
            }
        }));

        CompassView compass = new CompassView(activity, null, true);
        activity.setContentView(compass);
        MapTestSupport.layout(compass, 200, 200);

        // North ahead (field along the device's y axis): heading 0.
        feed(0f, 30f);
        // These expected values fit atan2(-mx, my) in degrees: (0, 30) gives 0 and (-30, 0) gives
        // 90.
        assertEquals(0f, headings.get(headings.size() - 1), 1f);
        Bitmap north = MapTestSupport.draw(compass);

        // North to the device's left: the device heads east, 90 degrees.
        feed(-30f, 0f);
        assertEquals(90f, headings.get(headings.size() - 1), 1f);
        Bitmap east = MapTestSupport.draw(compass);
        // The two renderings must differ, so the compass face moved with the heading.
        assertFalse(north.sameAs(east));
    }
}
