/*
 * Sends a logout request for the session whose cookie was saved at login. Building the manager
 * moves the stored cookie into a static field and clears it from preferences. logout() then starts
 * a background thread that POSTs an empty form body to the logout endpoint, sending that cookie as
 * its Cookie header, and only logs the reply. getInstance must run before logout so that the
 * cookie has been taken.
 */
package com.altaria.lepai.net;

import android.content.Context;

import com.altaria.lepai.data.DataPreferenceHelp;
import com.altaria.lepai.logger.Logger;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 退出类
 */
public class LogoutManager {
	private static LogoutManager instance = null;
	private static boolean isLogout = false;
	private static String cookie = null;
	private static Logger logger = Logger.getLogger(LogoutManager.class
			.getName());

	/**
	 * The cookie is read before saveCookie(null) wipes it, and it lands in a shared static field,
	 * so every LogoutThread sends the cookie taken by the latest construction.
	 */
	public LogoutManager(Context context) {
		cookie = DataPreferenceHelp.getCookie(context);
		logger.debug("cookie=" + cookie);
		DataPreferenceHelp.saveCookie(context, null);
	}

	public static LogoutManager getInstance(Context context) {
		// a cookie stored since the last one was read belongs to a new login
		if (instance == null || DataPreferenceHelp.getCookie(context) != null) {
			instance = new LogoutManager(context);
		}
		return instance;
	}

	public void logout() {
		isLogout = true;
		Thread thread = new LogoutThread();
		thread.start();
	}

	class LogoutThread extends Thread {
		@Override
		public void run() {
			HttpURLConnection connection = null;
			try {
				URL url = new URL(Servers.LogoutServer.URL);
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				connection.setRequestProperty("Cookie", cookie);
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setDoInput(true);
				connection.setUseCaches(false);
				connection.connect();
				OutputStream out = connection.getOutputStream();
				out.write("".getBytes("UTF-8"));
				out.flush();
				out.close();
				// The status is read and logged before getInputStream, because HttpURLConnection
				// throws from getInputStream on an error status. That exception goes to the catch,
				// and finally still disconnects.
				int responseCode = connection.getResponseCode();
				logger.debug("code=" + responseCode);
				InputStream is = connection.getInputStream();
				String strResult = "";
				byte[] buffer = new byte[1024];
				int retSize = -1;
				while (true) {
					retSize = is.read(buffer);
					if (retSize == -1) {
						break;
					}
					strResult += new String(buffer, 0, retSize);
				}
				logger.debug("strResult=" + strResult);
			} catch (Exception e) {
			} finally {
				isLogout = false;
				if (connection != null) {
					connection.disconnect();
				}

			}
		}
	}
}
