package com.miberen.mapapp;

/**
 * Shows the list of p2p routes
 */
public class NSP2PRouteListFragmentActivity extends BaseFragmentActivity2 {

	@Override
	FolderItemListFragment2 createFragment() {
		// Returns a new RouteListFragment without arguments on every call.
		return new RouteListFragment();
	}
}
