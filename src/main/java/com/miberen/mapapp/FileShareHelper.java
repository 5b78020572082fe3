/*
 * Builds content URIs for files under the app's private shared directory and hands them to
 * ShareHelper. getShareUri needs a FileProvider whose authority is the targetPackage string plus
 * .SharedFilesProvider, and the file must lie in a path that provider covers, or FileProvider
 * throws.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.net.Uri;
import androidx.core.content.FileProvider;

import com.miberen.mapapp.util.AppLog;

import java.io.File;

/**
 * Helper to share files with other apps.
 */
public class FileShareHelper {

    public static Uri getShareUri(Context ctx, File sharedFile) {
        AppLog.logInfo("file    : " + sharedFile.getAbsolutePath());
        Uri uri =
                FileProvider.getUriForFile(ctx, ctx.getString(R.string.targetPackage) + ".SharedFilesProvider",
                        sharedFile);
        AppLog.logInfo("file uri: " + uri);
        return uri;
    }

    public static final File getSharedDir(Context ctx) {
        File sharedDir = new File(ctx.getFilesDir(), "shared");
        // Creates files/shared on first use so callers can write into it right away.
        if (!sharedDir.exists()) {
            sharedDir.mkdir();
        }

        return sharedDir;
    }

    static final File getSharedFile(Context ctx, String name) {
        File sharedDir = getSharedDir(ctx);
        return new File(sharedDir, name);
    }

    static final void shareFile(Context ctx, File file, String title, String message) {
        // The MIME type is derived from the file, whereas shareFileWithExtras takes it from the
        // caller and also passes a subject.
        String mimeType = ShareHelper.mimeTypeOfFile(file);
        Uri u = getShareUri(ctx, file);
        ShareHelper.shareFileWithText(ctx, u, title, message, null, mimeType);
    }

    static final void shareFileWithExtras(Context ctx, File file, String title, String message, String subject, String mimeType) {
        Uri u = getShareUri(ctx, file);
        ShareHelper.shareFileWithText(ctx, u, title, message, subject, mimeType);
    }

}
