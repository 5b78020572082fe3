/*
 * Sends the user to this app's store listing and closes at once, without showing any UI. rateApp
 * builds a link from the store prefix chosen by ProviderDefaults.defaultProvider plus the package
 * name, and starts a view intent only if some activity can handle it.
 */
package com.miberen.mapapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.miberen.mapapp.util.AppLog;

/**
 * An activity, that just forwards the user to the app store page, to rate this app.
 */
public class RatingForwardActivity extends Activity {

    static void rateApp(Context ctx) {
        try {
            StringBuilder sb = new StringBuilder();
            // AMAZON gets a web link; every other provider gets a market-scheme URI.
            switch (ProviderDefaults.defaultProvider) {
                case AMAZON:
                    sb.append("http://www.amazon.com/gp/mas/dl/android?p=");
                    break;
                default:
                    sb.append("market://details?id=");
            }

            sb.append(ctx.getApplicationContext().getPackageName());

            Uri uri = Uri.parse(sb.toString());
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            // When nothing can handle the URI, no activity is started and no message is shown.
            if (i.resolveActivity(ctx.getPackageManager()) != null) {
                ctx.startActivity(i);
            }
        } catch (Exception e) {
            // Any other failure is logged, and its message is shown as a short toast.
            AppLog.logException(e);
            Toast toast = Toast.makeText(ctx, e.getLocalizedMessage(), Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Opens the store link, then finishes straight away.
        rateApp(this);
        finish();
    }
}
