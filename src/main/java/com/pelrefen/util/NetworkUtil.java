/*
 * Reports whether the active network is connected, showing the network_error toast itself when it
 * is not, so callers only need to stop on false.
 */
package com.pelrefen.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.pelrefen.sf.R;

/**
 * 网络检查
 */
public class NetworkUtil {

	/**
	 * 有网络连接时返回true；否则提示用户并返回false。
	 */
	public static boolean netCheckin(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager is treated the same as having no network.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info != null && info.isConnected()) {
			return true;
		}
		Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
		return false;
	}
}
