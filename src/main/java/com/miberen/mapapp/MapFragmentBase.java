package com.miberen.mapapp;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

/**
 * Base class of the fragments shown on the map activity.
 */
abstract class MapFragmentBase<T> extends Fragment {

    /**
     * Removes the layer toggle fragment after a short delay, if it is visible.
     */
    void hideLayerToggle() {
        // Only the main map has a layer toggle.
        if (mapActivity == null) {
            return;
        }
        // Needs mapActivity to be set. After the 300 ms delay the fragment may be detached, so the
        // activity is checked again inside run().
        mapActivity.getMainLayout().postDelayed(new Runnable() {
            @Override
            public void run() {
                FragmentActivity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    FragmentManager manager = activity.getSupportFragmentManager();
                    Fragment f = manager.findFragmentByTag("layerToggle");
                    if (f != null && f.isAdded() && f.isVisible()) {
                        manager.beginTransaction().remove(f).commit();
                    }
                }
            }
        }, 300);
    }

    int mapViewId;
    /**
     * Two slots, matching the group and position that findChildPosition writes.
     */
    int[] positionBuffer = new int[2];
    TileMapActivity mapActivity;
    T adapter;

    /**
     * Renew the listadapter dataset with current values.
     */
    abstract void populateAdapter();

    /**
     * Hook for subclasses, does nothing by default.
     */
    void onDataChanged() {
    }

    /**
     * Reads the map view id from the arguments passed to this fragment.
     *
     * @param savedInstanceState The saved instance state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Without the argument this is 0; without any arguments the field keeps its default of
            // 0.
            mapViewId = args.getInt("mapview_id", 0);
        }
    }
}
