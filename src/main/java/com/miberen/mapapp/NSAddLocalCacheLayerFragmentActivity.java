/*
 * Hosts the local cache fragment and forwards to it: Save calls saveCache, and a successful folder
 * pick with request code 1 calls scanFolder. The fragment is found by its layout id after the
 * layout is set.
 */
package com.miberen.mapapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Activity where the user can add a local tile cache folder as a map layer.
 */
public class NSAddLocalCacheLayerFragmentActivity extends BaseSaveActivity {

    private NSAddLocalCacheLayerFragment fragment;

    @Override
    protected void save() {
        fragment.saveCache();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks are ignored; request code 1 is the one the fragment's browse button
        // uses.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    // cache folder
                    Uri folderUri = data.getData();
                    fragment.scanFolder(folderUri);
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ns_add_local_cache_layer_activity);
        // The lookup only finds the fragment once setContentView has inflated the layout.
        fragment = (NSAddLocalCacheLayerFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_add_local_cache_layer);
    }
}
