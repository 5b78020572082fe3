/*
 * Static helpers that build Android share and view intents for exported files and text, map file
 * extensions to MIME types and formats, and name export files. MIME lookup uses the platform
 * MimeTypeMap first and a small built-in table for map formats second. The format helpers switch
 * on FileFormat to give labels, extensions and formats read from URIs. A geo: URI parser turns the
 * coordinates into a Location and keeps any q= name in its extras.
 */
package com.miberen.mapapp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.miberen.mapapp.model.Item;
import com.miberen.mapapp.util.ActivityUtils;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.FileUtils;
import com.miberen.mapapp.util.DateTimes;

import java.io.File;
import java.util.ArrayList;

/**
 * Helper class to share files or simple text.
 */
public class ShareHelper {

    public enum FileFormat {
        GPX, KML, KMZ, TCX, TEXT, JSON
    }

    /**
     * Get the index of the related format in the passed at formats.
     *
     * @param formats the formats array
     * @param format  the format to use
     * @return the index of the format or {@code -1} if this format is not present in the array.
     */
    public static int indexOf(FileFormat[] formats, FileFormat format) {
        // The match uses equals on each element, so a null element throws and a null format just
        // yields -1.
        int index = -1;
        int len = formats.length;
        for (int i = 0; i < len; i++) {
            if (formats[i].equals(format)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Get the label for the passed format.
     *
     * @param context a context.
     * @param format  the file format value.
     * @return the label
     */
    static String formatLabel(Context context, FileFormat format) {
        // TCX and JSON have no label and reach the exception, and a null format throws
        // NullPointerException at the switch.
        switch (format) {
            case GPX:
                return "GPX";
            case KML:
                return "KML";
            case KMZ:
                return "KMZ";
            case TEXT:
                return "Text";
            default:
                throw new IllegalArgumentException("unknown format!");
        }
    }

    /**
     * Share a file.
     *
     * @param context     a context.
     * @param shareTheUri an Uri for the content/file to share.
     * @param chooserText the ChooserIntent text.
     */
    public static final void shareFile(Context context, Uri shareTheUri, String chooserText) {
        // The MIME type comes from the extension in the URI path and falls back to text/plain.
        shareFileWithText(context, shareTheUri, chooserText, null, null, mimeTypeOfUri(shareTheUri));
    }

    /**
     * @see #mimeTypeOfName(String)
     * @param uri The Uri object to get the extension from
     */
    public static String mimeTypeOfUri(Uri uri) {
        return mimeTypeOfName(FileUtils.getExtension(uri.getPath()));
    }

    /**
     * Share a file.
     *
     * @param context     a context.
     * @param shareTheUri an Uri for the content/file to share.
     * @param chooserText the ChooserIntent text.
     * @param mime        the mime type to set the intents type to.
     */
    public static final void shareFileWithText(Context context, Uri shareTheUri, String chooserText, String subject, String text, String mime) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // setFlags replaces any existing flags. The read grant lets the receiving app open a
        // content URI.
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.setType(mime);
        if (subject != null) {
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (text != null) {
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        }
        // The stream is always attached, even when subject and text are added too.
        shareIntent.putExtra(Intent.EXTRA_STREAM, shareTheUri);

        try {
            // If no app can handle the chooser, the ActivityNotFoundException is shown as a toast
            // and logged rather than thrown.
            context.startActivity(Intent.createChooser(shareIntent, chooserText));
        } catch (ActivityNotFoundException anf) {
            Toast.makeText(context, anf.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            AppLog.logException(anf);
        }
    }

    /**
     * Share some text.
     *
     * @param context     a context.
     * @param chooserText the chooser intent text.
     * @param subject     the subject.
     * @param text        the text.
     */
    public static final void shareText(Context context, String chooserText, String subject, String text) {
        // No ActivityNotFoundException is caught here, so a missing text handler reaches the
        // caller. canShareText tests for one.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        shareIntent.setType("text/plain");
        context.startActivity(Intent.createChooser(shareIntent, chooserText));
    }

    /**
     * Check if there is an activity that can handle 'plain text'.
     *
     * @param activity a valid context - pref. an activity - e.g. to get the packagemanager
     * @return {@code true} if there is at least one app that can handle 'plain text'.
     */
    public static boolean canShareText(Activity activity) {
        // A null, finishing or destroyed activity gives false without querying the package
        // manager.
        if (activity == null || activity.isFinishing() || ActivityUtils.isActivityDestroyed(activity)) {
            return false;
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        PackageManager pm = activity.getPackageManager();
        // resolveActivityInfo returns null when no activity matches a plain-text send.
        ActivityInfo ai = shareIntent.resolveActivityInfo(pm, 0);
        return ai != null;
    }

    /**
     * Check if there is an activity that can handle the mime type related to the file extension of the file the passed in Uri points to.
     *
     * @param context the context.
     * @param uri     the Uri to check.
     */
    public static boolean canHandleUri(Context context, Uri uri) {
        boolean can = false;

        Intent intent = new Intent(Intent.ACTION_SEND);
        // mimeTypeOfName falls back to text/plain, so mime is null only when no extension was
        // found. The result is then false.
        String mime = mimeTypeOfUri(uri);
        if (mime != null) {
            intent.setType(mime);
            ActivityInfo ai = intent.resolveActivityInfo(context.getPackageManager(), 0);
            can = ai != null;
        }
        return can;
    }

    /**
     * Get a ready-to-use String array with the labels for the passed formats ({@link FileFormat#GPX}, {@link FileFormat#KML}, {@link FileFormat#KMZ} etc.
     *
     * @param context a context.
     * @return the formats labels.
     */
    public static String[] formatLabels(Context context, FileFormat[] formats) {
        int len = formats.length;
        String[] labels = new String[len];
        for (int i = 0; i < len; i++) {
            // Throws IllegalArgumentException when formats contains TCX or JSON, through
            // formatLabel.
            labels[i] = formatLabel(context, formats[i]);
        }
        return labels;
    }

    public static String mimeTypeOfFile(File f) {
        // Same lookup as mimeTypeOfUri, with the extension taken from the File.
        return mimeTypeOfName(FileUtils.getFileExtension(f));
    }

    /**
     * Returns the mime type for the passed-in file extension (pass in the extension NOT including the leading "." dot character).
     *
     * @param extension the file extension without the leading dot character.
     * @return a MIME type or a default, text/plain, if lookup failed, null if input parameter is null
     */
    public static String mimeTypeOfName(String extension) {
        if (extension == null) {
            return null;
        }
        // The extension is lowercased and a leading dot stripped, so ".GPX" and "gpx" both reach
        // the lookup as "gpx".
        extension = extension.toLowerCase();
        if (extension.startsWith(".")) {
            extension = extension.substring(1);
        }
        String mime = lookupMimeType(extension);
        // Any unknown extension becomes text/plain, e.g. "abc" gives text/plain.
        if (mime == null) {
            mime = "text/plain";
        }
        return mime;
    }

    /**
     * Unlike mimeTypeOfName, unknown extensions are skipped rather than defaulted. An input with
     * no known extension returns null, not an empty array.
     */
    public static String[] getMimeTypes(String[] extensions) {
        ArrayList<String> mimeTypes = new ArrayList<>();
        for (String ext : extensions) {
            String mt = lookupMimeType(FileUtils.getExtension(ext));
            if (mt != null) {
                mimeTypes.add(mt);
            }
        }
        return !mimeTypes.isEmpty() ? mimeTypes.toArray(new String[mimeTypes.size()]) : null;
    }

    public static final Location parseGeoUri(String gpsUri) {
        Location geoLoc = null;

        // At least one character must follow "geo:". E.g. "geo:47.1,8.5?q=Lake" gives latitude
        // 47.1, longitude 8.5 and qname "Lake".
        if (gpsUri != null && gpsUri.startsWith("geo:") && gpsUri.trim().length() >= 5) {
            gpsUri = gpsUri.substring(4);

            int idx = gpsUri.indexOf("?");
            // Only the first two comma-separated tokens are read. A missing comma or a non-numeric
            // value throws from the indexing or parseDouble, and nothing here catches it.
            String[] tk = gpsUri.split(",");
            String lonStr = idx == -1 ? tk[1] : tk[1].substring(0, tk[1].indexOf('?'));

            double lat = Double.parseDouble(tk[0]);
            double lon = Double.parseDouble(lonStr);
            String qname = null;
            if (idx != -1) {
                String query = gpsUri.substring(idx + 1);
                idx = query.indexOf("q=");
                if (idx != -1) {
                    // Everything after "q=" is kept, including any later parameters, and it is not
                    // URL-decoded.
                    qname = query.substring(idx + 2);
                }
            }

            geoLoc = new Location("geo");
            geoLoc.setLatitude(lat);
            geoLoc.setLongitude(lon);
            if (qname != null && qname.trim().length() > 0) {
                Bundle extras = new Bundle();
                extras.putString("qname", qname);
                geoLoc.setExtras(extras);
            }
        }

        return geoLoc;
    }

    public static final boolean canViewFile(Context context, Uri uri) {
        // API 24 and later always give false.
        if (Build.VERSION.SDK_INT >= 24) {
            return false;
        }
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "file/*");
        ActivityInfo ai = intent.resolveActivityInfo(context.getPackageManager(), 0);
        return ai != null;
    }

    private static String lookupMimeType(String extension) {
        // The platform table is consulted first. The switch covers only extensions it doesn't
        // know, and an extension unknown to both gives null.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mimeType == null) {
            switch (extension) {
                case "zip":
                    mimeType = "application/zip";
                    break;
                case "gpx":
                    mimeType = "application/gpx+xml";
                    break;
                case "kml":
                    mimeType = "application/vnd.google-earth.kml+xml";
                    break;
                case "kmz":
                    mimeType = "application/vnd.google-earth.kmz";
                    break;
                case "xml":
                    mimeType = "application/xml";
                    break;
                case "pdf":
                    mimeType = "application/pdf";
                    break;
                case "txt":
                    mimeType = "text/plain";
                    break;
                default:
                    mimeType = null;
                    break;
            }
        }
        return mimeType;
    }

    public static final void viewFile(Context context, Uri viewTheUri) {
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        intent.setDataAndType(viewTheUri, "file/*");
        // NEW_TASK lets this start from a context that is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            AppLog.logDebug(ex.getLocalizedMessage());
        }
    }

    /**
     * Get the FileFormat from the passed in Uri.
     *
     * @param context a mandatory Context.
     * @param uri     the mandatory Uri to check.
     * @return the FileFormat value or {@code null} if the format could not be determined.
     */
    public static FileFormat formatFromUri(Context context, Uri uri) {
        FileFormat ff = null;
        if (context != null && uri != null) {
            String fileExtension;
            // For content URIs the extension comes from the provider's display name. Other URIs
            // use their path.
            if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
                String result = null;
                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    }
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
                fileExtension = result;
            } else {
                fileExtension = uri.getPath();
            }

            // Only GPX, KML, KMZ and TCX are recognized, case-insensitively. A missing or other
            // extension gives null.
            String ext = FileUtils.getExtension(fileExtension);
            if (ext != null) {
                switch (ext.toLowerCase()) {
                    case "gpx":
                        ff = FileFormat.GPX;
                        break;
                    case "kml":
                        ff = FileFormat.KML;
                        break;
                    case "kmz":
                        ff = FileFormat.KMZ;
                        break;
                    case "tcx":
                        ff = FileFormat.TCX;
                        break;
                }
            }
        }
        return ff;
    }

