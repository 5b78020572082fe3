/*
 * Checks that FormatDialog.show2 lists the formats a DirectoryFileTask offers and stores the
 * clicked one in the task's selectedFormat. It also checks that a later show2 call after
 * setFormat(null) brings the earlier choice back. The task is an anonymous subclass whose
 * initializer fills formats and whose background work does nothing, so only the dialog wiring is
 * tested.
 */
package com.miberen.mapapp.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import androidx.fragment.app.FragmentActivity;

import com.miberen.mapapp.R;
import com.miberen.mapapp.ShareHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** The export format chosen in FormatDialog reaches the file task and is remembered. */
@RunWith(RobolectricTestRunner.class)
public class FormatDialogTest {

    @Test
    public void chosenFormatReachesTheTask() {
        // A FragmentActivity driven through setup gives show2 a live host for its dialog.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        DirectoryFileTask<Void, Void> task = new DirectoryFileTask<Void, Void>(activity) {
            {
                formats.add(ShareHelper.FileFormat.GPX);
                formats.add(ShareHelper.FileFormat.KML);
                formats.add(ShareHelper.FileFormat.KMZ);
            }

            @Override
            protected Object doInBackground(Object[] objects) {
                return null;
            }
        };
        // The constructor points outputDir at the "shared" folder under the activity's files
        // directory.
        assertEquals(new File(activity.getFilesDir(), "shared"), task.outputDir);
        FormatDialog.show2(activity, task, null, R.string.error_occurred);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("KMZ", shadowOf(dialog).getItems()[2]);
        // Item 2 is KMZ, the third format added.
        shadowOf(dialog).clickOnItem(2);
        assertSame(ShareHelper.FileFormat.KMZ, task.selectedFormat);

        // After the format is cleared, the second show2 call sets selectedFormat back to KMZ
        // without any click, so the first choice carries over to later dialogs.
        task.setFormat(null);
        FormatDialog.show2(activity, task, null, R.string.error_occurred);
        assertSame(ShareHelper.FileFormat.KMZ, task.selectedFormat);
    }
}
