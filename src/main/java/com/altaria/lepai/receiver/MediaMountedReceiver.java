/*
 * Turns external storage broadcasts into one message for the record handler. Bad removal, sharing,
 * removal and unmounting each post WHAT_RECEIVER_MEDIA_UNMOUNTED to the handler from
 * HandlerUtil.getRecordHandler(). A mount is only logged.
 */
package com.altaria.lepai.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.altaria.lepai.ActivityVideoRecord;
import com.altaria.lepai.logger.Logger;
import com.altaria.lepai.utils.HandlerUtil;

public class MediaMountedReceiver extends BroadcastReceiver {

	private static Logger logger = Logger
			.getLogger(MediaMountedReceiver.class.getName());

	/**
	 * extends the BroadcastReceiver use to listen external storage state
	 * change.
	 * 
	 */
	public void onReceive(final Context context, Intent intent) {
		String action = intent.getAction();
		logger.debug("action=" + action);
		if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
			// nothing to do when the storage is mounted
		} else if (action.equals(Intent.ACTION_MEDIA_BAD_REMOVAL)) {
			// All four storage-loss actions send the same message code, so the record handler
			// cannot tell which of them happened.
			HandlerUtil.sendMessage(ActivityVideoRecord.WHAT_RECEIVER_MEDIA_UNMOUNTED,HandlerUtil.getRecordHandler());
		} else if (action.equals(Intent.ACTION_MEDIA_SHARED)) {
			
			HandlerUtil.sendMessage(ActivityVideoRecord.WHAT_RECEIVER_MEDIA_UNMOUNTED,HandlerUtil.getRecordHandler());
		} else if(action.equals(Intent.ACTION_MEDIA_REMOVED)){
			
			HandlerUtil.sendMessage(ActivityVideoRecord.WHAT_RECEIVER_MEDIA_UNMOUNTED,HandlerUtil.getRecordHandler());
		} else if(action.equals(Intent.ACTION_MEDIA_UNMOUNTED)){
			
			HandlerUtil.sendMessage(ActivityVideoRecord.WHAT_RECEIVER_MEDIA_UNMOUNTED,HandlerUtil.getRecordHandler());
		}
	}
}
