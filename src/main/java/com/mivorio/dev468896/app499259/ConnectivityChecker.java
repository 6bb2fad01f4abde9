/*
 * Static helpers that ask the application's connectivity service for the active network on every
 * call, with no caching.
 */
package com.mivorio.dev468896.app499259;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

//
// The network state, from the system's connectivity service.
//
public final class ConnectivityChecker
{
	private ConnectivityChecker()
	{
	}

	private static NetworkInfo activeNetwork()
	{
		ConnectivityManager manager = (ConnectivityManager) StorageHelper.getApplication().getSystemService( Context.CONNECTIVITY_SERVICE );
		// Null when no network is active; both checks then answer false.
		return manager.getActiveNetworkInfo();
	}

	public static boolean isConnected()
	{
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected();
	}

	//
	// Queued downloads start on their own only on Wi-Fi.
	//
	public static boolean isWifi()
	{
		NetworkInfo info = activeNetwork();
		// A connected mobile network gives false here while isConnected gives true.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
