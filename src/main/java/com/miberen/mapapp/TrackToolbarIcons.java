/*
 * Chooses toolbar drawables from the tracking service's state flags. Each method tests two masks
 * in turn: it returns the waiting drawable for the first, the active drawable for the second and
 * the plain icon otherwise. A status that matches both masks gets the waiting drawable.
 */
package com.miberen.mapapp;

class TrackToolbarIcons {
	static int getLocateMeIcon(int status) {
		return (BitFlags.hasFlag(status, 12)) ?
				R.drawable.jk_tb_locate_me_waiting_vector : (BitFlags.hasFlag(status, 1536))
				? R.drawable.jk_tb_locate_me_active_vector : R.drawable.jk_tb_locate_me_vector;
	}

	static int getTrackRecordIcon(int status) {
		// The recording icon is chosen from STATE_TRACKING and STATE_TRACKING_ACTIVE, the same two
		// constants that onTrackActionRequested combines to decide whether to stop recording.
		return (BitFlags.hasFlag(status, TrackingService.STATE_TRACKING)) ?
				R.drawable.jk_tb_track_record_waiting_vector : BitFlags.hasFlag(status, TrackingService.STATE_TRACKING_ACTIVE)
				? R.drawable.jk_tb_track_record_active_vector : R.drawable.jk_tb_track_record_vector;
	}

	static int getNavIcon(int status) {
		return (BitFlags.hasFlag(status, 48)) ?
				R.drawable.jk_tb_nav_waiting_vector
				: (BitFlags.hasFlag(status, 384)) ?
				R.drawable.jk_tb_nav_active_vector
				: R.drawable.jk_tb_nav_vector;
	}

	static int getRoutingIcon(int status) {
		return (BitFlags.hasFlag(status, TrackingService.STATE_ROUTING)) ?
				R.drawable.jk_tb_routing_waiting_vector
				: (BitFlags.hasFlag(status, TrackingService.STATE_ROUTING_ACTIVE)) ?
				R.drawable.jk_tb_routing_active_vector
				: R.drawable.jk_tb_routing_vector;
	}

	static int getGotoIcon(int status) {
		return (BitFlags.hasFlag(status, TrackingService.STATE_GOTO)) ?
				R.drawable.jk_tb_goto_waiting_vector
				: (BitFlags.hasFlag(status, TrackingService.STATE_GOTO_ACTIVE)) ?
				R.drawable.jk_tb_goto_active_vector
				: R.drawable.jk_tb_goto_vector;
	}

}
