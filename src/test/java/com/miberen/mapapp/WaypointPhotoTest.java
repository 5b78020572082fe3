/*
 * Exercises adding a waypoint with a photo and viewing such a photo, with the app's content
 * providers set up by hand. A camera-like JPEG is made with ImageIO and tagged through
 * ExifInterface. The add screen gets it back as a picker result, and saving through the
 * unsaved-changes dialog must store the waypoint, its icon, its folder and a byte-identical copy
 * of the photo. The viewer test opens a stored photo by its FileProvider URI and checks the EXIF
 * turn, then opens a file that is not there. WayPointStore is closed around each test.
 */
package com.miberen.mapapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static com.miberen.mapapp.MapTestSupport.await;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.miberen.mapapp.model.WayPoint;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/** A waypoint added from the map with its photo, and the photo viewer. */
@RunWith(RobolectricTestRunner.class)
public class WaypointPhotoTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startProviders() throws Exception {
        // Android creates the manifest's content providers at the app's start, Robolectric doesn't
        Robolectric.setupContentProvider(PicassoProvider.class, "com.miberen.sweden.com.squareup.picasso");
        MapTestSupport.clearFileProviderRoots();
        Robolectric.buildContentProvider(FileProvider.class).create(app.getPackageManager().getProviderInfo(
                new ComponentName(app, FileProvider.class), PackageManager.GET_META_DATA));
    }

    /**
     * Runs before and after each test, so every test starts from a closed WayPointStore.
     */
    @Before
    @After
    public void closeStore() {
        WayPointStore.close();
    }

    /** A JPEG as a camera leaves it: turned a quarter (EXIF orientation 6), with its date and place. */
    private File makePhoto(File dir) throws Exception {
        // The image is 64×48 with a filled 24×24 square. EXIF orientation 6 marks a 90° clockwise
        // turn. saveAttributes writes the orientation, date and place tags back into the file.
        dir.mkdirs();
        File photo = new File(dir, "IMG_0001.jpg");
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().fillRect(8, 8, 24, 24);
        ImageIO.write(image, "jpg", photo);
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2026:06:21 10:15:00");
        exif.setLatLong(59.35, 18.10);
        exif.saveAttributes();
        return photo;
    }

    @Test
    public void addsTheWaypointFromTheMapWithItsPhoto() throws Exception {
        WayPointStore store = WayPointStore.getInstance(app);
        long folderId = store.insert(WayPointStore.createFolder(app, "Lakes"));
        // the program asks the free edition's limit before a waypoint is added
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // At this point the store holds only the folder, and the limit check must report that no
        // limit is reached.
        assertFalse(AppHelper.checkWayPointLimit(host));

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The photo lies in the external cache dir, which the granted read permission covers. The
        // screen receives the new point parcelled under the extra "wp".
        File photo = makePhoto(app.getExternalCacheDir());
        Intent start = new Intent(app, AddWaypointFromMapActivity.class)
                .putExtra("wp", new WayPoint("Point", 59.35, 18.10, System.currentTimeMillis()));
        AddWaypointFromMapActivity act = Robolectric.buildActivity(AddWaypointFromMapActivity.class, start).setup().get();
        assertEquals("Point", ((EditText) act.findViewById(R.id.wp_name)).getText().toString());
        // A folder exists by now, and the folder row is expected to be shown.
        assertEquals(View.VISIBLE, act.findViewById(R.id.folder_parent).getVisibility());

        ((EditText) act.findViewById(R.id.wp_name)).setText("Cairn");
        ((EditText) act.findViewById(R.id.wp_desc)).setText("By the lake");
        act.findViewById(R.id.bt_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The icon dialog is found by its tag "dialog", and its content view is the icon GridView.
        // The id of item 2 is kept and must come back as the saved point's category.
        AlertDialog icons = (AlertDialog) ((DialogFragment) act.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        GridView grid = (GridView) shadowOf(icons).getView();
        long iconId = grid.getAdapter().getItemId(2);
        grid.performItemClick(null, 2, iconId);

        // the photo button opens the picker; the picked image comes back as its result
        act.findViewById(R.id.bt_fab).performClick();
        // The photo button starts a chooser for a result. receiveResult hands the file URI back to
        // the screen as if the user had picked it.
        Intent picker = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        shadowOf(act).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        shadowOf(Looper.getMainLooper()).idle();
        // Once the result is handled, the photo switcher must show its second child with a bitmap
        // thumbnail, and a fragment tagged vpFrag must be present.
        assertEquals(1, ((ViewSwitcher) act.findViewById(R.id.viewswitcher_photo)).getDisplayedChild());
        assertTrue(((ImageView) act.findViewById(R.id.iv_photo_thumb)).getDrawable() instanceof BitmapDrawable);
        assertNotNull(act.getSupportFragmentManager().findFragmentByTag("vpFrag"));

        // back asks whether to save; "Save" stores the waypoint and its photo
        act.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog ask = (AlertDialog) ((DialogFragment) act.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        assertEquals("Unsaved changes", shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(act.isFinishing());

        // The point is looked up by its new name, so the typed name must have been saved.
        ArrayList<WayPoint> saved = store.queryPoints("name=?", new String[]{"Cairn"}, null, null);
        assertEquals(1, saved.size());
        WayPoint wp = saved.get(0);
        assertEquals("By the lake", wp.getDescription());
        assertEquals(iconId, wp.getCategory());
        // The folder row is never touched, yet the point must land in Lakes, the only folder.
        assertEquals(folderId, wp.parentId);
        assertEquals(59.35, wp.getLatitude(), 1e-9);
        ArrayList<File> photos = store.getPhotos(wp.getId());
        assertEquals(1, photos.size());
        // The stored photo must be an exact byte copy of the picked file, EXIF tags included.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(photos.get(0).toPath()));

        // a third stored point reaches the free edition's limit
        store.insert(new WayPoint("Third", 59.3, 18.0, System.currentTimeMillis()));
        // The check returned false before any point and must return true after this insert.
        assertTrue(AppHelper.checkWayPointLimit(host));
    }

    /**
     * The viewer takes the photo URI as a string extra and the title separately. setup carries it
     * through create, start and resume.
     */
    private ViewPhotoActivity viewPhoto(Uri uri, String title) {
        Intent start = new Intent(app, ViewPhotoActivity.class).putExtra("photo_uri", uri.toString()).putExtra("title", title);
        return Robolectric.buildActivity(ViewPhotoActivity.class, start).setup().get();
    }

    @Test
    public void viewsTheWaypointPhotoTurnedAsItsExifSays() throws Exception {
        WayPointStore store = WayPointStore.getInstance(app);
        // insert is passed wp itself, and the test then reads wp.getId(), relying on insert
        // setting the id on that object. The returned id is what attachPhoto receives.
        WayPoint wp = new WayPoint("Cairn", 59.35, 18.10, System.currentTimeMillis());
        // a photo as the waypoint screen stores it, in the app's shared photo folder
        store.attachPhoto(store.insert(wp), makePhoto(new File(FileShareHelper.getSharedDir(app), "photos")));

        // the photo's URI from the app's file provider, as the waypoint screen hands it on
        ViewPhotoActivity act = viewPhoto(FileShareHelper.getShareUri(app, store.getPhotos(wp.getId()).get(0)), wp.getName());
        ImageView iv = act.findViewById(R.id.iv);
        // The image loads asynchronously, so the test waits for a drawable before checking
        // anything.
        await(() -> iv.getDrawable() != null);
        assertEquals("Cairn", act.getSupportActionBar().getTitle().toString());
        // Orientation 6 must show up as a 90° rotation of the ImageView. Toolbar item 1 must be
        // visible for a photo that loaded.
        assertEquals(90f, iv.getRotation(), 0f);
        assertTrue(((Toolbar) act.findViewById(R.id.toolbar)).getMenu().findItem(1).isVisible());

        // a photo file that is gone: no picture and no turn, the screen stays
        ViewPhotoActivity missing = viewPhoto(FileShareHelper.getShareUri(app, new File(FileShareHelper.getSharedDir(app), "gone.jpg")), "Gone");
        ImageView empty = missing.findViewById(R.id.iv);
        // A missing file gives no state to wait for. The loop instead advances the looper and
        // sleeps 20 times 20 ms, about 400 ms, so that a failed load has time to report before the
        // checks.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertNull(empty.getDrawable());
        assertEquals(0f, empty.getRotation(), 0f);
        assertFalse(missing.isFinishing());
    }
}
