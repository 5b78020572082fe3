/*
 * Drives the map-file screens through Robolectric the way the app starts them, and checks that
 * each added layer really draws on the main map. Helpers build tile files in the app's files
 * folder: an MBTiles SQLite database and a zip of z/x/y PNG tiles, all around tile 5/17/9. Each
 * test hands such a file to a screen, follows the intent that screen starts, saves, and then finds
 * the new layer by its label in LayerManager. mainMapDraws is the final check: it writes the map
 * preferences, binds TrackingService and opens SwedenMapsActivity on the layer. The static
 * purchase flags are shared between tests, so they are reset after each one.
 */
package com.miberen.mapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.miberen.mapapp.wizard.AddMBTilesLayerFragmentActivity;
import com.miberen.mapapp.wizard.AddMapAssistantActivity;
import com.miberen.mapapp.wizard.ImportSwitchActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The map assistant, the import switch, the offline archive screen and the MBTiles
 * wizard, each started as the program starts it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapFileScreensTest {

    /**
     * Robolectric's application context; every file, preference and LayerManager lookup in this
     * class goes through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Encodes a 256×256 PNG filled with one ARGB colour, so a drawn pixel can be compared with the
     * colour its tile was made with. Each call builds a new bitmap, so every tile gets its own
     * byte array.
     */
    private static byte[] png(int color) {
        android.graphics.Bitmap tile = android.graphics.Bitmap.createBitmap(256, 256, android.graphics.Bitmap.Config.ARGB_8888);
        tile.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        tile.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** An MBTiles file with tiles 5/17..18/9..10 around Stockholm (TMS rows). */
    private File mbtiles(String name, int color) {
        // Writes into the app's own files folder, which the file-based screens can read without
        // any extra permission.
        File f = new File(app.getFilesDir(), name);
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(f, null);
        db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
        db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
        // Zoom 5 is both the minimum and the maximum, so only the four zoom-5 tiles below hold
        // data.
        db.execSQL("INSERT INTO metadata VALUES ('minzoom', '5'), ('maxzoom', '5')");
        for (int x = 17; x <= 18; x++) {
            for (int y = 9; y <= 10; y++) {
                // MBTiles rows count from the south, so the XYZ row y becomes 2^5 − 1 − y. For
                // example, y = 9 is stored as row 22 and y = 10 as row 21.
                db.execSQL("INSERT INTO tiles VALUES (5, ?, ?, ?)", new Object[]{x, 31 - y, png(color)});
            }
        }
        db.close();
        return f;
    }

    /** A zip of z/x/y tiles in the given colour: 5/17..18/9..10 and the zoom-6 tiles inside them. */
    private File tileZip(String name, int color) throws Exception {
        File f = new File(app.getFilesDir(), name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
            for (int z = 5; z <= 6; z++) {
                // n scales the zoom-5 tile range to the deeper zoom. At z = 5, n = 1 gives x
                // 17..18 and y 9..10. At z = 6, n = 2 gives x 34..37 and y 18..21, the sixteen
                // children of those four tiles, so the archive holds 20 entries.
                int n = z - 4;
                for (int x = 17 * n; x < 19 * n; x++) {
                    for (int y = 9 * n; y < 11 * n; y++) {
                        // Entry names are plain z/x/y with no file extension.
                        zip.putNextEntry(new ZipEntry(z + "/" + x + "/" + y));
                        zip.write(png(color));
                        zip.closeEntry();
                    }
                }
            }
        }
        return f;
    }

    private void bindTrackingService() {
        // Registers the service's binder with the shadow application. Without this, a bindService
        // call for TrackingService made under Robolectric would get no binder back.
        TrackingService service = Robolectric.buildService(TrackingService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TrackingService.class),
                service.onBind(new Intent(app, TrackingService.class)));
    }

    /** Shows the main map on the given layer at Stockholm, zoom 5, and waits for tile 5/17/9 to draw. */
    private boolean mainMapDraws(long layerId, int color) throws Exception {
        // These preferences must be committed before the activity is built, because the main map
        // reads its layer, centre and zoom while it starts. Latitude 59.33 and longitude 18.06 lie
        // in tile x 17, y 9 at zoom 5.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("map.layer.id", layerId)
                .putInt("map.lat", com.miberen.mapapp.model.AGeoPoint.degreesToMicro(59.33))
                .putInt("map.lon", com.miberen.mapapp.model.AGeoPoint.degreesToMicro(18.06)).putInt("map.zoom", 5).commit();
        bindTrackingService();
        ScreenTileMapView view = Robolectric.buildActivity(SwedenMapsActivity.class).setup().visible().get().mapView;
        // Loading the layer's tile cache is asynchronous. The loop polls up to 400 × 25 ms (10 s),
        // and if the cache never arrives the next line fails on null.
        for (int i = 0; i < 400 && view.getTileCache() == null; i++) {
            LayerScreensTest.idle(25);
        }
        assertEquals(layerId, view.getTileCache().id);
        // The view is centred on the saved position, so its centre pixel falls inside tile 5/17/9.
        // drawUntil keeps redrawing until that pixel is near the wanted colour or it gives up.
        int cx = view.getWidth() / 2, cy = view.getHeight() / 2;
        return MapTestSupport.near(MapTestSupport.drawUntil(view, cx, cy, color).getPixel(cx, cy), color);
    }

    /**
     * Linear search over all layers by exact label. It returns null when none match, so a layer
     * that failed to save shows up as a NullPointerException at the caller.
     */
    private LayerManager.LayerRow layer(String label) {
        for (LayerManager.LayerRow r : LayerManager.getInstance(app).queryLayers(null, null)) {
            if (label.equals(r.label)) return r;
        }
        return null;
    }

    /** Starts the assistant on a file as the import switch does (the file as the intent data). */
    private AddMapAssistantActivity assistant(File f) throws Exception {
        // Only the file Uri is set as the intent data, with no action or extras, because that is
        // all the assistant reads.
        AddMapAssistantActivity act = Robolectric.buildActivity(AddMapAssistantActivity.class,
                new Intent().setData(Uri.fromFile(f))).setup().visible().get();
        // The assistant detects the format in the background. The loop waits up to 5 s for the
        // format label to fill, then idles a little longer so the actions that follow from that
        // format are in place.
        for (int i = 0; i < 200 && ((TextView) act.findViewById(R.id.tv_map_format)).length() == 0; i++) {
            LayerScreensTest.idle(25);
        }
        LayerScreensTest.idle(100);
        return act;
    }

    @After
    public void forgetPurchase() {
        // ownedFlags is static, so a purchase set in one test would otherwise carry over into
        // every later test, whatever order they run in.
        InAppBillingManager.ownedFlags = 0;
    }

    @Test
    public void mapAssistantTellsTheFileTypeAndLeadsToTheScreenThatAddsIt() throws Exception {
        // MBTiles: the copy into the app's map folder is offered; once copied, the MBTiles wizard
        // gets the copy.
        File mb = mbtiles("Gotland.mbtiles", 0xFF22AA44);
        AddMapAssistantActivity act = assistant(mb);
        // The format label is the visible result of reading the file's content.
        assertEquals("MBTiles", ((TextView) act.findViewById(R.id.tv_map_format)).getText().toString());
        assertEquals(View.VISIBLE, act.findViewById(R.id.container_actions_required).getVisibility());
        // The recycler view must be measured and laid out before its rows exist, and without that
        // findViewById would find no tv_label or bt_execute.
        MapTestSupport.layout(act.findViewById(R.id.recyclerview), 480, 200);
        String copyText = "Copy Gotland.mbtiles into the app's folder " + AppHelper.getMapFilesDir(app).getName();
        assertEquals(copyText, ((TextView) act.findViewById(R.id.tv_label)).getText().toString());
        act.findViewById(R.id.bt_execute).performClick();
        LayerScreensTest.idle(100);
        // The copy confirmation is a DialogFragment shown under the tag "dialog", and its message
        // repeats the row's text.
        DialogFragment copy = (DialogFragment) act.getSupportFragmentManager().findFragmentByTag("dialog");
        assertEquals(copyText, ((TextView) copy.getDialog().findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) copy.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The assistant finishes once the copy is done and the wizard has started, so the wait
        // ends at finishing rather than after a fixed time.
        for (int i = 0; i < 200 && !act.isFinishing(); i++) LayerScreensTest.idle(25);
        Intent wizard = shadowOf(act).getNextStartedActivity();
        assertEquals(AddMBTilesLayerFragmentActivity.class.getName(), wizard.getComponent().getClassName());
        File copied = new File(AppHelper.getMapFilesDir(app), "Gotland.mbtiles");
        // The wizard receives the path of the copy, not of the original, under the extra key
        // "fPath".
        assertEquals(copied.getAbsolutePath(), wizard.getStringExtra("fPath"));
        // Equal lengths are the check that the whole file was copied.
        assertEquals(mb.length(), copied.length());

        // The zip of tiles goes straight to the archive screen, which adds it as a layer.
        File zip = tileZip("Uppsala.zip", 0xFF3366AA);
        act = assistant(zip);
        assertEquals("Tile archive (zip)", ((TextView) act.findViewById(R.id.tv_map_format)).getText().toString());
        // For a zip the assistant forwards at once, with no action row to confirm, and names the
        // tile provider class in the intent.
        Intent archive = shadowOf(act).getNextStartedActivity();
        assertEquals(AddOfflineArchiveMapActivity.class.getName(), archive.getComponent().getClassName());
        assertEquals(ZipTileProvider.class.getName(), archive.getStringExtra("tc_classname"));
        AddOfflineArchiveMapActivity add = Robolectric.buildActivity(AddOfflineArchiveMapActivity.class, archive).setup().visible().get();
        LayerScreensTest.idle(200);
        // Menu item 1 is the archive screen's save action, the same item the disabled-state check
        // looks up elsewhere.
        add.onOptionsItemSelected(new RoboMenuItem(1));
        for (int i = 0; i < 200 && !add.isFinishing(); i++) LayerScreensTest.idle(25);
        LayerManager.LayerRow row = layer("Uppsala");
        // The saved layer keeps the path of the zip itself, which is never copied.
        assertEquals(zip.getAbsolutePath(), row.vctrmapSrcFpath);
        assertTrue(mainMapDraws(row.rowId, 0xFF3366AA));

        // A file that is no map: named unknown; the map file screen it leads to can't add it.
        File notes = new File(app.getFilesDir(), "notes.txt");
        java.nio.file.Files.write(notes.toPath(), "shopping list".getBytes());
        act = assistant(notes);
        assertEquals("Unknown format, no map file", ((TextView) act.findViewById(R.id.tv_map_format)).getText().toString());
        Intent local = shadowOf(act).getNextStartedActivity();
        assertEquals(AddLocalRenderedMapActivity.class.getName(), local.getComponent().getClassName());
        AddLocalRenderedMapActivity wrong = Robolectric.buildActivity(AddLocalRenderedMapActivity.class, local).setup().visible().get();
        // Menu.FIRST is 1. The save item stays disabled because the file holds no map.
        assertFalse(shadowOf(wrong).getOptionsMenu().findItem(Menu.FIRST).isEnabled());
    }

    @Test
    public void importSwitchSendsGeoDataToImportBackupsToRestoreAndMapsToTheAssistant() throws Exception {
        File gpx = new File(app.getFilesDir(), "walk.gpx");
        java.nio.file.Files.write(gpx.toPath(), "<gpx version=\"1.1\"><wpt lat=\"59.3\" lon=\"18.1\"/></gpx>".getBytes());
        File backup = new File(app.getFilesDir(), "mine.atlbackup");
        java.nio.file.Files.write(backup.toPath(), new byte[]{1, 2, 3});
        File zip = tileZip("Uppsala.zip", 0xFF3366AA);
        // The temporary folder is where the import switch puts its copies when a file comes from
        // outside the app.
        File tmp = AppHelper.getTmpDir(app);

        // Opened from outside the app: the file is copied into the app first, the copy goes on.
        Intent geo = switchTo(Uri.fromFile(gpx), false);
        assertEquals(ImportActivity.class.getName(), geo.getComponent().getClassName());
        assertEquals(Uri.fromFile(new File(tmp, "walk.gpx")), geo.getData());
        assertEquals(gpx.length(), new File(tmp, "walk.gpx").length());

        Intent restore = switchTo(Uri.fromFile(backup), false);
        assertEquals(RestoreActivity.class.getName(), restore.getComponent().getClassName());
        // Restore gets the original Uri as an extra in addition to the copy as data.
        assertEquals(Uri.fromFile(backup), restore.getParcelableExtra("backup_file_uri"));
        assertEquals(Uri.fromFile(new File(tmp, "mine.atlbackup")), restore.getData());

        // A map file, told by its content, from within the app: not copied.
        Intent map = switchTo(Uri.fromFile(zip), true);
        assertEquals(AddMapAssistantActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(Uri.fromFile(zip), map.getData());
        // When start_from_app is true nothing is copied, so no file of that name appears in tmp.
        assertFalse(new File(tmp, "Uppsala.zip").exists());
    }

    private Intent switchTo(Uri uri, boolean fromApp) throws Exception {
        ImportSwitchActivity act = Robolectric.buildActivity(ImportSwitchActivity.class,
                new Intent(Intent.ACTION_VIEW, uri).putExtra("start_from_app", fromApp)).setup().get();
        // The switch finishes after it has started its target, so its last started intent is the
        // routing result.
        for (int i = 0; i < 200 && !act.isFinishing(); i++) LayerScreensTest.idle(25);
        return shadowOf(act).getNextStartedActivity();
    }

    @Test
    public void offlineArchiveIsReadPreviewedSavedAndDrawn() throws Exception {
        // The harmless mistake: a zip without tiles is named, nothing can be added.
        File empty = new File(app.getFilesDir(), "photos.zip");
        // The only entry has no z/x/y name, so the archive yields no tiles.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(empty))) {
            zip.putNextEntry(new ZipEntry("readme.txt"));
            zip.closeEntry();
        }
        AddOfflineArchiveMapActivity wrong = startArchive(empty);
        // The screen names the problem in an error text and disables the save item instead of
        // failing.
        assertEquals(View.VISIBLE, wrong.findViewById(R.id.tv_error).getVisibility());
        assertFalse(shadowOf(wrong).getOptionsMenu().findItem(1).isEnabled());

        File zip = tileZip("Uppsala.zip", 0xFF3366AA);
        AddOfflineArchiveMapActivity act = startArchive(zip);
        // The label comes from the file name without ".zip", and the zoom range from the zoom
        // folders found in the archive.
        assertEquals("Uppsala", ((TextView) act.findViewById(R.id.et_label)).getText().toString());
        assertEquals("5", ((TextView) act.findViewById(R.id.et_min_zoom)).getText().toString());
        assertEquals("6", ((TextView) act.findViewById(R.id.et_max_zoom)).getText().toString());
        // The preview shows the archive's tiles at the centre of its bounds.
        for (int i = 0; i < 200 && act.findViewById(R.id.group_preview).getVisibility() != View.VISIBLE; i++) LayerScreensTest.idle(25);
        assertEquals(View.VISIBLE, act.findViewById(R.id.group_preview).getVisibility());
        View preview = (View) ((TileMapPreviewFragment) act.getSupportFragmentManager()
                .findFragmentById(R.id.map_preview_fragment)).getMapView();
        // The preview has no real size under Robolectric. Laying it out at 256×256 makes its
        // centre (128,128) the centre of the archive's bounds.
        MapTestSupport.layout(preview, 256, 256);
        assertTrue(MapTestSupport.near(MapTestSupport.drawUntil(preview, 128, 128, 0xFF3366AA).getPixel(128, 128), 0xFF3366AA));

        ((TextView) act.findViewById(R.id.et_label)).setText("Uppland");
        act.onOptionsItemSelected(new RoboMenuItem(1));
        for (int i = 0; i < 200 && !act.isFinishing(); i++) LayerScreensTest.idle(25);
        LayerManager.LayerRow row = layer("Uppland");
        assertEquals(5, row.minZoom);
        assertEquals(6, row.maxZoom);
        // Bounds: tiles 17..18 x 9..10 at zoom 5.
        assertEquals(11.25, row.bbox.getWest(), 1e-6);
        assertEquals(33.75, row.bbox.getEast(), 1e-6);
        assertEquals(61.606, row.bbox.getNorth(), 1e-3);
        assertEquals(48.922, row.bbox.getSouth(), 1e-3);
        assertTrue(mainMapDraws(row.rowId, 0xFF3366AA));
    }

    /** As the map assistant starts it. */
    private AddOfflineArchiveMapActivity startArchive(File f) throws Exception {
        // The extras use the key "fpath" (lowercase p), unlike the MBTiles wizard's "fPath".
        AddOfflineArchiveMapActivity act = Robolectric.buildActivity(AddOfflineArchiveMapActivity.class,
                new Intent().putExtra("fpath", f.getAbsolutePath()).putExtra("tc_classname", ZipTileProvider.class.getName()))
                .setup().visible().get();
        // Reading the archive runs in the background, so the screen needs time to fill its fields
        // before the caller checks them.
        LayerScreensTest.idle(300);
        return act;
    }

    @Test
    public void mbtilesWizardAddsTheAssistantsFileAsALayer() throws Exception {
        File mb = mbtiles("Gotland.mbtiles", 0xFF22AA44);
        Intent start = new Intent(app, AddMBTilesLayerFragmentActivity.class).putExtra("fPath", mb.getAbsolutePath());
        // Feature 2048 not bought: the wizard refuses and closes, adding nothing.
        AddMBTilesLayerFragmentActivity refused = Robolectric.buildActivity(AddMBTilesLayerFragmentActivity.class, start).setup().get();
        assertTrue(refused.isFinishing());
        // Having no started intent confirms that nothing was handed on to a later screen.
        assertNull(shadowOf(refused).getNextStartedActivity());

        InAppBillingManager.ownedFlags |= 2048; // the test's own call: an item holding feature 2048 owned
        AddMBTilesLayerFragmentActivity wizard = Robolectric.buildActivity(AddMBTilesLayerFragmentActivity.class, start).setup().get();
        // Once the feature is owned, the wizard forwards straight to the local map screen instead
        // of showing a screen of its own.
        Intent screen = shadowOf(wizard).getNextStartedActivity();
        assertNotNull(screen);
        AddLocalRenderedMapActivity act = Robolectric.buildActivity(AddLocalRenderedMapActivity.class, screen).setup().visible().get();
        // The preview appears only after the MBTiles file has been read, and the label is filled
        // in by the same point.
        for (int i = 0; i < 200 && act.findViewById(R.id.group_preview).getVisibility() != View.VISIBLE; i++) LayerScreensTest.idle(25);
        assertEquals("Gotland (MBTiles)", ((TextView) act.findViewById(R.id.et_label)).getText().toString());
        // Menu.FIRST is this screen's save item, the same one that stays disabled for a file that
        // is not a map.
        act.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST));
        for (int i = 0; i < 200 && !act.isFinishing(); i++) LayerScreensTest.idle(25);
        LayerManager.LayerRow row = layer("Gotland (MBTiles)");
        // The layer points at the MBTiles file in place, and that file is drawn in its own colour
        // on the main map.
        assertEquals(mb.getAbsolutePath(), row.vctrmapSrcFpath);
        assertTrue(mainMapDraws(row.rowId, 0xFF22AA44));
    }
}
