package com.miberen.mapapp;

import static com.miberen.mapapp.MapTestSupport.drawUntil;
import static com.miberen.mapapp.MapTestSupport.folderColor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.miberen.mapapp.model.GeoPoint;
import com.miberen.mapapp.overlay.PathOverlay;
import com.miberen.mapapp.overlay.ScaleBarOverlay;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;

/** Overlays added to the map view are drawn over the tiles. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlaysTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    private ScreenTileMapView loadedMap() throws Exception {
        File folder = tmp.newFolder();
        MapTestSupport.writeFolder(folder, 2, 2);
        ScreenTileMapView view = MapViewTest.folderMapView(folder, tmp.newFolder(), 2);
        drawUntil(view, 300, 300, folderColor(2, 2, 2));
        drawUntil(view, 200, 200, folderColor(2, 1, 1));
        return view;
    }

    private static boolean dark(int c) {
        return Color.red(c) < 80 && Color.green(c) < 80 && Color.blue(c) < 80;
    }

    @Test
    public void scaleBarShowsTheLongestRoundLengthThatFits() throws Exception {
        ScreenTileMapView view = loadedMap();
        view.addOverlay(new ScaleBarOverlay(app, 200, 10, 20, 2f, 0));
        Bitmap bmp = MapTestSupport.draw(view);

        // Zoom 2 at the equator: 39136 m a pixel, so 5000 km fit in 127 px (10000 km would not fit in 200).
        int y = 512 - 20;
        assertTrue(dark(bmp.getPixel(20, y)));
        assertTrue(dark(bmp.getPixel(130, y)));
        assertTrue(MapTestSupport.near(bmp.getPixel(150, y), folderColor(2, 1, 2)));
    }

    @Test
    public void latLonGridDrawsMeridiansAndParallels() throws Exception {
        ScreenTileMapView view = loadedMap();
        Bitmap plain = MapTestSupport.draw(view);
        view.addOverlay(new LatLonGridOverlay(app));
        Bitmap grid = MapTestSupport.draw(view);

        // The meridian 0 runs down the view centre; the parallel 0 across it.
        assertNotEquals(plain.getPixel(256, 140), grid.getPixel(256, 140));
        assertNotEquals(plain.getPixel(380, 256), grid.getPixel(380, 256));
        // Between the 0 and 10 degree lines the tiles show through.
        assertEquals(plain.getPixel(270, 242), grid.getPixel(270, 242));
    }

    @Test
    public void pathOverlayDrawsAnAddedPath() throws Exception {
        ScreenTileMapView view = loadedMap();
        PathOverlay paths = new PathOverlay(app);
        view.addOverlay(paths);
        // Along the equator from 60 W to 60 E; 30 E lies 85 px right of the centre at level 2.
        ArrayList<GeoPoint> pts = new ArrayList<>();
        pts.add(new GeoPoint(0, -60, 0f, 0L));
        pts.add(new GeoPoint(0, 60, 0f, 0L));
        paths.addPath(pts, 0L, Color.RED);
        Bitmap bmp = drawUntil(view, 341, 256, Color.RED);
        assertTrue(MapTestSupport.near(bmp.getPixel(341, 256), Color.RED));
    }
}
