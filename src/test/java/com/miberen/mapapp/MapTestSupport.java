/*
 * Test helpers for the map engine. They write PNG tile folders with a colour computed from each
 * tile's z/x/y, lay out and draw a view into a bitmap, and compare pixel colours with a tolerance.
 * They also drive Robolectric's main looper until a condition holds and send a finger's down and
 * up events through it. The looper and clock helpers (await, drawUntil, press, performMenuItem)
 * all work on the shadowed main looper, so tasks that views or background threads post to it run
 * only while one of them is idling it.
 */
package com.miberen.mapapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Helpers of the map engine tests: tile images, drawing a view until its tiles are in, a finger's touches. */
final class MapTestSupport {

    private MapTestSupport() {
    }

    /** Runs the main looper, its clock moving on, until the condition holds (work of other threads included). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds, each moving the looper's clock 20 ms and sleeping 20 ms of real time
        // so other threads can post their results; after about 4 s the assertion below fails the
        // test.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** FileProvider keeps each authority's roots in a static cache: a new test's app has new folders. */
    static void clearFileProviderRoots() throws ReflectiveOperationException {
        // sCache is a private static field, reached by reflection and cleared in place, so the
        // next getUriForFile rebuilds the roots from the current app's folders.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /** The colour of the test tile z/x/y in a local tile folder. */
    static int folderColor(int z, int x, int y) {
        // For example z=2, x=1, y=3 gives rgb(48, 104, 80), so every tile of a folder has its own
        // colour and a drawn pixel tells which tile it came from.
        return Color.rgb(20 + 28 * x, 20 + 28 * y, 40 * z);
    }

    static void writeTile(File file, int color) throws IOException {
        // Always 256×256 and one plain colour, compressed as lossless PNG so the decoded colour
        // equals the one given.
        Bitmap b = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        // Creates the z/x folders on demand; writeFolder calls this once per tile.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Writes the tiles of zoom levels minZoom..maxZoom as dir/z/x/y.png. */
    static void writeFolder(File dir, int minZoom, int maxZoom) throws IOException {
        for (int z = minZoom; z <= maxZoom; z++) {
            // Zoom z has 1 << z tiles on each axis, so minZoom 0 to maxZoom 2 writes 1 + 4 + 16 =
            // 21 files.
            for (int x = 0; x < (1 << z); x++) {
                for (int y = 0; y < (1 << z); y++) {
                    writeTile(new File(dir, z + "/" + x + "/" + y + ".png"), folderColor(z, x, y));
                }
            }
        }
    }

    static void layout(View v, int w, int h) {
        // EXACTLY gives the view exactly w×h without a parent; draw below needs this first,
        // because a view with zero width or height makes Bitmap.createBitmap throw.
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
    }

    static Bitmap draw(View v) {
        Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bmp));
        return bmp;
    }

    /** Draws the view again and again, running the main looper, until pixel (x, y) shows color. */
    static Bitmap drawUntil(View v, int x, int y, int color) throws InterruptedException {
        // When the colour never shows, the last drawing is returned rather than an error, so the
        // caller must still check the pixel.
        Bitmap bmp = null;
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            bmp = draw(v);
            // RGB_565 keeps 5 bits of red and blue and 6 of green, so a decoded channel can differ
            // from the written one by up to 7; near allows 8.
            if (near(bmp.getPixel(x, y), color)) {
                return bmp;
            }
            Thread.sleep(25);
        }
        return bmp;
    }

    /** Colours compared with the tolerance of RGB_565 tile bitmaps. */
    static boolean near(int a, int b) {
        return Math.abs(Color.red(a) - Color.red(b)) <= 8 && Math.abs(Color.green(a) - Color.green(b)) <= 8
                && Math.abs(Color.blue(a) - Color.blue(b)) <= 8;
    }

    /** A finger on the view for the given time, then lifted; the clock then runs on past a tap's confirmation. */
    static void press(View v, float x, float y, long millis) {
        // Both events share down time t; the up event's time is read after idleFor has moved the
        // clock by millis, so the view sees a press of exactly that length.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static void tap(View v, float x, float y) {
        // Held for 50 ms.
        press(v, x, y, 50);
    }

    static void longPress(View v, float x, float y) {
        // Held for 1000 ms.
        press(v, x, y, 1000);
    }

    /** Performs an item of the main map's options menu as the toolbar shows it (submenus included). */
    static boolean performMenuItem(TileMapActivity activity, int id) {
        // Idling first lets the toolbar's menu be built before it is searched; an unknown id fails
        // loudly instead of performIdentifierAction quietly returning false.
        shadowOf(Looper.getMainLooper()).idle();
        if (activity.toolbar.getMenu().findItem(id) == null) {
            throw new AssertionError("the menu has no item " + id);
        }
        return activity.toolbar.getMenu().performIdentifierAction(id, 0);
    }
}
