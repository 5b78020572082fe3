/*
 * Static helpers that sit between screens and ITrackingService. Each start action first calls
 * requestLocationPermission with its own request code, then checks GPS, and returns early if
 * either check fails. A failed permission check starts a request whose result the activity turns
 * into a pending retry. onTrackActionRequested either stops recording or, once past the track
 * limit check, calls confirmSaveOrAppend, which settles any stored points before startRecording
 * runs. The GPS dialogs share the tag "dlg.gps" and replace any earlier one. RemoteExceptions are
 * logged rather than thrown, except those raised directly in onTrackActionRequested.
 */
package com.miberen.mapapp;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.RemoteException;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.widget.Toast;

import com.miberen.mapapp.dlg.AlertOptionsDialog;
import com.miberen.mapapp.dlg.GpsDisabledDialog;
import com.miberen.mapapp.task.ProgressTask;
import com.miberen.mapapp.model.WayPoint;
import com.miberen.mapapp.util.AppLog;

class TrackingUiHelper {
	/**
	 * Returns a message listing the operations the service is currently running.
	 *
	 * @param ctx    The component's context.
	 * @param status The operation status retrieved from the service.
	 * @return The message describing which operations are running.
	 */
	static String getBlockingOperationsMessage(Context ctx, int status) {
		final boolean isRecording = BitFlags.hasFlag(status, TrackingService.STATE_TRACKING_ACTIVE);
		final boolean isGotoActive = BitFlags.hasFlag(status, TrackingService.STATE_GOTO_ACTIVE);
		final boolean routingActive = BitFlags.hasFlag(status, TrackingService.STATE_ROUTING_ACTIVE);
		final boolean followActive = BitFlags.hasFlag(status, 1536);
		final boolean isWaitingForProviders = BitFlags.hasFlag(status, 62);

		String msg;
		// Any of the five flags starts a bulleted list under a header. The recording bullet gets a
		// blank line before it, while the others follow a single newline, so goto alone yields the
		// header, one newline and the goto bullet.
		if (isRecording || isGotoActive || routingActive || followActive || isWaitingForProviders) {
			StringBuilder msgSb = new StringBuilder(ctx.getString(R.string.the_following_operations_are_running));
			if (isRecording) {
				msgSb.append("\n\n");
				msgSb.append("• ");
				msgSb.append(ctx.getString(R.string.track_record));
			}
			if (isGotoActive) {
				msgSb.append("\n");
				msgSb.append("• ");
				msgSb.append(ctx.getString(R.string.goto_active));
			}
			if (routingActive) {
				msgSb.append("\n");
				msgSb.append("• ");
				msgSb.append(ctx.getString(R.string.routing_active));
			}
			if (followActive) {
				msgSb.append("\n");
				msgSb.append("• ");
				msgSb.append(ctx.getString(R.string.follow_position));
			}
			if (isWaitingForProviders) {
				msgSb.append("\n");
				msgSb.append("• ");
				msgSb.append(ctx.getString(R.string.waiting_for_location));
			}
			msg = msgSb.toString();
		} else {
			msg = ctx.getString(R.string.err_service_not_idle);
		}
		return msg;
	}

	/**
	 * Stops goto and routing when their masks match the current state; service must be non-null.
	 */
	static void applyServiceState(Context ctx, ITrackingService service) {
		try {
			int status = service.getStateFlags();
			if (BitFlags.hasFlag(status, 144)) {
				service.stopGoto();
			}

			if (BitFlags.hasFlag(status, 288)) {
				service.stopRouting();
			}
		} catch (RemoteException e) {
			AppLog.logException(e);
		}
	}

