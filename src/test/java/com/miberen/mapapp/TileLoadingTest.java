package com.miberen.mapapp;

import static com.miberen.mapapp.MapTestSupport.drawUntil;
import static com.miberen.mapapp.MapTestSupport.near;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import com.miberen.stubs.StandInServer;
import com.miberen.stubs.TileServerStandIn;
import com.miberen.stubs.WmsMapStandIn;
import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.BBox;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Tiles missing on disk are downloaded into the tile folder and drawn; a failed download is reported. A WMS layer asks for the box of each tile. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TileLoadingTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void server() throws Exception {
        // Runs before each test, so every test can reach both the OSM tile host and the WMS host.
        StandInServer.start();
        TileServerStandIn.register("a.tile.openstreetmap.org");
        WmsMapStandIn.register();
    }

    /**
     * A layer on the OSM host with key osm, zoom 0 to 23 and 256 px tiles; the key names its
     * folder under tilecache.
     */
    private TileCacheInfo osmLayer() {
        TileCacheInfo layer = new TileCacheInfo();
        layer.initialize(app, new TileCacheInfo.InitConfig("http://a.tile.openstreetmap.org/", "OSM", "osm", ".png", 0, 23, 256, false, false), new MessageLog());
        return layer;
    }

    @Test
    public void downloadsMissingTilesIntoTheTileFolderAndDrawsThem() throws Exception {
        File root = tmp.newFolder("root");
        ScreenTileMapView view = new ScreenTileMapView(app);
        view.initialize(app, root, osmLayer(), null, null, 0, 0, 2);
        MapTestSupport.layout(view, 512, 512);

        // At zoom 2 pixel 270, 270 is world 526, inside tile 2/2/2; once drawn, that tile must
        // also be stored at tilecache/osm/2/2/2.png under the root.
        int color = TileServerStandIn.tileColor(2, 2, 2);
        Bitmap bmp = drawUntil(view, 270, 270, color);
        assertTrue(near(bmp.getPixel(270, 270), color));
        assertTrue(new File(root, "tilecache/osm/2/2/2.png").isFile());
        // Pixel 240, 240 is world 496, inside tile x 1, y 1.
        bmp = drawUntil(view, 240, 240, TileServerStandIn.tileColor(2, 1, 1));
        assertTrue(near(bmp.getPixel(240, 240), TileServerStandIn.tileColor(2, 1, 1)));
    }

    @Test
    public void aFailedDownloadIsReportedAsFailed() throws Exception {
        File root = tmp.newFolder("root");
        List<Integer> states = new CopyOnWriteArrayList<>();
        // The callback records every state the cache reports; this test expects exactly one, 4,
        // for the failed download.
        TileCache cache = new TileCache(app, 4, root, tmp.newFolder("cache"), (state, tr) -> states.add(state));

        // The server has no zoom level 23: it answers 404.
        TileRequest request = new TileRequest(osmLayer(), 5, 7, 23);
        // getBitmap returns null at once; the download runs in the background and reports through
        // the callback.
        assertEquals(null, cache.getBitmap(request));
        // Waits for the first state, then 200 ms more so that any further state would also land in
        // the list before it is compared.
        for (int i = 0; i < 200 && states.isEmpty(); i++) {
            Thread.sleep(25);
        }
        Thread.sleep(200);
        assertEquals(List.of(4), states);
        // No file is left behind for the tile that failed.
        assertFalse(new File(root, request.getFileName()).exists());
    }

    @Test
    public void wmsLayerRequestsTheBoxOfEachTile() throws Exception {
        WmsTileSource layer = new WmsTileSource();
        // WMS 1.1.1 in EPSG:3857 with layer topo, whole-world bounds, zoom 0 to 18.
        layer.initialize(app, new WmsTileSource.WmsInitConfig("1.1.1", 3857,
                "http://" + WmsMapStandIn.HOST + "/wms?SERVICE=WMS&REQUEST=GetMap&VERSION=1.1.1&LAYERS=topo&STYLES=&SRS=EPSG:3857&FORMAT=image/png",
                "topo", BBox.WORLD, "WMS", "wms", ".png", 0, 18, false), new MessageLog());
        ScreenTileMapView view = new ScreenTileMapView(app);
        view.initialize(app, tmp.newFolder("root"), layer, null, null, 0, 0, 2);
        MapTestSupport.layout(view, 512, 512);

        // Two pixels in different tiles; each expected colour comes from WmsMapStandIn at the
        // point under the pixel, so it only matches if the requested box covers that tile's area.
        for (int[] p : new int[][]{{300, 200}, {100, 400}}) {
            AGeoPoint at = view.screenToGeo(p[0], p[1], null);
            int color = WmsMapStandIn.colorAt(at.getLatitude(), at.getLongitude());
            Bitmap bmp = drawUntil(view, p[0], p[1], color);
            assertTrue(near(bmp.getPixel(p[0], p[1]), color));
        }
    }
}
