/*
 * Shows a status screen with a retry button and a buy button, using the drawer handle from the app
 * as the checker that a retry re-runs. A retry click disables the button and calls onLayerAttached
 * with an empty MapLayer. Once a status is shown with disableRetry false, the button becomes Close
 * and later clicks finish the activity. onCreate shows a no-network message when there is no
 * connected active network and registers a connectivity receiver. onDestroy unregisters that
 * receiver and calls onLayerChanged on the checker.
 */
package com.miberen.mapapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.miberen.mapapp.util.AppLog;

public class LCFActivity extends Activity {

    private class ConnectivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getBooleanExtra(
                    ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        }
    }

    /**
     * Once set to true it is never cleared, so every later click on the button finishes the
     * activity.
     */
    private boolean closeMode;

    private Button retryButton;

    private TextView statusView;

    private LayerEventHandler licenseChecker;

    private ConnectivityReceiver connectivityReceiver;

    /**
     * Resolves the string resource and delegates to showStatus.
     */
    private void showStatusId(int id, boolean disableRetry) {
        showStatus(getString(id), disableRetry);
    }

    /**
     * Passing false switches the button to Close mode; passing true keeps retry behaviour. In both
     * cases the button is re-enabled, which undoes the disable set by a retry click.
     */
    private void showStatus(String text, boolean disableRetry) {
        statusView.setVisibility(View.VISIBLE);
        if (!disableRetry) {
            retryButton.setText(R.string.close);
            closeMode = true;
        }
        statusView.setText(text);
        retryButton.setEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lc_failed);
        statusView = (TextView) findViewById(R.id.tv_status);

        TextView tvHelp = (TextView) findViewById(R.id.tv_lic_check_failed_help);
        tvHelp.setMovementMethod(ScrollingMovementMethod.getInstance());

        licenseChecker = AppHelper.getMapApp(this).getDrawerHandle(this);

        retryButton = (Button) findViewById(R.id.bt_retry);
        retryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!closeMode) {
                    // Stays disabled until a status is shown, which blocks repeated retries in the
                    // meantime.
                    retryButton.setEnabled(false);
                    licenseChecker.onLayerAttached(new MapLayer() {
                    });
                }
                else {
                    finish();
                }
            }
        });

        Button buyBtn = (Button) findViewById(R.id.bt_buy);
        buyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Any failure while resolving or opening the URI, such as no app handling
                    // ACTION_VIEW, is logged and shown as a toast instead of escaping the click
                    // handler.
                    Uri uri = AppHelper.getMapApp(LCFActivity.this).getContentUri();
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }catch (Exception e) {
                    AppLog.logException(e);
                    Toast.makeText(LCFActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network. Passing true keeps
        // the retry button usable.
        if (ni == null || !ni.isConnected()) {
            showStatusId(R.string.no_network_connection, true);
        }
        connectivityReceiver = new ConnectivityReceiver();
        registerReceiver(connectivityReceiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onDestroy() {
        // Both fields are assigned only in onCreate, so they are checked before use.
        if (licenseChecker != null) {
            licenseChecker.onLayerChanged();
        }
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
        }
        super.onDestroy();
    }
}
