/*
 * Reacts to connectivity broadcasts by reading the Wi-Fi and mobile NetworkInfo from
 * ConnectivityManager. If one of them is available and OtherUtil.isWiFiAnd3GAvailable also agrees,
 * it dismisses the Wi-Fi/3G dialog and starts location through the LocationSynManager singleton.
 */
package com.altaria.lepai.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.altaria.lepai.location.LocationSynManager;
import com.altaria.lepai.logger.Logger;
import com.altaria.lepai.utils.NotifyUtil;
import com.altaria.lepai.utils.OtherUtil;

public class NetworkReceiver extends BroadcastReceiver {

	private Logger logger = Logger.getLogger(NetworkReceiver.class.getName());

	/**
	 * extends the BroadcastReceiver use to listen network and wifi state
	 * change.
	 */
	public void onReceive(final Context context, Intent intent) {
		logger.debug("onReceive network receiver");
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// getNetworkInfo yields null for a network type the device lacks, which is why both
		// results are null-checked before use.
		NetworkInfo wifiInfo = manager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobileInfo = manager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		// Wi-Fi is tested first; the mobile branch runs only when Wi-Fi is null or unavailable,
		// and both branches take the same action.
		if (wifiInfo != null && wifiInfo.isAvailable()) {
			logger.debug("wifi is alive");
			// An available network alone is not enough; this extra check decides whether the
			// dialog is cancelled and location restarted.
			if (OtherUtil.isWiFiAnd3GAvailable(context)) {
				NotifyUtil.Dialogs.cancelDialogWifiAnd3G();
				LocationSynManager.getInstance(context).startLocate();
			}
			
		} else if (mobileInfo != null && mobileInfo.isAvailable()) {
			logger.debug("mobile is alive");
			if (OtherUtil.isWiFiAnd3GAvailable(context)) {
				NotifyUtil.Dialogs.cancelDialogWifiAnd3G();
				LocationSynManager.getInstance(context).startLocate();
			}
		}
	}
}
