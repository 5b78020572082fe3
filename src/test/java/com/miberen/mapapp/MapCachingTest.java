package com.miberen.mapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import android.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.miberen.mapapp.lrt.LongRunningTaskService;
import com.miberen.mapapp.model.BBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.function.BooleanSupplier;

/** Issue 11: map caching, the cached maps list, coverage, delete and the long-running tasks. */
@RunWith(RobolectricTestRunner.class)
public class MapCachingTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void bindServices() {
        StartTest.setUpDevice();
        LongRunningTaskService lrt = Robolectric.buildService(LongRunningTaskService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LongRunningTaskService.class),
                lrt.onBind(new Intent(app, LongRunningTaskService.class)));
    }

    @After
    public void closeStores() {
        BulkDownloadDatabase.close();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    private TileCacheInfo topoWebb() {
        LayerManager lm = LayerManager.getInstance(app);
        for (LayerManager.LayerRow row : lm.queryLayers(null, null)) {
            if (row.className.equals(TopoWebbTCInfo.class.getName())) {
                return lm.getInfo(app, row.rowId);
            }
        }
        throw new AssertionError("no TopoWebb layer");
    }

    /** Writes the tile files of the box for zoom z0..z1 as a finished download would. */
    private long cacheBox(TileCacheInfo tci, BBox box, int z0, int z1, String name) throws Exception {
        File root = AppHelper.getCacheRootDir(app);
        TileCoverageCalculator tcc = new TileCoverageCalculator();
        long n = tcc.countTiles(box, z0, z1, tci.getTileSize());
        tcc.forEachTile(box, z0, z1, tci.getTileSize(), new TileCoverageCalculator.TileCounter() {
            @Override
            public void onTile(long x, long y, int z) {
                try {
                    MapTestSupport.writeTile(new File(root, tci.getTileFileName((int) x, (int) y, z)), 0xff336699);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        return BulkDownloadDatabase.getInstance(app).insertBboxDownload(app, name, null, tci, box, z0, z1, 1f, n, n, 0, 0, n * 4096);
    }

    private File tileFile(TileCacheInfo tci, BBox box, int z) {
        TileCoverageCalculator tcc = new TileCoverageCalculator();
        long[] first = new long[2];
        tcc.forEachTile(box, z, z, tci.getTileSize(), new TileCoverageCalculator.TileCounter() {
            @Override
            public void onTile(long x, long y, int zz) {
                first[0] = x;
                first[1] = y;
            }
        });
        return new File(AppHelper.getCacheRootDir(app), tci.getTileFileName((int) first[0], (int) first[1], z));
    }

    private CachedMapsListFragment openList(CachedMapsFragmentActivity act, int rows) throws InterruptedException {
        CachedMapsListFragment list = (CachedMapsListFragment) act.getSupportFragmentManager().findFragmentById(R.id.frag_cached_maps);
        waitFor(() -> list.listView.getAdapter() != null && list.listView.getAdapter().getCount() == rows);
        return list;
    }

    private void select(CachedMapsListFragment list, int pos) {
        ListView lv = list.listView;
        MapTestSupport.layout(lv, 480, 800);
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, lv.getAdapter().getItemId(pos));
        assertNotNull(list.actionMode);
    }

    private static Dialog dialog(FragmentActivity act) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) act.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
    }

    /** Job 3: the list shows the stored downloads; coverage shows the box and zoom range; delete with files. */
    @Test
    public void cachedMapsListCoverageAndDeleteWithFiles() throws Exception {
        TileCacheInfo tci = topoWebb();
        BBox box = new BBox(59.34, 18.08, 59.32, 18.04);
        long id = cacheBox(tci, box, 10, 12, "Stockholm");
        File tile = tileFile(tci, box, 12);
        assertTrue(tile.exists());

        CachedMapsFragmentActivity act = Robolectric.buildActivity(CachedMapsFragmentActivity.class).setup().get();
        CachedMapsListFragment list = openList(act, 1);
        View row = list.listView.getAdapter().getView(0, null, list.listView);
        assertEquals("Stockholm", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("Zoom level: 10 - 12", ((TextView) row.findViewById(R.id.tv_zoom)).getText().toString());
        assertEquals("100%", ((TextView) row.findViewById(R.id.tv_complete)).getText().toString());

        // coverage: action 2 opens the coverage screen of the row
        select(list, 0);
        list.actionMode.getMenu().performIdentifierAction(2, 0);
        Intent coverage = shadowOf(act).getNextStartedActivity();
        assertEquals(CacheCoverageFragmentActivity.class.getName(), coverage.getComponent().getClassName());
        assertEquals(id, coverage.getLongExtra("_id", -1));
        CacheCoverageFragmentActivity cov = Robolectric.buildActivity(CacheCoverageFragmentActivity.class, coverage).setup().get();
        assertEquals("Stockholm", ((TextView) cov.findViewById(R.id.tv_info)).getText().toString());
        assertEquals("Zoom level 10 - 12", ((TextView) cov.findViewById(R.id.tv_zoom)).getText().toString());
        TileMapPreviewFragment preview = (TileMapPreviewFragment) cov.getSupportFragmentManager().findFragmentByTag("frg")
                .getChildFragmentManager().findFragmentById(R.id.map);
        assertTrue(((TileMapView2) preview.getView().findViewById(R.id.mapview)).getTileCache() instanceof TopoWebbTCInfo);

        // delete (action 1) with its files: the checkbox starts checked
        list.actionMode.getMenu().performIdentifierAction(1, 0);
        ((AlertDialog) dialog(act)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> BulkDownloadDatabase.getInstance(app).getById(id) == null);
        assertFalse(tile.exists());
        openList(act, 0);
    }
}
