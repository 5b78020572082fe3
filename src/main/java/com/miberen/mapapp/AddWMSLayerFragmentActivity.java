/*
 * Hosts the WMS layer fragment, opening only when the app's tile size resolves and finishing
 * otherwise. Orientation stays locked while the screen is open. Link clicks in an HtmlDialog set
 * the fragment's URL and close the dialog. onDestroy deletes the fragment's tile cache directory
 * and unlocks orientation.
 */
package com.miberen.mapapp;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.MenuItem;

import com.miberen.mapapp.dlg.HtmlDialog;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.FileUtils;
import com.miberen.mapapp.util.ScreenUtil;

import java.io.File;
import java.io.IOException;

/**
 * Activity hosting the AddWMSLayerFragment.
 */
public class AddWMSLayerFragmentActivity extends AppCompatActivity implements HtmlDialog.LinkListener {

    private AddWMSLayerFragment layerFragment;
    /**
     * Set only when orientation was locked, so onDestroy unlocks only in that case.
     */
    private boolean fragmentReady;

    @Override
    public void onLinkClicked(String url) {
        layerFragment.setUrl(url);
        FragmentDialogs.dismissDialog(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ns_add_wms_layer_activity);

        MapAppBase app = AppHelper.getMapApp(this);
        // When the tile size fails to resolve, the fragment is never looked up, so onDestroy skips
        // the cache cleanup.
        if (app.getTileSize(this).resolveOrShowError(this, 8)){
            ScreenUtil.setOrientationLocked(this, true);
            fragmentReady = true;
            layerFragment = (AddWMSLayerFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_add_wms_layer);
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Cleanup runs before super.onDestroy; failures are only logged.
        try {
            if (layerFragment != null) {
                File cacheDir = layerFragment.getTileCacheDir();
                if (cacheDir != null){
                    FileUtils.deleteRecursive(cacheDir);
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }

        if (fragmentReady){
            ScreenUtil.setOrientationLocked(this, false);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        // Only Home is handled; other items return false without reaching super.
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                result = true;
                break;
        }

        return result;
    }
}
