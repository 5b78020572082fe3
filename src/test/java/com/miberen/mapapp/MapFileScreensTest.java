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
 * Issue 21: the map assistant, the import switch, the offline archive screen and the MBTiles
 * wizard, each started as the program starts it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapFileScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static byte[] png(int color) {
        android.graphics.Bitmap tile = android.graphics.Bitmap.createBitmap(256, 256, android.graphics.Bitmap.Config.ARGB_8888);
        tile.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        tile.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** An MBTiles file with tiles 5/17..18/9..10 around Stockholm (TMS rows). */
    private File mbtiles(String name, int color) {
        File f = new File(app.getFilesDir(), name);
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(f, null);
        db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
        db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
        db.execSQL("INSERT INTO metadata VALUES ('minzoom', '5'), ('maxzoom', '5')");
        for (int x = 17; x <= 18; x++) {
            for (int y = 9; y <= 10; y++) {
                db.execSQL("INSERT INTO tiles VALUES (5, ?, ?, ?)", new Object[]{x, 31 - y, png(color)});
            }
        }
        db.close();
        return f;
    }

    /** A zip of z/x/y tiles: 5/17..18/9..10 and 6/35/19 in the given colour. */
    private File tileZip(String name, int color) throws Exception {
        File f = new File(app.getFilesDir(), name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
            for (String entry : new String[]{"5/17/9", "5/18/9", "5/17/10", "5/18/10", "6/35/19"}) {
                zip.putNextEntry(new ZipEntry(entry));
                zip.write(png(color));
                zip.closeEntry();
            }
        }
        return f;
    }

    private void bindTrackingService() {
        TrackingService service = Robolectric.buildService(TrackingService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TrackingService.class),
                service.onBind(new Intent(app, TrackingService.class)));
    }

    /** Shows the main map on the given layer at Stockholm, zoom 5, and waits for tile 5/17/9 to draw. */
    private boolean mainMapDraws(long layerId, int color) throws Exception {
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("map.layer.id", layerId)
                .putInt("map.lat", com.miberen.mapapp.model.AGeoPoint.degreesToMicro(59.33))
                .putInt("map.lon", com.miberen.mapapp.model.AGeoPoint.degreesToMicro(18.06)).putInt("map.zoom", 5).commit();
        bindTrackingService();
        ScreenTileMapView view = Robolectric.buildActivity(SwedenMapsActivity.class).setup().visible().get().mapView;
        for (int i = 0; i < 400 && view.getTileCache() == null; i++) {
            LayerScreensTest.idle(25);
        }
        assertEquals(layerId, view.getTileCache().id);
        int cx = view.getWidth() / 2, cy = view.getHeight() / 2;
        return MapTestSupport.near(MapTestSupport.drawUntil(view, cx, cy, color).getPixel(cx, cy), color);
    }

    private LayerManager.LayerRow layer(String label) {
        for (LayerManager.LayerRow r : LayerManager.getInstance(app).queryLayers(null, null)) {
            if (label.equals(r.label)) return r;
        }
        return null;
    }

    /** Starts the assistant on a file as the import switch does (the file as the intent data). */
    private AddMapAssistantActivity assistant(File f) throws Exception {
        AddMapAssistantActivity act = Robolectric.buildActivity(AddMapAssistantActivity.class,
                new Intent().setData(Uri.fromFile(f))).setup().visible().get();
        for (int i = 0; i < 200 && ((TextView) act.findViewById(R.id.tv_map_format)).length() == 0; i++) {
            LayerScreensTest.idle(25);
        }
        LayerScreensTest.idle(100);
        return act;
    }

    @After
    public void forgetPurchase() {
        InAppBillingManager.ownedFlags = 0;
    }

    @Test
    public void mapAssistantTellsTheFileTypeAndLeadsToTheScreenThatAddsIt() throws Exception {
        // MBTiles: the copy into the app's map folder is offered; once copied, the MBTiles wizard
        // gets the copy.
        File mb = mbtiles("Gotland.mbtiles", 0xFF22AA44);
        AddMapAssistantActivity act = assistant(mb);
        assertEquals("MBTiles", ((TextView) act.findViewById(R.id.tv_map_format)).getText().toString());
        assertEquals(View.VISIBLE, act.findViewById(R.id.container_actions_required).getVisibility());
        MapTestSupport.layout(act.findViewById(R.id.recyclerview), 480, 200);
        act.findViewById(R.id.bt_execute).performClick();
        LayerScreensTest.idle(100);
        DialogFragment copy = (DialogFragment) act.getSupportFragmentManager().findFragmentByTag("dialog");
        ((AlertDialog) copy.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 200 && !act.isFinishing(); i++) LayerScreensTest.idle(25);
        Intent wizard = shadowOf(act).getNextStartedActivity();
        assertEquals(AddMBTilesLayerFragmentActivity.class.getName(), wizard.getComponent().getClassName());
        File copied = new File(AppHelper.getMapFilesDir(app), "Gotland.mbtiles");
        assertEquals(copied.getAbsolutePath(), wizard.getStringExtra("fPath"));
        assertEquals(mb.length(), copied.length());

        // The zip of tiles goes straight to the archive screen, which adds it as a layer.
        File zip = tileZip("Uppsala.zip", 0xFF3366AA);
        act = assistant(zip);
        assertEquals("Tile archive (zip)", ((TextView) act.findViewById(R.id.tv_map_format)).getText().toString());
        Intent archive = shadowOf(act).getNextStartedActivity();
        assertEquals(AddOfflineArchiveMapActivity.class.getName(), archive.getComponent().getClassName());
        assertEquals(ZipTileProvider.class.getName(), archive.getStringExtra("tc_classname"));
        AddOfflineArchiveMapActivity add = Robolectric.buildActivity(AddOfflineArchiveMapActivity.class, archive).setup().visible().get();
        LayerScreensTest.idle(200);
        add.onOptionsItemSelected(new RoboMenuItem(1));
        for (int i = 0; i < 200 && !add.isFinishing(); i++) LayerScreensTest.idle(25);
        LayerManager.LayerRow row = layer("Uppsala");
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
        assertFalse(shadowOf(wrong).getOptionsMenu().findItem(Menu.FIRST).isEnabled());
    }
}
