/*
 * Reads tracks from a ZIP archive opened through the content resolver. It walks the entries, skips
 * directories, and hands the first entry whose name ends in "kml" to parseStream, which uses a
 * KmlParser.KmlContentHandler. A null Uri is rejected with an IOException.
 */
package com.miberen.mapapp.xml;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class KmzTrackImporter extends XmlTrackParser {

    @Override
    DefaultHandler createHandler(GpxDataListener callback, ElementListener elementListener) {
        return new KmlParser.KmlContentHandler(callback, elementListener);
    }

    @Override
    public void parseUri(Context ctx, GpxDataListener callback, Uri uri, ElementListener elementListener) throws IOException, SAXException {
        if (uri == null) {
            throw new IOException("File does not exist");
        }

        ZipInputStream zipIn = new ZipInputStream(ctx.getContentResolver().openInputStream(uri));
        ZipEntry entry;
        while ((entry = zipIn.getNextEntry()) != null) {
            if (entry.isDirectory())
                continue;

            // The loop stops after the first matching entry, and an archive with none produces no
            // callbacks.
            if (entry.getName().endsWith("kml")) {
                parseStream(callback, zipIn, elementListener);
                break;
            }
        }
    }
}
