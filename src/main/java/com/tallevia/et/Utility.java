/*
 * Reports whether the device has a connected active network by asking the system connectivity
 * service.
 */
package com.tallevia.et;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Utility {
	public static boolean hasInternet(Activity activity){
		final ConnectivityManager conn = (ConnectivityManager)  activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo network = conn.getActiveNetworkInfo();
		// A null NetworkInfo means no active network; roaming and non-roaming connections both
		// count as available.
		if (network != null && network.isConnected())
			if (network.isRoaming())
				return true;
			else
				return true;
		else
			return false;
	}
}
