package com.miberen.mapapp;

import static com.miberen.mapapp.MapTestSupport.drawUntil;
import static com.miberen.mapapp.MapTestSupport.folderColor;
import static com.miberen.mapapp.MapTestSupport.near;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.os.Looper;
import android.view.MotionEvent;

import com.miberen.mapapp.model.AGeoPoint;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

/** The map views draw a local tile folder for their centre and zoom; pan and zoom move the tiles. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapViewTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static ScreenTileMapView folderMapView(File folder, File root, int zoom) {
        Application app = RuntimeEnvironment.getApplication();
        FileTileCacheInfo layer = new FileTileCacheInfo();
        layer.initialize(app, new TileCacheInfo.InitConfig("", "folder", folder.getPath(), ".png", 0, 3, 256, false, false), new MessageLog());
        ScreenTileMapView view = new ScreenTileMapView(app);
        view.initialize(app, root, layer, null, null, 0, 0, zoom);
        MapTestSupport.layout(view, 512, 512);
        return view;
    }

    private static void touch(ScreenTileMapView view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent ev = MotionEvent.obtain(now, now, action, x, y, 0);
        view.onTouchEvent(ev);
        ev.recycle();
    }

    @Test
    public void drawsFolderTilesAndFollowsPanAndZoom() throws Exception {
        File folder = tmp.newFolder("tiles");
        MapTestSupport.writeFolder(folder, 2, 3);
        ScreenTileMapView view = folderMapView(folder, tmp.newFolder("root"), 2);

        // Centre 0/0 at zoom 2: tile 2/2/2 starts at the view centre, tile 2/1/1 ends there.
        Bitmap bmp = drawUntil(view, 300, 300, folderColor(2, 2, 2));
        assertTrue(near(bmp.getPixel(300, 300), folderColor(2, 2, 2)));
        bmp = drawUntil(view, 200, 200, folderColor(2, 1, 1));
        assertTrue(near(bmp.getPixel(200, 200), folderColor(2, 1, 1)));

        // A drag 100 px to the left moves the tile edge from x 256 to 156.
        touch(view, MotionEvent.ACTION_DOWN, 300, 300);
        touch(view, MotionEvent.ACTION_MOVE, 200, 300);
        touch(view, MotionEvent.ACTION_UP, 200, 300);
        assertEquals(360 * (612 / 1024.0 - 0.5), view.getLongitude(), 1e-6);
        bmp = drawUntil(view, 160, 300, folderColor(2, 2, 2));
        assertTrue(near(bmp.getPixel(160, 300), folderColor(2, 2, 2)));
        assertTrue(near(bmp.getPixel(150, 300), folderColor(2, 1, 2)));

        // Zooming in shows the tiles of level 3.
        view.setShowZoomAnimation(false);
        assertTrue(view.zoomIn(null));
        assertEquals(3, view.getZoomLevel());
        bmp = drawUntil(view, 100, 300, folderColor(3, 4, 4));
        assertTrue(near(bmp.getPixel(100, 300), folderColor(3, 4, 4)));

        // Past the last level the map is over-zoomed; setting a level takes that off again:
        // 45 degrees east of the centre lies 128 px right of it at level 2.
        assertTrue(view.zoomIn(null));
        assertTrue(view.setZoomLevel(2));
        assertEquals(384, view.geoToScreen(0, view.getLongitude() + 45, new android.graphics.PointF(), true).x, 1);

        // Dragged down past the north edge of the world, the map stops at 85 degrees north.
        for (int i = 0; i < 2; i++) {
            touch(view, MotionEvent.ACTION_DOWN, 256, 0);
            touch(view, MotionEvent.ACTION_MOVE, 256, 500);
            touch(view, MotionEvent.ACTION_UP, 256, 500);
        }
        assertEquals(85, view.getLatitude(), 1e-6);

        // A layer of 128 px tiles shows the same ground one level further in, but no further than its last level.
        assertTrue(view.setZoomLevel(3));
        FileTileCacheInfo small = new FileTileCacheInfo();
        small.initialize(RuntimeEnvironment.getApplication(), new TileCacheInfo.InitConfig("", "small", folder.getPath(), ".png", 0, 3, 128, false, false), new MessageLog());
        view.setTileCache(small);
        assertEquals(3, view.getZoomLevel());
        // A layer of levels 0 and 1 only: the map shows its last level.
        FileTileCacheInfo coarse = new FileTileCacheInfo();
        coarse.initialize(RuntimeEnvironment.getApplication(), new TileCacheInfo.InitConfig("", "coarse", folder.getPath(), ".png", 0, 1, 128, false, false), new MessageLog());
        view.setTileCache(coarse);
        assertEquals(1, view.getZoomLevel());
    }

    @Test
    public void previewMapDrawsFolderTiles() throws Exception {
        File folder = tmp.newFolder("tiles");
        MapTestSupport.writeFolder(folder, 2, 2);
        Application app = RuntimeEnvironment.getApplication();
        FileTileCacheInfo layer = new FileTileCacheInfo();
        layer.initialize(app, new TileCacheInfo.InitConfig("", "folder", folder.getPath(), ".png", 0, 3, 256, false, false), new MessageLog());
        TileMapView2 view = new TileMapView2(app, null);
        view.initView(app, tmp.newFolder("root"), layer, null, null, 0, 0, 2);
        MapTestSupport.layout(view, 512, 512);

        Bitmap bmp = drawUntil(view, 300, 300, folderColor(2, 2, 2));
        assertTrue(near(bmp.getPixel(300, 300), folderColor(2, 2, 2)));
        bmp = drawUntil(view, 200, 200, folderColor(2, 1, 1));
        assertTrue(near(bmp.getPixel(200, 200), folderColor(2, 1, 1)));
    }

    private static MotionEvent twoFingers(int action, float x0, float x1, float y) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i].x = i == 0 ? x0 : x1;
            coords[i].y = y;
            coords[i].pressure = 1f;
            coords[i].size = 1f;
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, 2, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    /** Two fingers 100 px apart about x 150, y 200 move apart by {@code step}, then {@code secondStep} px each side. */
    private static void pinch(ScreenTileMapView view, float step, float secondStep) {
        touch(view, MotionEvent.ACTION_DOWN, 100, 200);
        view.onTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 200));
        view.onTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 100 - step, 200 + step, 200));
        view.onTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 100 - step - secondStep, 200 + step + secondStep, 200));
        view.onTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                100 - step - secondStep, 200 + step + secondStep, 200));
        touch(view, MotionEvent.ACTION_UP, 100 - step - secondStep, 200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void pinchAndDoubleTapZoomIn() throws Exception {
        File folder = tmp.newFolder("tiles");
        MapTestSupport.writeFolder(folder, 2, 2);
        ScreenTileMapView view = folderMapView(folder, tmp.newFolder("root"), 1);

        // Spreading two fingers from 100 px apart to 200 px doubles the scale: one level in.
        pinch(view, 25, 25);
        assertEquals(2, view.getZoomLevel());

        // A double tap zooms in once more, but not past the layer's last level.
        for (int i = 0; i < 2; i++) {
            touch(view, MotionEvent.ACTION_DOWN, 150, 150);
            touch(view, MotionEvent.ACTION_UP, 150, 150);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(3, view.getZoomLevel());
    }

    @Test
    public void pinchBetweenLevelsKeepsThePlaceUnderTheFingers() throws Exception {
        File folder = tmp.newFolder("tiles");
        MapTestSupport.writeFolder(folder, 2, 2);
        ScreenTileMapView view = folderMapView(folder, tmp.newFolder("root"), 1);
        AGeoPoint before = view.screenToGeo(150, 200, new AGeoPoint());

        // Spread to 260 px apart (2.6 times): one level in, about the point between the fingers.
        pinch(view, 30, 50);
        assertEquals(2, view.getZoomLevel());
        AGeoPoint after = view.screenToGeo(150, 200, new AGeoPoint());
        assertEquals(before.getLongitude(), after.getLongitude(), 0.05);
        assertEquals(before.getLatitude(), after.getLatitude(), 0.05);
    }
}
