/*
 * Asks before quitting while the tracking service still has background work running. buildOptions
 * reads the service state flags once and turns them into a list of active operations, which
 * OptionAdapter shows as icon and label rows. When track recording is active the dialog offers
 * only OK, with a stop hint. Otherwise it offers Cancel and stop-and-quit, which calls quitApp on
 * the host activity. isBlockingState lets callers decide from the same flags whether the dialog is
 * needed at all.
 */
package com.miberen.mapapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.appcompat.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miberen.mapapp.util.ActivityUtils;
import com.miberen.mapapp.util.AppLog;

import java.util.ArrayList;

/**
 * Informates the user about silent functionality running in the background and asks for permission to stop it and exit the app.
 */
public class ExitNotIdleDialog extends DialogFragment {

	/**
	 * Set by buildOptions and read by onCreateDialog right after the list is built, so
	 * buildOptions must run before the button choice.
	 */
	private boolean trackRecording;

	/**
	 * Recording takes precedence: when it is active, only that entry is listed and no other flag
	 * is examined. Any exception, such as a host that is not a TileMapActivity, is logged and the
	 * entries gathered so far are returned.
	 */
	private ArrayList<Integer> buildOptions() {
		final ArrayList<Integer> opts = new ArrayList<>();
		try {
			final TileMapActivity mapActivity = (TileMapActivity) getActivity();
			int state = mapActivity.service.getStateFlags();
			if (BitFlags.hasFlag(state, TrackingService.STATE_TRACKING_ACTIVE)) {
				opts.add(TrackingService.STATE_TRACKING_ACTIVE);
				trackRecording = true;
			} else {
				if (BitFlags.hasFlag(state, TrackingService.STATE_GOTO_ACTIVE))
					opts.add(TrackingService.STATE_GOTO_ACTIVE);
				if (BitFlags.hasFlag(state, TrackingService.STATE_ROUTING_ACTIVE))
					opts.add(TrackingService.STATE_ROUTING_ACTIVE);
				// One mask check adds one entry, 512, however many flags the mask covers.
				if (BitFlags.hasFlag(state, 1536))
					opts.add(512);
				if (BitFlags.hasFlag(state, 62))
					opts.add(16);
			}
		} catch (Exception e) {
			AppLog.logException(e);
		}
		return opts;
	}

	/**
	 * Helper method to check if this dialog should be shown.
	 *
	 * @param statusFlags Status flags to check
	 *
	 * @return If the activity is in a state that needs a dialog with the user
	 */
	static boolean isBlockingState(int statusFlags) {
		// Recording alone is enough to block; otherwise the combined mask decides.
		if (BitFlags.hasFlag(statusFlags, TrackingService.STATE_TRACKING_ACTIVE)) return true;
		return BitFlags.hasFlag(statusFlags, 1920);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		final LayoutInflater inflater = getActivity().getLayoutInflater();
		View layout = inflater.inflate(R.layout.list_exitnotidle, null);

		builder.setView(layout);

		final ListView listView = (ListView) layout.findViewById(R.id.listview);
		listView.setAdapter(new OptionAdapter(getContext(), inflater, buildOptions()));
		// While recording, the user cannot stop from here: only OK is offered and the tv_stop view
		// is made visible.
		if (trackRecording) {
			builder.setPositiveButton(android.R.string.ok, null);
			layout.findViewById(R.id.tv_stop).setVisibility(View.VISIBLE);
		} else {
			builder.setNegativeButton(getString(android.R.string.cancel), null);
			builder.setPositiveButton(getString(R.string.stop_and_quit), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// getActivity is checked again at click time because the fragment may be
					// detached by then; quitApp runs only on a live TileMapActivity.
					Activity activity = getActivity();
					if (activity != null && !activity.isFinishing() && !ActivityUtils.isActivityDestroyed(activity)) {
						if (activity instanceof TileMapActivity) {
							((TileMapActivity) activity).quitApp();
						}
					}
				}
			});
		}

		return builder.create();
	}

	private static class OptionAdapter extends ArrayAdapter<Integer> {

		private final LayoutInflater inflater;

		public OptionAdapter(Context ctx, LayoutInflater inflater, ArrayList<Integer> options) {
			// -1 stands in for a row layout because getView inflates its own row.
			super(ctx, -1, options);
			this.inflater = inflater;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call; convertView is not reused.
			View v = inflater.inflate(R.layout.listitem_exitnotidle, parent, false);
			ImageView ivOp = (ImageView) v.findViewById(R.id.iv_op);
			TextView tvOP = (TextView) v.findViewById(R.id.tv_op);
			int status = getItem(position);
			// Values without a case keep the layout's default icon and text.
			switch (status) {
				case TrackingService.STATE_TRACKING_ACTIVE:
					ivOp.setImageResource(R.drawable.jk_tb_track_record_active_vector);
					tvOP.setText(R.string.track_record);
					break;
				case TrackingService.STATE_GOTO_ACTIVE:
					ivOp.setImageResource(R.drawable.jk_tb_goto_active_vector);
					tvOP.setText(R.string.goto_active);
					break;
				case TrackingService.STATE_ROUTING_ACTIVE:
					ivOp.setImageResource(R.drawable.jk_tb_routing_active_vector);
					tvOP.setText(R.string.routing_active);
					break;
				case 512:
					ivOp.setImageResource(R.drawable.jk_tb_locate_me_active_vector);
					tvOP.setText(R.string.follow_position);
					break;
			}
			return v;
		}
	}
}
