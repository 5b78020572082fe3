package com.miberen.mapapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.miberen.mapapp.lrt.LongRunningTaskService;
import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.model.WayPoint;
import com.miberen.stubs.StandInServer;

import de.miberen.tilemapview.tcs.CustomTileCacheInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class H3ScratchTest {
    @Test
    public void cacheRoute() throws Exception {
        StandInServer.start();
        FragmentActivity act = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        LayerManager layers = LayerManager.getInstance(act);
        CustomTileCacheInfo server = new CustomTileCacheInfo();
        server.initialize(act, new CustomTileCacheInfo.CacheInfoParams("osm", "http://a.tile.openstreetmap.org/", ".png",
                "My OSM", "my_osm", ".png", null, 0, 18, 256, true, false), new MessageLog());
        LayerManager.LayerRow row = layers.insertTileserverLayer(act, server, true, new BBox(70, 25, 55, 10), false);
        RouteStore rs = RouteStore.getInstance(act);
        long id = rs.insertPoints(new WayPoint("r"), new ArrayList<>(Arrays.asList(new AGeoPoint(59.33, 18.07), new AGeoPoint(59.40, 18.10))));
        CacheMapTrackOrRouteLongRunningTask task = new CacheMapTrackOrRouteLongRunningTask(act, 1, row.rowId, 5, 9, 1f, id);
        LongRunningTaskService svc = Robolectric.setupService(LongRunningTaskService.class);
        LongRunningTaskService.ServiceBinder binder = (LongRunningTaskService.ServiceBinder) svc.onBind(new Intent());
        binder.startTask(task);
        for (int i = 0; i < 100 && BulkDownloadDatabase.getInstance(act).query(null, null).isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        BulkDownloadDatabase.BulkDownloadInfo bdi = BulkDownloadDatabase.getInstance(act).query(null, null).get(0);
        System.out.println("H3 " + bdi.name + " " + bdi.type + " " + bdi.cachePath + " " + bdi.bbox);
        android.database.Cursor c = BulkDownloadDatabase.getInstance(act).db.rawQuery("select files_overall, files_dl, files_existing, files_failed, sizeBytes from bulkdownloads", null);
        c.moveToFirst();
        System.out.println("H3 counts " + c.getLong(0) + " " + c.getLong(1) + " " + c.getLong(2) + " " + c.getLong(3) + " " + c.getLong(4));
        c.close();
    }
}
