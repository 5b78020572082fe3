package com.miberen.mapapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import androidx.fragment.app.Fragment;

import com.miberen.mapapp.dlg.AlertOptionsDialog;

/**
 * Ranks the active network and tells the listener when the rank changes or the connection is lost.
 * The constructor registers the receiver, and unregister() undoes it.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

	private final Context appContext;
	private NetworkInfo activeNetwork;
	private int networkRank;
	private final ConnectivityManager connectivityManager;
	private final NetworkChangeListener listener;

	/**
	 * Constructor.
	 */
	public ConnectivityReceiver(final Context ctx, final NetworkChangeListener listener) {
		this.appContext = ctx.getApplicationContext();
		this.listener = listener;
		this.connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

		this.activeNetwork = this.connectivityManager.getActiveNetworkInfo();
		networkRank = classifyNetwork(this.activeNetwork);

		ctx.getApplicationContext().registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/**
	 * Rank 0 means no connection, roaming, or an unlisted type. Mobile ranks 4, Wi-Fi and WiMAX
	 * rank 8, and Ethernet ranks 10.
	 */
	private int classifyNetwork(final NetworkInfo ni) {
		int rank = 0;
		if (ni != null && ni.isConnected() && !ni.isRoaming()) {
			switch (ni.getType()) {
			case ConnectivityManager.TYPE_ETHERNET:
				rank = 10;
				break;
			case ConnectivityManager.TYPE_MOBILE:
				rank = 4;
				break;
			case ConnectivityManager.TYPE_WIFI:
				rank = 8;
				break;
			case ConnectivityManager.TYPE_WIMAX:
				rank = 8;
				break;
			}
		}
		return rank;
	}

	/**
	 * Checks the current connection state and returns if the current connection state is ok for downloading.
	 */
	static boolean checkConnectionForDownload(final Context ctx, final Fragment dlgTarget, final long layerId, final int reqCode) {
		boolean res = false;

		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netinfo = cm.getActiveNetworkInfo();

		boolean hasConnection = netinfo != null && netinfo.isConnected();
		if (!hasConnection) {
			String txt = ctx.getString(R.string.dlg_no_data_connection_msg);
			FragmentDialogs.showDialog(dlgTarget, FragmentDialogs.createMessageDialog(txt));
		} else {
			boolean isOnWifi = hasConnection && netinfo.getType() == ConnectivityManager.TYPE_WIFI;
			if (!isOnWifi) {
				boolean isInRoaming = netinfo.isRoaming();
				if (isInRoaming) {
					AlertOptionsDialog dlg = new AlertOptionsDialog();
					Bundle args = new Bundle();
					args.putString("msg", ctx.getString(R.string.dlg_bulkdownload_data_roaming_msg));
					args.putString("bt.pos.txt", ctx.getString(R.string.continue_anyway));
					Intent returnData = new Intent();
					returnData.putExtra("_id", layerId);
					args.putParcelable("returnData", returnData);
					dlg.setArguments(args);
					dlg.setTargetFragment(dlgTarget, reqCode);
					FragmentDialogs.showDialog(dlgTarget, dlg);
				} else {
					AlertOptionsDialog dlg = new AlertOptionsDialog();
					Bundle args = new Bundle();
					args.putString("msg", ctx.getString(R.string.dlg_bulkdownload_no_wifi_msg));
					args.putString("bt.pos.txt", ctx.getString(R.string.continue_anyway));
					Intent returnData = new Intent();
					returnData.putExtra("_id", layerId);
					args.putParcelable("returnData", returnData);
					dlg.setArguments(args);
					dlg.setTargetFragment(dlgTarget, reqCode);
					FragmentDialogs.showDialog(dlgTarget, dlg);
				}
			} else {
				res = true;
			}
		}
		return res;
	}

	/**
	 * Unregister this receiver from the app context.
	 */
	void unregister() {
		appContext.unregisterReceiver(this);
	}

	/**
	 * The active network's type (for example WIFI), or that none is available.
	 */
	public String getStatusText(Context ctx) {
		return isConnected() ? activeNetwork.getTypeName() : ctx.getString(R.string.network_not_available_long);
	}

	/**
	 * For checking if this receiver sees a connection or not.
	 */
	boolean isConnected() {
		return this.activeNetwork != null && this.activeNetwork.isConnected();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
		int rank = classifyNetwork(ni);

		// Lost connectivity takes precedence over any rank comparison.
		boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

		if (noConnectivity) {
			listener.onConnectionLost();
		} else {
			// A lower rank calls onConnectionWorsened and a higher rank calls onConnectionImproved.
			// Equal ranks call neither.
			if (rank < networkRank) {
				listener.onConnectionWorsened(ni);
			}
			if (rank > networkRank) {
				listener.onConnectionImproved(ni);
			}
		}

		// State is stored after notifying, also on loss, so the next broadcast is compared with
		// this one.
		activeNetwork = ni;
		networkRank = rank;
	}

	/**
	 * For receiving network change info.
	 */
	public interface NetworkChangeListener {
		/**
		 * This is called if the new network is ranked lower than the previous one.
		 * 
		 * @param activeNetwork new network
		 */
		void onConnectionWorsened(NetworkInfo activeNetwork);

		/**
		 * This is called if the network connectivity got lost.
		 */
		void onConnectionLost();

		/**
		 * This is called if the new network is ranked higher than the previous one.
		 * 
		 * @param activeNetwork new network
		 */
		void onConnectionImproved(NetworkInfo activeNetwork);
	}
}
