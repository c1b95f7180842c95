/*
 * Answers whether the device currently has a connected active network.
 */
package dk.solrato.nm.commoncode.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityHelper
{
	/**
	 * True when the active network is connected.
	 */
	public static boolean hasNetworkConnection(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service or no active network yields false instead of a null
		// dereference.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
