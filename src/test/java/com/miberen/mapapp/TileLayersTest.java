/*
 * Checks three kinds of tile layer by drawing each into a 512 by 512 map view and sampling pixel
 * colours, using helpers that write coloured tile folders and redraw until a pixel matches. The
 * offline layers are built by hand: a zip archive of z/x/y.png entries and an MBTiles SQLite
 * database with TMS-numbered rows. The online test prepares two layers through one listener while
 * StandInServer answers only the OSM tile host. All files and each view's root live in the
 * temporary-folder rule, which JUnit recreates for every test.
 */
package com.miberen.mapapp;

import static com.miberen.mapapp.MapTestSupport.drawUntil;
import static com.miberen.mapapp.MapTestSupport.folderColor;
import static com.miberen.mapapp.MapTestSupport.near;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.miberen.mapapp.model.BBox;
import com.miberen.stubs.StandInServer;
import com.miberen.stubs.TileServerStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Offline layers (zip archive, MBTiles) give their tiles for z/x/y; outside its bounds a layer gives the placeholder; an online layer whose tile-server list can't be had uses its fallback URL. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TileLayersTest {

    /**
     * A fresh folder per test holding the tiles, the archive, the database and the view's root.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a view on the layer centred at 0, 0 at the given zoom and lays it out at 512 by 512.
     * TemporaryFolder.newFolder throws when root already exists, so each test can build only one
     * view this way.
     */
    private ScreenTileMapView mapView(TileCacheInfo layer, int zoom) throws Exception {
        ScreenTileMapView view = new ScreenTileMapView(app);
        view.initialize(app, tmp.newFolder("root"), layer, null, null, 0, 0, zoom);
        MapTestSupport.layout(view, 512, 512);
        return view;
    }

    @Test
    public void zipArchiveGivesItsTiles() throws Exception {
        File folder = tmp.newFolder("tiles");
        // Writes zoom-2 tiles under folder as 2/x/y.png, whose colours folderColor gives back.
        MapTestSupport.writeFolder(folder, 2, 2);
        File zip = tmp.newFile("tiles.zip");
        // Copies all 16 zoom-2 tiles (x and y 0 to 3) into the archive under the same entry names;
        // try-with-resources closes the stream so the archive is complete before the layer opens
        // it.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int x = 0; x < 4; x++) {
                for (int y = 0; y < 4; y++) {
                    out.putNextEntry(new ZipEntry("2/" + x + "/" + y + ".png"));
                    out.write(Files.readAllBytes(new File(folder, "2/" + x + "/" + y + ".png").toPath()));
                }
            }
        }
        ZipTileProvider layer = new ZipTileProvider();
        // Whole-world bounds, zoom 0 to 5, .png suffix.
        layer.initialize(app, new ZipTileProvider.ZipTileInfo(zip.getPath(), BBox.WORLD, "zip", ".png", 0, 5, null), new MessageLog());

        ScreenTileMapView view = mapView(layer, 2);
        // At zoom 2 the world is 1024 px wide and its centre sits at screen 256, 256; screen x 300
        // is world 556, tile 2, and screen y 200 is world 456, tile 1, so this pixel shows tile
        // 2/2/1 and the next check's 200, 300 shows 2/1/2.
        Bitmap bmp = drawUntil(view, 300, 200, folderColor(2, 2, 1));
        assertTrue(near(bmp.getPixel(300, 200), folderColor(2, 2, 1)));
        bmp = drawUntil(view, 200, 300, folderColor(2, 1, 2));
        assertTrue(near(bmp.getPixel(200, 300), folderColor(2, 1, 2)));
    }

    @Test
    public void mbtilesGivesItsTilesAndThePlaceholderOutsideItsBounds() throws Exception {
        File folder = tmp.newFolder("tiles");
        MapTestSupport.writeFolder(folder, 3, 3);
        File file = new File(tmp.getRoot(), "area.mbtiles");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The minimal MBTiles layout: a metadata table with min and max zoom and format, and the
        // tiles table.
        db.execSQL("create table metadata (name text, value text)");
        db.execSQL("create table tiles (zoom_level integer, tile_column integer, tile_row integer, tile_data blob)");
        db.execSQL("insert into metadata values ('minzoom', '0'), ('maxzoom', '3'), ('format', 'png')");
        // Tiles 3/4..5/4..5 only; MBTiles rows count from the south (TMS).
        for (int x = 4; x <= 5; x++) {
            for (int y = 4; y <= 5; y++) {
                ContentValues row = new ContentValues();
                row.put("zoom_level", 3);
                row.put("tile_column", x);
                // At zoom 3 there are 8 rows, so TMS row = 7 - y: y 4 is stored as row 3 and y 5
                // as row 2.
                row.put("tile_row", 7 - y);
                row.put("tile_data", Files.readAllBytes(new File(folder, "3/" + x + "/" + y + ".png").toPath()));
                db.insert("tiles", null, row);
            }
        }
        // Closed before the layer opens the file.
        db.close();

        MBTilesCacheInfo layer = new MBTilesCacheInfo();
        // Built from the database file with zoom 0 to 3 and .png tiles.
        layer.initialize(app, new LocalRenderedTileCacheInfo.LocalRenderedTCInitConfig(null, file.getPath(), "area", null, "area", ".png",
                null, 0, 3, null, null), new MessageLog());

        // Centre 0/0 at zoom 3: tiles 3..4 in x and y are visible; only 3/4/4 lies in the data.
        ScreenTileMapView view = mapView(layer, 3);
        // At zoom 3 the world is 2048 px and screen 300 is world 1068, tile 4, so 300, 300 shows
        // tile 3/4/4 from the data; 100 is world 868, tile 3, so 100, 100 (tile 3/3/3) and 300,
        // 100 (tile 3/4/3) fall outside it.
        Bitmap bmp = drawUntil(view, 300, 300, folderColor(3, 4, 4));
        assertTrue(near(bmp.getPixel(300, 300), folderColor(3, 4, 4)));
        // The grey drawn where the layer has no tile.
        int placeholder = Color.rgb(0xBD, 0xBD, 0xBD);
        bmp = drawUntil(view, 100, 100, placeholder);
        assertTrue(near(bmp.getPixel(100, 100), placeholder));
        bmp = drawUntil(view, 300, 100, placeholder);
        assertTrue(near(bmp.getPixel(300, 100), placeholder));
    }

    @Test
    public void onlineLayersFallBackWhenTheTileServerListCannotBeHad() throws Exception {
        StandInServer.start();
        TileServerStandIn.register("a.tile.openstreetmap.org");
        // One list for both layers, null for success and the status for an error.
        List<TileCacheInfo.Listener.Status> states = new CopyOnWriteArrayList<>();
        TileCacheInfo.Listener listener = new TileCacheInfo.Listener() {
            @Override
            public void onPrepared(TileCacheInfo source, String msg) {
                states.add(null);
            }

            @Override
            public void onPrepareError(TileCacheInfo source, TileCacheInfo.Listener.Status status, String msg) {
                states.add(status);
            }
        };
        // The app's server (a hidden URL) is not in stubs/hosts, so its tile-server list can't be had.
        AtlTileCacheInfo osm = new AtlTileCacheInfo.AtlOSMMapnikTileCacheInfo();
        AtlTileCacheInfo cycle = new AtlTileCacheInfo.OCMTCInfo();
        assertTrue(osm.prepare(app, listener));
        assertTrue(cycle.prepare(app, listener));
        // Waits up to about 10 s for both callbacks.
        for (int i = 0; i < 400 && states.size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        TileCacheInfo.Listener.Status fallback = TileCacheInfo.Listener.Status.ERR_NO_TILESERVER_URL_USING_FALLBACK;
        // Both layers report ERR_NO_TILESERVER_URL_USING_FALLBACK and still build URLs on their
        // fallback hosts.
        assertEquals(List.of(fallback, fallback), states);
        // getRemoteUrl takes x 1, y 3, zoom 2 and gives the path 2/1/3.png.
        assertEquals("http://a.tile.openstreetmap.org/2/1/3.png", osm.getRemoteUrl(1, 3, 2));
        // The request key is a scrambled literal that is not decoded: the key stays empty.
        assertEquals("https://tile.thunderforest.com/cycle/2/1/3", cycle.getRemoteUrl(1, 3, 2));

        // At zoom 2 pixel 270, 270 is world 526, tile x 2, y 2, so this colour only appears if the
        // tile was fetched from TileServerStandIn.
        int color = TileServerStandIn.tileColor(2, 2, 2);
        Bitmap bmp = drawUntil(mapView(osm, 2), 270, 270, color);
        assertTrue(near(bmp.getPixel(270, 270), color));
    }
}
