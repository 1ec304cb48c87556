package com.E.L.I.lab.dev3939.andapps011;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkChecker
{
	/**
	 * The application context, stored by init so callers need no Context of their own.
	 */
	private static Context context;
	
	public static void init(Context context)
	{
		NetworkChecker.context = context.getApplicationContext();
	}
	/**
	 * True when the active network is connected. Before init has been called nothing can be
	 * asked, so the network counts as available.
	 */
	public static boolean isNetworkAvailable()
	{
		if (context == null) return true;
		ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) return true;
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
