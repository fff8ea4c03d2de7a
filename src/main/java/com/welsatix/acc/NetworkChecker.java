package com.welsatix.acc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. Its callers hold no context, so the running
 * application is asked of Android's ActivityThread.
 */
final class NetworkChecker {
	static Context getApplication() {
		try {
			// currentApplication is not public API, so it is reached by reflection. A lookup
			// failure is rethrown unchecked.
			return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static boolean isConnected() {
		ConnectivityManager manager = (ConnectivityManager) getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		// No active network counts as not connected.
		return network != null && network.isConnected();
	}
}
