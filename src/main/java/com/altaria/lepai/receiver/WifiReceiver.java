/*
 * Forwards every Wi-Fi broadcast it gets to the main handler as WHAT_WIFI_STATE_CHANGE, whatever
 * the action. Only a supplicant connection change does more: when OtherUtil reports the network
 * usable, it dismisses the Wi-Fi/3G dialog and starts location, as NetworkReceiver does.
 */
package com.altaria.lepai.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.altaria.lepai.location.LocationSynManager;
import com.altaria.lepai.utils.HandlerUtil;
import com.altaria.lepai.utils.NotifyUtil;
import com.altaria.lepai.utils.OtherUtil;

public class WifiReceiver extends BroadcastReceiver {

	/**
	 * Message code that code on the main handler matches to learn that Wi-Fi state changed.
	 */
	public static final int WHAT_WIFI_STATE_CHANGE = 1001;
	
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Sent before the action is examined, so even actions with empty branches reach the main
        // handler.
        HandlerUtil.sendMessage(WHAT_WIFI_STATE_CHANGE, HandlerUtil.getMainHandler());
        if (action.equalsIgnoreCase(WifiManager.WIFI_STATE_CHANGED_ACTION) ||
                action.equalsIgnoreCase(WifiManager.NETWORK_STATE_CHANGED_ACTION)){
        	
        } else if (action.equalsIgnoreCase(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)){
        	 //get the change of the wifi connection state here
        	if (OtherUtil.isWiFiAnd3GAvailable(context)) {
				NotifyUtil.Dialogs.cancelDialogWifiAnd3G();
				LocationSynManager.getInstance(context).startLocate();
			}
        } else if (action.equalsIgnoreCase("networkInfo")){
        	
        } else if (action.equalsIgnoreCase(WifiManager.RSSI_CHANGED_ACTION)){
        	
        }
    }

}
