/*
 * Binds to TrackingService with BIND_AUTO_CREATE as soon as it is constructed. The
 * ServiceConnection callbacks keep the binder interface and a bound flag current, and an optional
 * listener is told about each connection.
 */
package com.miberen.mapapp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.miberen.mapapp.util.AppLog;

public class TrackingServiceConnection {

	private final Context context;
	private final ServiceBoundListener listener;

	TrackingServiceConnection(Context ctx) {
		this(ctx, null);
	}

	TrackingServiceConnection(Context ctx, ServiceBoundListener listener) {
		context = ctx;
		this.listener = listener;
		Intent intent = new Intent(ctx, TrackingService.class);
		// Binding is asynchronous, so getService returns null until onServiceConnected has run.
		ctx.bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}

	private ITrackingService service;
	private ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// After a disconnect, getService returns null again.
			service = null;
			bound = false;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = ITrackingService.TrackingServiceStub.asInterface(binder);
			bound = true;
			if (listener != null) {
				listener.onServiceBound(service);
			}
		}
	};
	private boolean bound;

	void unbind() {
		if (bound && connection != null) {
			try {
				context.unbindService(connection);
			} catch (Exception e) {
				AppLog.logException(e);
			} finally {
				// Reset in finally so that a failed unbindService still leaves the connection
				// marked unbound.
				bound = false;
			}
		}
	}

	ITrackingService getService() {
		return service;
	}

	public interface ServiceBoundListener {
		void onServiceBound(ITrackingService service);
	}
}
