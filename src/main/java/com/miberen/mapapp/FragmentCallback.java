package com.miberen.mapapp;

import androidx.fragment.app.Fragment;

/**
 * Callback interface for Fragments
 */
public interface FragmentCallback {

	/**
	 * Method to show a fragment
	 *
	 * @param fragment The Fragment to show
	 */
	void showFragment(Fragment fragment);
}
