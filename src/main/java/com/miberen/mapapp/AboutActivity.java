/*
 * Shows the app's About screen. A static initializer loads a resource bundle and, when a
 * build-info path is set, reads a build description and timestamp from that resource. onCreate
 * then fills the title, version, revision, build and edition labels from these sources. Every
 * seventh tap on the icon copies the layer database to external storage, and the close button
 * finishes the activity.
 */
package com.miberen.mapapp;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.miberen.mapapp.util.AppLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Shows the "About"-window for this app
 *
 */
public class AboutActivity extends Activity {

    // path of the build info resource; null, so no build info is read
    static final String buildInfoPath = null;
    /**
     * Set once in the static block. It stays null unless the build-info resource yields at least
     * two lines, in which case the first line is stored here.
     */
    static final String buildInfo;
    /**
     * Holds -1 when no build time was parsed; otherwise it holds the second line of the build info
     * parsed as a long.
     */
    static final long buildTime;

    private static ResourceBundle bundle;

    static {
        // Locals keep these defaults so the final statics are assigned exactly once after the try,
        // even when reading fails.
        long bTime = -1;
        String bInfo = null;
        try {
            bundle = ResourceBundle.getBundle(AboutActivity.class.getName());
            if (buildInfoPath != null) {
                StreamCipher sc = StreamCipher.getInstance();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                sc.encryptStream(AboutActivity.class.getResourceAsStream(buildInfoPath), baos);
                String content = baos.toString("utf-8");
                // For content "beta\n12345", parts is ["beta", "12345"], which gives info "beta"
                // and time 12345; a single line leaves both defaults.
                String[] parts = content.split("\n");
                if (parts != null && parts.length > 1) {
                    bInfo = parts[0];
                    // If this parse throws, bInfo is already set, so buildInfo ends up non-null
                    // while buildTime stays -1.
                    bTime = Long.parseLong(parts[1]);
                }
            }

        } catch (Exception e) {
            // Any failure is only logged, including a missing bundle; in that case bundle stays
            // null and getLocalizedString falls back to the "unknown" string.
            AppLog.logException(e);
        }
        buildInfo = bInfo;
        buildTime = bTime;
    }

    /**
     * Returns the bundle's entry for key. A key missing from a loaded bundle yields the key
     * itself, while a missing bundle yields the app's "unknown" string for every key.
     */
    private String getLocalizedString(String key) {
        String result = key;
        if (bundle != null) {
            try {
                result = bundle.getString(key);
            } catch (MissingResourceException e) {
            }
        } else result = StringFormatter.getAppString(this, R.string.unknown);
        return result;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.about);

        final TextView title = ((TextView) findViewById(R.id.title));
        final TextView version = ((TextView) findViewById(R.id.version));
        final TextView revision = ((TextView) findViewById(R.id.revision));
        final TextView buildTime = ((TextView) findViewById(R.id.build_time));

        ((ImageView) findViewById(R.id.icon)).setOnClickListener(new View.OnClickListener() {
            // The counter lives in this listener instance, so it counts taps only for the life of
            // this activity.
            int clickCount = 0;

            @Override
            public void onClick(View v) {
                clickCount++;
                // True on taps 7, 14, 21 and so on.
                if (clickCount % 7 == 0) {
                    try {
                        File folder = Environment.getExternalStorageDirectory();
                        LayerManager.getInstance(AboutActivity.this).copyDatabaseTo(folder);
                        // Reached only if the copy did not throw.
                        Toast.makeText(AboutActivity.this, "Ouch!", Toast.LENGTH_SHORT).show();

                    } catch (IOException e) {
                        AppLog.logException(e);
                    }
                }

            }
        });

        final ImageButton bt = (ImageButton) findViewById(R.id.bt_close);
        bt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        title.setText(R.string.app_name);
        version.setText(new StringBuilder(getString(R.string.version)).append(" : ").append(AppHelper.getAppVersionName(getApplicationContext())));

        revision.setText(new StringBuilder(getString(R.string.revision)).append(": ").append(getLocalizedString("revision")).toString());
        // Build info read in the static block, when present, replaces the bundle's "build" entry.
        buildTime.setText(buildInfo != null ? buildInfo : "Build   : " + getLocalizedString("build"));

        TextView versionIAB = (TextView) findViewById(R.id.version_iab);
        MapAppBase mapApp = AppHelper.getMapApp(this);
        // The edition label depends on whether tile size 256 reports itself available for this
        // context.
        boolean proVersion = mapApp.getTileSize((Context) this).isAvailableForCode(this, 256);
        versionIAB.setText(proVersion ? "PRO Version" : "Free version");
        versionIAB.setVisibility(View.VISIBLE);
    }
}
