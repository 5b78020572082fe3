/*
 * Runs ADownloadService under Robolectric against the handler registered for
 * FileServerStandIn.HOST: each test starts the service with a download intent, attaches a listener
 * through its binder, polls until an end broadcast arrives, then checks the file on disk, the
 * listener values, the broadcast extras and the notification title.
 */
package com.miberen.mapapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.miberen.mapapp.download.ADownloadService;
import com.miberen.mapapp.download.DownloadRequest;
import com.miberen.stubs.FileServerStandIn;
import com.miberen.stubs.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The downloads service fetches a file from the stand-in file server into its folder. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every end broadcast caught by receiver, in arrival order; tests expect exactly one.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private File folder;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        StandInServer.register(FileServerStandIn.HOST, new FileServerStandIn());
        folder = new File(app.getFilesDir(), "downloads");
        // mkdirs makes sure the destination's parent folder exists.
        folder.mkdirs();
        // Completion is listened for through LocalBroadcastManager and failure as a normal
        // broadcast on the application; the one receiver serves both, so received holds whichever
        // comes.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("ADOWNLOAD_COMPLETE"));
        app.registerReceiver(receiver, new IntentFilter("ADOWNLOAD_FAILED"));
    }

    /** Starts the service with the extras its onStartCommand reads and waits for the end broadcast. */
    private ServiceController<ADownloadService> download(String url, File dest, ADownloadService.DownloadListener listener)
            throws InterruptedException {
        Intent intent = new Intent(app, ADownloadService.class)
                .putExtra("url", url).putExtra("dest_uri", Uri.fromFile(dest))
                .putExtra("title", "Map of Gotland").putExtra("contentTypeId", "mapsforge");
        // Only created here, not started: the listener is added through the binder first so it is
        // in place before the download begins.
        ServiceController<ADownloadService> controller = Robolectric.buildService(ADownloadService.class, intent).create();
        ((ADownloadService.DownloadBinder) controller.get().onBind(intent)).addListener(listener);
        controller.startCommand(0, 1);
        // Polls up to 200 × 50 ms = 10 s, idling the main looper each round to deliver posted
        // broadcasts, and stops at the first one.
        for (int i = 0; i < 200 && received.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return controller;
    }

    private Notification notification() {
        // The notification the service posts under id 123.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(123);
    }

    @Test
    public void downloadLandsInItsFolderWithProgress() throws Exception {
        // Arrays so the anonymous listener can store values; -1 means the callback never ran.
        final long[] progress = {-1, -1}, done = {-1, -1};
        File dest = new File(folder, "gotland.map");
        // The test expects a body of 20000 bytes whose i-th byte is
        // FileServerStandIn.fileByte(20000, i).
        String url = "http://files.example/data/20000.bin";
        download(url, dest, new ADownloadService.DownloadListener() {
            @Override
            public void onDownloadUpdated(DownloadRequest request, long bytes, long all) {
                done[0] = bytes;
                done[1] = all;
            }

            @Override
            public void onDownloadProgress(DownloadRequest request, long bytes, long all) {
                progress[0] = bytes;
                progress[1] = all;
            }
        });

        // Exactly one broadcast: success must not also send a failure.
        assertEquals(1, received.size());
        assertEquals("ADOWNLOAD_COMPLETE", received.get(0).getAction());
        assertEquals(url, received.get(0).getStringExtra("url"));
        assertEquals("mapsforge", received.get(0).getStringExtra("contentTypeId"));
        assertTrue(dest.isFile());
        byte[] expected = new byte[20000];
        for (int i = 0; i < expected.length; i++) {
            expected[i] = FileServerStandIn.fileByte(20000, i);
        }
        assertArrayEquals(expected, Files.readAllBytes(dest.toPath()));
        // No .dwn file may remain beside the finished download.
        assertFalse(new File(folder, "gotland.map.dwn").exists());
        // Strictly between 0 and 20000: at least one progress callback came before the end, with
        // the full total.
        assertTrue(progress[0] > 0 && progress[0] < 20000);
        assertEquals(20000, progress[1]);
        // onDownloadUpdated reports the final byte count against the total.
        assertEquals(20000, done[0]);
        assertEquals(20000, done[1]);
        assertEquals("Download complete", notification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void missingFileEndsInFailure() throws Exception {
        final long[] done = {-1};
        File dest = new File(folder, "missing.map");
        // A path the server has no file for.
        download("http://files.example/data/missing.map", dest, new ADownloadService.DownloadListener() {
            @Override
            public void onDownloadUpdated(DownloadRequest request, long bytes, long all) {
                done[0] = bytes;
            }

            @Override
            public void onDownloadProgress(DownloadRequest request, long bytes, long all) {
            }
        });

        assertEquals(1, received.size());
        assertEquals("ADOWNLOAD_FAILED", received.get(0).getAction());
        // The failure broadcast must carry an error message.
        assertNotNull(received.get(0).getStringExtra("errMsg"));
        // Nothing is left at the destination after a failure.
        assertFalse(dest.exists());
        // onDownloadUpdated must never run on failure.
        assertEquals(-1, done[0]);
        assertEquals("Download failed", notification().extras.getString(Notification.EXTRA_TITLE));
    }
}
