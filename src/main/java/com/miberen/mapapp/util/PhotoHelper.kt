/*
 * Handles waypoint photos: picking, turning the pick into a file with a provider uri, cached
 * thumbnails, EXIF rotation and text, and handing images to other apps. launchPicker comes first,
 * and its launcher's result intent goes to handleResult. handleResult reports through
 * PhotoResultCallback either a uri-and-file pair or null with a message. Without copying, it
 * relies on resolveFile, so only plain files and files under the provider's shared folder can be
 * used.
 */
package com.miberen.mapapp.util

import android.Manifest
import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface
import com.miberen.mapapp.FileShareHelper
import com.miberen.mapapp.R
import com.miberen.mapapp.ShareHelper
import java.io.File
import java.io.FileOutputStream

/**
 * Picking, storing and reading the photos of waypoints.
 */
object PhotoHelper {

    interface PhotoResultCallback {
        fun onPhotoResult(result: Pair<Uri, File>?, errorMsg: String?)
    }

    /**
     * Asks for the storage permission first (the result comes back with requestCode), else opens
     * the gallery picker through the launcher.
     */
    fun launchPicker(act: Activity, requestCode: Int, launcher: ActivityResultLauncher<Intent>) {
        val perm = Manifest.permission.READ_EXTERNAL_STORAGE
        // When the permission is missing, nothing is launched. The caller gets the answer under
        // requestCode and must call again.
        if (ContextCompat.checkSelfPermission(act, perm) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(act, arrayOf(perm), requestCode)
            return
        }
        val pick = Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
        launcher.launch(Intent.createChooser(pick, null))
    }

    /**
     * The picked image of the result intent, copied into the app's photo folder when copy is set,
     * else its own file; with the URI that the app's file provider gives the file.
     */
    fun handleResult(ctx: Context, intent: Intent?, callback: PhotoResultCallback, copy: Boolean) {
        val uri = intent?.data
        if (uri == null) {
            callback.onPhotoResult(null, ctx.getString(R.string.no_photo_picked))
            return
        }
        try {
            val file = if (copy) {
                val dir = File(FileShareHelper.getSharedDir(ctx), "photos").apply { mkdirs() }
                val dest = File(dir, "photo_" + System.currentTimeMillis() + ".jpg")
                // The non-null assertion turns a null stream into an exception that is caught
                // below, so the callback still gets an error.
                ctx.contentResolver.openInputStream(uri)!!.use { input ->
                    FileOutputStream(dest).use { input.copyTo(it) }
                }
                dest
            } else {
                // Without copying, another app's content uri doesn't resolve and is reported as
                // FileNotFoundException naming the uri.
                resolveFile(ctx, uri) ?: throw java.io.FileNotFoundException(uri.toString())
            }
            // The returned uri always comes from the app's file provider, even when the pick came
            // from another app.
            callback.onPhotoResult(Pair(FileShareHelper.getShareUri(ctx, file), file), null)
        } catch (e: Exception) {
            AppLog.logException(e)
            callback.onPhotoResult(null, e.localizedMessage)
        }
    }

    /**
     * A small copy of the photo, kept in dir under prefix and the photo's name, handed to the
     * callback (null when the file can't be decoded).
     */
    fun decodeThumbnail(ctx: Context, file: File, prefix: String, dir: File, callback: (Bitmap?) -> Unit) {
        val thumb = File(dir, prefix + file.name)
        // A cached thumbnail is reused only if it decodes; one that exists but doesn't decode is
        // rebuilt.
        var bitmap = if (thumb.exists()) BitmapFactory.decodeFile(thumb.absolutePath) else null
        if (bitmap == null) {
            val size = ctx.resources.getDimensionPixelSize(R.dimen.photo_thumb_size)
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, bounds)
            var sample = 1
            // Doubles the sample while both halved sides stay at least size. For a 4000×3000 photo
            // and size 200, it stops at 8 (500×375), since 16 would leave 187. A failed bounds
            // decode leaves the sides at -1, so the sample stays 1.
            while (bounds.outWidth / (sample * 2) >= size && bounds.outHeight / (sample * 2) >= size) {
                sample *= 2
            }
            bitmap = BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply { inSampleSize = sample })
            // mkdirs is false for an existing folder, which isDirectory covers. If the folder
            // can't be made, the bitmap is still returned, just not cached.
            if (bitmap != null && (dir.mkdirs() || dir.isDirectory)) {
                FileOutputStream(thumb).use { bitmap?.compress(Bitmap.CompressFormat.JPEG, 85, it) }
            }
        }
        // The callback runs synchronously on the calling thread, so all decoding happens on
        // whatever thread calls this.
        callback(bitmap)
    }

    /** The clockwise rotation that the EXIF orientation asks for. */
    fun getRotationDegrees(exif: ExifInterface?): Float {
        // Only the three pure rotations map to an angle; mirrored orientations and a null exif
        // give 0.
        return when (exif?.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
    }

    /**
     * The file behind a file URI or a URI of the app's file provider (its "shared" folder), or
     * null when it is no existing file.
     */
    fun resolveFile(ctx: Context, uri: Uri): File? {
        // Only uris with this app's provider authority and "shared" as the first segment map to
        // files; the rest of the path is resolved under the shared folder. For example,
        // shared/photos/a.jpg becomes photos/a.jpg there.
        val authority = ctx.getString(R.string.targetPackage) + ".SharedFilesProvider"
        val file = when (uri.scheme) {
            // A uri without a scheme is treated as a plain path.
            null, ContentResolver.SCHEME_FILE -> uri.path?.let { File(it) }
            ContentResolver.SCHEME_CONTENT -> if (uri.authority == authority && uri.pathSegments.firstOrNull() == "shared") {
                File(FileShareHelper.getSharedDir(ctx), uri.pathSegments.drop(1).joinToString("/"))
            } else null
            else -> null
        }
        // isFile is false for folders and missing paths, so both give null.
        return file?.takeIf { it.isFile }
    }

    fun openExternal(ctx: Context, uri: Uri) {
        val i = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        ctx.startActivity(Intent.createChooser(i, ctx.getString(R.string.extappview)))
    }

    fun shareImage(ctx: Context, uri: Uri) {
        ShareHelper.shareFile(ctx, uri, ctx.getString(R.string.z_share))
    }

    /** The date and the place that the photo's EXIF data hold, one a line. */
    fun getExifText(ctx: Context, exif: ExifInterface): String {
        val sb = StringBuilder()
        (exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL) ?: exif.getAttribute(ExifInterface.TAG_DATETIME))?.let {
            sb.append(ctx.getString(R.string.photo_date_0, it)).append('\n')
        }
        exif.latLong?.let {
            sb.append(ctx.getString(R.string.photo_place_0, UnitFormatter.formatLatLon(ctx, it[0], it[1])))
        }
        // trim drops the trailing newline when there is no place; with neither date nor place, the
        // result is empty.
        return sb.toString().trim()
    }
}
