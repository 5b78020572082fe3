package com.miberen.mapapp;

import android.content.Context;
import android.content.res.AssetManager;

import com.miberen.mapapp.util.AppLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads the license from the assets.
 */
class LicenseLoader {

    /**
     * Reads the license html file from assets.
     *
     * @param ctx
     *         The context to use to access assets.
     * @return The html file read with some styling applied, or an error text if it could not be read.
     */
    static final String loadLicense(Context ctx) {
        // readAssetText returns null on any read failure, so the user sees this fixed error text
        // instead of an empty page.
        String s = readAssetText(ctx.getAssets(), "license.html");
        return (s != null) ? s : "!failure reading license!";
    }

    /**
     * Reads a text asset and injects a small style sheet after the title in the html head.
     */
    private static String readAssetText(AssetManager mgr, String path) {
        // Stays null if opening the asset throws, which is why the finally block checks it before
        // closing.
        BufferedReader reader = null;
        String s = null;
        try {
            StringBuilder sb = new StringBuilder();
            InputStream inputStream = mgr.open(path);
            reader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));

            // Style is injected only while still inside the head. The flag clears before the
            // check, so a line holding both "</title>" and "</head>" gets no style.
            boolean applyStyle = true;
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (line.contains("</head>")) {
                    applyStyle = false;
                }
                // readLine drops line terminators and none are added back, so the lines are joined
                // end to end.
                sb.append(line);

                // inject some styling into the head
                if (applyStyle && line.contains("</title>"))
                    sb.append("<style type=\"text/css\">body {font-family: sans-serif;font-size: small;}</style>\n");

            }
            s = sb.toString();
        } catch (IOException e) {
            AppLog.logException(e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    AppLog.logException(e);
                }
            }
        }
        return s;
    }
}