    /**
     * No items gives "Empty" plus the extension, e.g. "Empty.gpx". One item uses its sanitized
     * name. Several items give the count, stubAppended and a compact timestamp, e.g. "3_tracks_"
     * followed by the timestamp. A blank name falls back to stubGiven plus a timestamp, which is
     * not sanitized.
     */
    public static String buildFileName(FileFormat fileFormat, String stubGiven, String stubAppended, final Item... items) {
        final String fileExt = getExtension(fileFormat);
        String fileName = fileExt;

        if (items == null || items.length == 0) {
            fileName = "Empty" + fileName;
        } else {
            int len = items.length;
            String strForFileName = null;
            if (len == 1) {
                strForFileName = items[0].name;
            } else {
                StringBuilder sb = new StringBuilder(Integer.toString(len)).append("_").append(stubAppended).append("_").append(DateTimes.compactTimestamp());
                strForFileName = sb.toString();
            }

            // generate dynamic file name
            if (strForFileName == null || strForFileName.trim().length() == 0) {
                fileName = new StringBuilder(stubGiven).append("_").append(DateTimes.compactTimestamp()).toString();
            } else {
                fileName = FileUtils.sanitizeFileName(strForFileName);
            }
            // The check is case-sensitive and runs on the final name, so the extension is added
            // only when that exact suffix is missing.
            if (!fileName.endsWith(fileExt)) {
                fileName = new StringBuilder(fileName).append(fileExt).toString();
            }
        }
        return fileName;
    }

    public static String getExtension(FileFormat fileFormat) {
        String fileExt = null;
        // As in formatLabel, TCX and JSON throw IllegalArgumentException, so buildFileName cannot
        // name files in those formats.
        switch (fileFormat) {
            case GPX:
                fileExt = ".gpx";
                break;
            case KML:
                fileExt = ".kml";
                break;
            case KMZ:
                fileExt = ".kmz";
                break;
            case TEXT:
                fileExt = ".txt";
                break;
            default:
                throw new IllegalArgumentException("unknown format!");
        }
        return fileExt;
    }
}
