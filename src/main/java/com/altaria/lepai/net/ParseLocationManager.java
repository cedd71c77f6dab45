/*
 * Turns a coordinate pair into a saved place. runGetLocationOnBackground replaces any running
 * lookup thread with a new one holding shifted coordinates, then posts a message so that the
 * Handler built in the constructor starts that thread from its looper thread. The thread asks a
 * geocoding service for JSON and parses it with OtherUtil into an LPLocation. It stores that
 * through DataPreferenceHelp and then signals the around handler with
 * LocationSynManager.WHAT_LOCATION_CHANGE.
 */
package com.altaria.lepai.net;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.altaria.lepai.data.DataPreferenceHelp;
import com.altaria.lepai.location.LocationSynManager;
import com.altaria.lepai.object.LPLocation;
import com.altaria.lepai.utils.HandlerUtil;
import com.altaria.lepai.utils.OtherUtil;

import org.json.JSONException;

/**
 * 位置解析类
 */
public class ParseLocationManager {
	final private int WHAT_GET_LOCATION = 0;
	private static ParseLocationManager instance = null;
	private Context mContext = null;
	private boolean isRunning = false;
	private GetLocationThread mGetLocationThread = null;
	private Handler mHandler = null;

	ParseLocationManager(Context context) {
		mContext = context;
		isRunning = false;
		// A no-argument Handler binds to the looper of the thread that builds the manager, so the
		// first getInstance call must come from a thread that has one, such as the main thread.
		mHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case WHAT_GET_LOCATION:
					try {
						mGetLocationThread.start();
					} catch (Exception e) {
					}
					break;
				default:
					break;
				}
			};
		};
	}

	public static ParseLocationManager getInstance(Context context) {
		if (instance == null) {
			instance = new ParseLocationManager(context);
		}
		return instance;
	}

	/**
	 * Can block the caller for one second when an older thread is still alive. For example, (30.0,
	 * 120.0) gives a thread holding about (29.9975, 120.0045), and those shifted values are both
	 * sent in q and passed to the parser.
	 */
	public void runGetLocationOnBackground(double latitude, double longitude) {
		// 先停止线程，再开启线程
		stopGetLocationThread();
		// 修正坐标偏移
		mGetLocationThread = new GetLocationThread(latitude - 0.0025,
				longitude + 0.0045);
		mHandler.sendEmptyMessage(WHAT_GET_LOCATION);
	}

	/**
	 * Interrupts a live thread, then sleeps one second on the calling thread. It does not join, so
	 * it returns even if the old thread is still inside its request.
	 */
	private void stopGetLocationThread() {
		if (mGetLocationThread == null) {
			return;
		}
		if (mGetLocationThread.isAlive()) {
			mGetLocationThread.interrupt();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}
	}

	class GetLocationThread extends Thread {
		double latitude = 0;
		double longitude = 0;

		public GetLocationThread(double latitude, double longitude) {
			this.latitude = latitude;
			this.longitude = longitude;
		}

		@Override
		public void run() {
			try {
				// Builds output=json&hl=zh_cn&q=<lat>,<lng>, writing both doubles in Java's
				// default string form.
				String param = Servers.LocationServer.PARAM_OUTPUT + "="
						+ Servers.LocationServer.VALUE_OUTPUT + "&"
						+ Servers.LocationServer.PARAM_HL + "="
						+ Servers.LocationServer.VALUE_HL + "&"
						+ Servers.LocationServer.PARAM_Q + "=" + latitude + ","
						+ longitude;
				String jsonData = HttpRequest.sendGetRequest(
						Servers.LocationServer.URL, param);
				LPLocation location = OtherUtil.parseLocationFromJson(
						jsonData, latitude, longitude);
				DataPreferenceHelp.saveLocation(mContext, location);
				HandlerUtil.sendMessage(LocationSynManager.WHAT_LOCATION_CHANGE,
						HandlerUtil.getAroundHandler());
			} catch (JSONException e) {
			} catch (Exception e) {
			}
		}
	}
}
