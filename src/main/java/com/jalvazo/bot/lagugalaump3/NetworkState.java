package com.jalvazo.bot.lagugalaump3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Whether cached files and the network can be used. init() must be called first (by the
 * screens and the cache service).
 */
final class NetworkState {

	private static Context context;

	static void init(Context context) {

		NetworkState.context = context.getApplicationContext();
	}

	/**
	 * @return true when the external storage that holds the cached files is mounted
	 */
	static boolean isStorageAvailable() {

		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * @return true when a network is connected, so downloads may start
	 */
	static boolean isConnected() {

		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
			.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
