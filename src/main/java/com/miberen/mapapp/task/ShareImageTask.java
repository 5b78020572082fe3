/*
 * Renders a MapView into a bitmap of the view's current size on a background thread and writes it
 * as a PNG file; back on the main thread it either posts a notification with view and share
 * actions or, when notifications are off and rendering failed, shows an error toast. It adds its
 * own orientation lock and unlock around ProgressTask's. The bitmap field carries the image from
 * renderToFile to postNotification when notifications are on.
 */
package com.miberen.mapapp.task;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import androidx.fragment.app.FragmentActivity;
import androidx.core.app.NotificationCompat;
import android.widget.Toast;

import com.miberen.mapapp.AppHelper;
import com.miberen.mapapp.FileShareHelper;
import com.miberen.mapapp.MapView;
import com.miberen.mapapp.R;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.ScreenUtil;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Renders the map view to a PNG file and optionally posts a notification to view or share it.
 *
 */
public class ShareImageTask extends ProgressTask {

    private final File outputFile;
    private final MapView source;
    private final boolean showNotification;
    private Bitmap bitmap;
    private final Activity activity2;
    /**
     * Set when rendering throws; handleResult uses its message for the failure toast.
     */
    protected Exception error;


    public ShareImageTask(final FragmentActivity activity, final MapView source, final File outputFile, final boolean showNotification) {
        super(activity);
        this.activity2 = activity;
        this.source = source;
        this.outputFile = outputFile;
        this.showNotification = showNotification;
    }

    public ShareImageTask(final FragmentActivity activity, final MapView source, final boolean showNotification) {
        // Writes to print.png in the app's tmp directory, so each run overwrites the previous
        // image.
        this(activity, source, new File(AppHelper.getTmpDir(activity), "print.png"), showNotification);
    }

    private void postNotification(final File pngFile) {
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Activity.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(activity);
        builder.setAutoCancel(true);

        builder.setContentTitle(activity.getString(R.string.app_name)).setContentText("Image captured").setSmallIcon(R.drawable.icon);
        NotificationCompat.BigPictureStyle n = new NotificationCompat.BigPictureStyle(builder);
        n.bigPicture(bitmap);

        // Other apps get the file through the app's FileProvider, with read access granted.
        Uri uri = FileShareHelper.getShareUri(activity, pngFile);
        Intent imageViewIntent = new Intent();
        imageViewIntent.setAction(android.content.Intent.ACTION_VIEW);
        imageViewIntent.setDataAndType(uri, "image/png");
        imageViewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Both PendingIntents use request code 0, but their intents differ in action, so the
        // system keeps them apart.
        PendingIntent imageView = PendingIntent.getActivity(activity, 0, imageViewIntent, 0);
        builder.setContentIntent(imageView);

        Intent shareIntent = new Intent();
        shareIntent.setDataAndType(uri, "image/png");
        shareIntent.setAction(android.content.Intent.ACTION_SEND);
        shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        PendingIntent share = PendingIntent.getActivity(activity, 0, shareIntent, 0);

        builder.addAction(android.R.drawable.ic_menu_share, activity.getString(R.string.share), share);

        // A fixed id means each new capture replaces the earlier notification rather than adding
        // another.
        int notificationId = 123;
        Notification notification = builder.build();
        notificationManager.notify(notificationId, notification);

        // With notifications on, this is where the bitmap is freed, since renderToFile kept it for
        // the big picture.
        bitmap.recycle();
    }

    protected File renderToFile(Void... params) {
        File result = null;
        try {
            bitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            source.drawBitmap(bitmap);
            // Opening the stream truncates any earlier file; the stream is closed in finally even
            // if compress throws.
            FileOutputStream out = new FileOutputStream(this.outputFile);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
            // Without a notification the bitmap is not needed any more and is freed at once.
            if (!showNotification) {
                bitmap.recycle();
            }
            result = this.outputFile;
        } catch (Exception e) {
            AppLog.logException(e);
            error = e;
        }
        return result;
    }

    protected void handleResult(File result) {
        // Dismisses the progress dialog and unlocks orientation through ProgressTask.
        super.onPostExecute(result);

        source.reset();

        // unlock orientation again.
        ScreenUtil.setOrientationLocked(activity2, false);

        // With notifications on, a failed render shows neither a notification nor a toast; the
        // toast falls back to the error_occurred text when no exception was kept.
        if (showNotification && result != null) {
            postNotification(result);
        } else if (!showNotification && result == null) {
            Toast.makeText(activity, error != null ? error.getLocalizedMessage() : activity.getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return renderToFile();
    }

    @Override
    protected void onPostExecute(Object result) {
        handleResult((File) result);
    }

    @Override
    protected void onPreExecute() {
        // ProgressTask has already locked orientation and shown the dialog; this locks again
        // through activity2, which is the same activity.
        super.onPreExecute();
        // lock orientation while busy
        ScreenUtil.setOrientationLocked(activity2, true);
    }

}