	static void toggleLocateMe(FragmentActivity ctx, ITrackingService service) {
		// Nothing happens without a service or without permission. A missing permission starts a
		// request with code 18, which TrackRecordActivity turns into gpsPending, so
		// resumePendingActions calls this method again.
		if (service == null) {
			return;
		}

		if (!requestLocationPermission(ctx, 18)) {
			return;
		}

		try {
			int status = service.getStateFlags();
			// When the state matches mask 1548, locate-me is stopped; otherwise it is started, and
			// a result of 3 opens the no-provider dialog.
			if (BitFlags.hasFlag(status, 1548)) {
				service.stopLocateMe();
			} else {
				if (service.startLocateMe() == 3) {
					FragmentManager fm = ctx.getSupportFragmentManager();
					FragmentTransaction tx = fm.beginTransaction();

					// Removing any dialog already shown under "dlg.gps" in the same transaction
					// keeps only one on screen.
					Fragment dlgFragement = fm.findFragmentByTag("dlg.gps");
					if (dlgFragement != null) {
						tx.remove(dlgFragement);
					}
					GpsDisabledDialog dlg = new GpsDisabledDialog();
					Bundle args = new Bundle();
					args.putString("title", ctx.getString(R.string.dlg_wrn_no_loc_provider_title));
					args.putString("msg", ctx.getString(R.string.dlg_wrn_no_loc_provider_msg));
					dlg.setArguments(args);
					dlg.show(tx, "dlg.gps");
				}
			}
		} catch (RemoteException e) {
			AppLog.logException(e);
		}
	}

	static boolean isGpsEnabled(Context ctx) {
		final LocationManager locMgr = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		return locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	static boolean ensureGpsEnabled(FragmentActivity ctx) {
		boolean gpsEnabled = isGpsEnabled(ctx);
		if (!gpsEnabled) {
			showGpsDisabledDialog(ctx);
		}
		return gpsEnabled;
	}

	/**
	 * Below Android 6.0 the permission is granted at install time and this returns true. On newer
	 * versions a missing permission starts a request that uses type as the request code and
	 * returns false at once, so callers stop and rely on the permission callback to retry.
	 */
	private static boolean requestLocationPermission(FragmentActivity ctx, int type) {
		boolean allowed = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			allowed = ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
			if (!allowed) {
				ActivityCompat.requestPermissions(ctx, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, type);
			}
		}
		return allowed;
	}

	/**
	 * Returns true only when the routing call reached the service without a remote error.
	 */
	static boolean startRouting(FragmentActivity ctx, ITrackingService service, long routeId) {
		// Also stays false when the permission is not yet granted or GPS is off.
		boolean allowed = false;
		if (requestLocationPermission(ctx, 21)) {
			if (ensureGpsEnabled(ctx)) {
				try {
					service.startRouting(routeId);
					allowed = true;
				} catch (RemoteException e) {
					AppLog.logException(e);
				}
			}
		}
		return allowed;
	}

	static boolean startGoto(FragmentActivity ctx, ITrackingService service, WayPoint wp) {
		boolean allowed = false;
		if (requestLocationPermission(ctx, 19)) {
			if (ensureGpsEnabled(ctx)) {
				try {
					// wp must have a location; its coordinates, name and id are passed to the
					// service.
					final Location location = wp.getLocation();
					service.startGoto(location.getLatitude(), location.getLongitude(), wp.getName(), wp.getId());
					allowed = true;
				} catch (RemoteException e) {
					AppLog.logException(e);
				}
			}
		}
		return allowed;
	}

	/**
	 * Unlike the dialog in toggleLocateMe, this one gets no title or message arguments.
	 */
	private static void showGpsDisabledDialog(FragmentActivity ctx) {
		FragmentManager fm = ctx.getSupportFragmentManager();
		FragmentTransaction tx = fm.beginTransaction();

		Fragment dlgFragement = fm.findFragmentByTag("dlg.gps");
		if (dlgFragement != null) {
			tx.remove(dlgFragement);
		}
		new GpsDisabledDialog().show(tx, "dlg.gps");
	}

