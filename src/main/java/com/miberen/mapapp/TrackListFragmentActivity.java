/*
 * Hosts TrackListFragment as the list fragment of the base activity.
 */
package com.miberen.mapapp;

public class TrackListFragmentActivity extends BaseFragmentActivity2 {

    @Override
    FolderItemListFragment2 createFragment() {
        return new TrackListFragment();
    }
}
