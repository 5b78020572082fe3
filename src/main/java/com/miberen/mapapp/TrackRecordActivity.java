/*
 * Activity that drives an ITrackingService. It stops recording before it saves or discards, runs
 * database work in ProgressTasks, and routes dialog results by their action code. A location
 * permission grant in onRequestPermissionsResult only sets a pending flag. resumePendingActions
 * later clears each flag and, for locate-me and record, repeats the action that needed the
 * permission. stopGoto, stopRouting, showDiscardDialog and saveAndDispatch skip the service call
 * when service is null and log any RemoteException.
 */
package com.miberen.mapapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import androidx.core.app.ActivityCompat;
import androidx.appcompat.app.AppCompatActivity;
import android.widget.Toast;

import com.miberen.mapapp.dlg.AlertOptionsDialog;
import com.miberen.mapapp.model.Poi;
import com.miberen.mapapp.task.ProgressTask;
import com.miberen.mapapp.model.WayPoint;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.ScreenUtil;

public class TrackRecordActivity 
		extends AppCompatActivity 
		implements ActivityCompat.OnRequestPermissionsResultCallback, AlertOptionsDialog.OnAlertResultListener {

	ITrackingService service;
	/**
	 * Each flag is set only when a permission request with the matching code is granted, and is
	 * cleared by resumePendingActions.
	 */
	private boolean gpsPending, navPending, recordPending, gotoPending;

	/**
	 * Deletes the track with the fixed id 64558, the same id that TrackingUiHelper deletes from
	 * confirmSaveOrAppend, then confirms with a toast.
	 */
	private void deleteTrack() {
		new ProgressTask<Void, Boolean, Boolean>(this) {
			@Override
			protected Boolean doInBackground(Void... voids) {
				TrackDatabase.getInstance(TrackRecordActivity.this).deleteTrack(64558L);
				return true;
			}

			@Override
			protected void onPostExecute(Boolean success) {
				super.onPostExecute(success);
				Toast.makeText(TrackRecordActivity.this, R.string.track_deleted, Toast.LENGTH_SHORT).show();
			}
		}.execute((Void) null);
	}

	private void saveTrack(final String curName, final String curActivity, final String curDesc) {
		// Orientation is locked in onPreExecute and unlocked in onPostExecute, so it stays fixed
		// while the recording is saved.
		new ProgressTask<Void, Void, Long>(this, R.string.pgr_saving, false, true) {
			@Override
			protected Long doInBackground(Void... voids) {
				return TrackDatabase.getInstance(TrackRecordActivity.this).saveRecording(new Poi(curName, curActivity, curDesc));
			}

			@Override
			protected void onPostExecute(Long trackId) {
				super.onPostExecute(trackId);
				ScreenUtil.setOrientationLocked(TrackRecordActivity.this, false);

				// A returned id of -1 shows nothing. Otherwise the "pkey_wf_track_save" preference
				// picks the follow-up and defaults to showing the track on the map; any unknown
				// value only shows a toast.
				if (trackId != -1) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TrackRecordActivity.this);
					String pkeyAction = prefs.getString("pkey_wf_track_save", "pref_wf_show_on_map");
					if ("pref_wf_show_on_map".equals(pkeyAction)) {
						TrackDatabase.showTracksOnMap(TrackRecordActivity.this, new long[]{trackId}, false);
					} else if ("pref_wf_show_details".equals(pkeyAction)) {
						Intent intent = new Intent(TrackRecordActivity.this, NSTrackDetailsFragmentActivity.class);
						intent.putExtra("trackId", trackId);
						startActivity(intent);
					} else {
						Toast.makeText(TrackRecordActivity.this, R.string.track_saved, Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				ScreenUtil.setOrientationLocked(TrackRecordActivity.this, true);
			}
		}.execute((Void) null);
	}

	/**
	 * Recording stops before the dialog opens, so it stays stopped even if the user does not
	 * confirm the discard.
	 */
	void showDiscardDialog() {
		try {
			if (service != null) {
				service.stopRecording();
			}
		} catch (RemoteException e) {
			AppLog.logException(e);
		}
		AlertOptionsDialog dlg = new AlertOptionsDialog();
		Bundle args = new Bundle();
		args.putString("title", getString(R.string.discard));
		args.putString("msg", getString(R.string.dlg_discard_recorded_track_msg));
		args.putString("bt.pos.txt", getString(R.string.discard));
		// Matched in onPositiveClick, where confirming runs deleteTrack.
		args.putInt("action", 35884);
		dlg.setArguments(args);
		FragmentDialogs.showDialog(this, dlg);
	}

	void stopGoto() {
		try {
			if (service != null) {
				service.stopGoto();
			}
		} catch (RemoteException e) {
			AppLog.logException(e);
		}
	}

	void stopRouting() {
		try {
			if (service != null) {
				service.stopRouting();
			}
		} catch (RemoteException e) {
			AppLog.logException(e);
		}
	}

	/**
	 * Consumes the flags set by onRequestPermissionsResult. The locate-me and record actions are
	 * retried now that the permission is granted, while navPending and gotoPending are only reset.
	 */
	void resumePendingActions() {
		if (navPending) {
			navPending = false;
		}
		if (gpsPending) {
			TrackingUiHelper.toggleLocateMe(this, service);
			gpsPending = false;
		}
		if (gotoPending) {
			gotoPending = false;
		}
		if (recordPending) {
			recordPending = false;
			try {
				TrackingUiHelper.onTrackActionRequested(this, service);
			} catch (RemoteException e) {
				AppLog.logException(e);
			}
		}
	}

	@Override
	public void onDismissed(int action) {

	}

	@Override
	public void onPositiveClick(int action, Intent parcel) {
		switch (action) {
			case 35884:
				deleteTrack();
				break;
		}
	}

	void startRouting(long routeId) {
		if (TrackingUiHelper.startRouting(this, service, routeId)) {
		}
	}

	void startGoto(WayPoint wp) {
		TrackingUiHelper.startGoto(this, service, wp);
	}

	/**
	 * Nothing is saved when service is null; otherwise recording stops before the save task
	 * starts.
	 */
	void saveAndDispatch(String name, String activity, String desc) {
		try {
			if (service != null) {
				service.stopRecording();
				saveTrack(name, activity, desc);
			}
		} catch (RemoteException e) {
			AppLog.logException(e);
		}
	}

	@Override
	public void onNeutralClick(int action) {

	}

	@Override
	public void onNegativeClick(int action, Intent parcel) {

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// ActivityResultHelper sees the result first. A pending flag is set only when it returns
		// false and the first permission was granted. Codes 18 and 20 match the ones
		// toggleLocateMe and startRecording pass in TrackingUiHelper.
		if (!ActivityResultHelper.handlePermissionResult(this, requestCode, grantResults)) {
			if (grantResults != null && grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				switch (requestCode) {
					case 18:
						gpsPending = true;
						break;
					case 19:
						navPending = true;
						break;
					case 20:
						recordPending = true;
						break;
					case 21:
						gotoPending = true;
						break;
				}
			}
		}
	}
}