	static void onTrackActionRequested(FragmentActivity ctx, ITrackingService service) throws RemoteException {
		// When either tracking flag matches the state, the same action stops recording instead of
		// starting it.
		if (BitFlags.hasFlag(service.getStateFlags(), TrackingService.STATE_TRACKING_ACTIVE | TrackingService.STATE_TRACKING)) {
			stopRecording(ctx, service);
		} else {
			// The limit dialog appears when isProFeatureUnlocked returns false and three or more
			// tracks exist.
			if (!AppHelper.isProFeatureUnlocked(ctx) && TrackDatabase.getInstance(ctx).countTracks() >= 3L) {
				AppHelper.showTrackLimitDialog(ctx);
			} else {
				confirmSaveOrAppend(ctx, service);
			}
		}
	}

	/**
	 * Deletes the fixed-id track in the background, then shows a toast and starts a new recording,
	 * so the Delete choice still ends in startRecording.
	 */
	private static void deleteTrack(final FragmentActivity ctx, final ITrackingService service, final long trackId) {
		new ProgressTask<Void, Boolean, Boolean>(ctx) {
			@Override
			protected Boolean doInBackground(Void... voids) {
				TrackDatabase.getInstance(activity).deleteTrack(trackId);
				return true;
			}

			@Override
			protected void onPostExecute(Boolean success) {
				super.onPostExecute(success);
				Toast.makeText(activity, R.string.track_deleted, Toast.LENGTH_SHORT).show();
				startRecording(ctx, service);
			}
		}.execute((Void) null);
	}

	private static void confirmSaveOrAppend(final FragmentActivity ctx, final ITrackingService service) {
		final TrackDatabase trackDB = TrackDatabase.getInstance(ctx);
		// With points already stored the user picks a choice. Save opens SaveTrackDialogFragment,
		// Append starts recording without clearing the points, and Delete removes the fixed-id
		// track before recording starts.
		if (trackDB.hasTrackPoints()) {
			AlertDialog.Builder adb = new AlertDialog.Builder(ctx);
			adb.setTitle(R.string.dlg_trackdata_present_title);
			adb.setMessage(R.string.dlg_trackdata_present_msg);
			adb.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SaveTrackDialogFragment f = new SaveTrackDialogFragment();
					FragmentDialogs.showDialog(ctx, f);
				}
			});
			adb.setNeutralButton(R.string.append, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startRecording(ctx, service);
				}
			});
			adb.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					deleteTrack(ctx, service, 64558L);
				}
			});
			adb.create().show();
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				PowerManager pwrMgr = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
				// The power-save warning only informs; recording starts right after it is shown.
				if (pwrMgr.isPowerSaveMode()) {
					AlertOptionsDialog dlg = new AlertOptionsDialog();
					Bundle args = new Bundle();
					args.putString("msg", ctx.getString(R.string.warning_powersave_mode));
					args.putBoolean("bt.neg.visible", false);
					dlg.setArguments(args);
					FragmentDialogs.showDialog(ctx, dlg);
				}
			}
			startRecording(ctx, service);
		}
	}

	private static final void startRecording(FragmentActivity ctx, ITrackingService service) {
		// Request code 20 maps to recordPending in TrackRecordActivity, whose retry goes back
		// through onTrackActionRequested.
		if (!requestLocationPermission(ctx, 20)) {
			return;
		}

		if (!ensureGpsEnabled(ctx)) {
			return;
		}

		try {
			service.startRecording();
		} catch (RemoteException e) {
			AppLog.logException(e);
		}
	}

	private static void stopRecording(FragmentActivity ctx, ITrackingService service) {
		try {
			// With stored points, the save dialog opens and this method does not stop the service;
			// TrackRecordActivity.saveAndDispatch stops it before saving. Without points,
			// recording stops at once and a toast says nothing was recorded.
			if (TrackDatabase.getInstance(ctx).hasTrackPoints()) {
				FragmentDialogs.showDialog(ctx, new SaveTrackDialogFragment());
			} else {
				service.stopRecording();
				Toast.makeText(ctx, R.string.no_track_recorded, Toast.LENGTH_SHORT).show();
			}
		} catch (RemoteException e) {
			AppLog.logException(e);
		}
	}
}
