/*
 * Hosts the online tile layer fragment and forwards Save to its saveLayer, finishing on success
 * and showing an error toast otherwise. On creation it first checks the tile size through
 * resolveOrShowError with request code 1; if that passes, it locks the orientation and remembers
 * this so onDestroy unlocks it, otherwise the activity finishes at once. showPreviewControls and
 * resetPreview let the fragment switch the save state and preview view.
 */
package com.miberen.mapapp;

import android.os.Bundle;
import android.widget.Toast;

import com.miberen.mapapp.util.ScreenUtil;

public class NSAddTiledOnlineLayerFragmentActivity extends BaseSaveActivity {

    private NSAddTiledOnlineLayerFragment layerFragment;
    private boolean permissionsGranted;

    @Override
    protected void save() {
        if (layerFragment.saveLayer()) {
            finish();
        } else {
            Toast.makeText(this, R.string.error_occurred, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ns_add_tiled_layer_activity);
        // When this returns false, layerFragment stays null and the activity finishes.
        if (AppHelper.getMapApp(this).getTileSize(this).resolveOrShowError(this, 1)) {
            ScreenUtil.setOrientationLocked(this, true);
            permissionsGranted = true;
            layerFragment = (NSAddTiledOnlineLayerFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_add_tile_layer);
        } else {
            finish();
        }
    }

    /**
     * A tested layer can be saved (the preview shows it).
     */
    void showPreviewControls() {
        markDirty();
    }

    /**
     * Hides the preview; the next click on the test button tests again.
     */
    void resetPreview() {
        findViewById(R.id.ll_mapview).setVisibility(android.view.View.GONE);
        findViewById(R.id.bt_test).setSelected(false);
    }

    @Override
    protected void onDestroy() {
        // Unlocks only if onCreate locked the orientation.
        if (permissionsGranted) {
            ScreenUtil.setOrientationLocked(this, false);
        }
        super.onDestroy();
    }
}
