/*
 * Logs a user in by posting form-encoded credentials on a background thread and reporting the
 * outcome to a Handler as a message. setParams must run before Login, because LoginThread reads
 * the username, password and handler fields it sets. The thread expects a 302 redirect: it
 * collects the Set-Cookie headers into one cookie string and compares the Location header with the
 * success address sent in the form. The result is WHAT_LOGIN_SUCCESS with cookie and username in
 * the message data, WHAT_LOGIN_FAILED, or WHAT_LOGIN_OUT_OF_TIME.
 */
package com.altaria.lepai.net;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.altaria.lepai.logger.Logger;
import com.altaria.lepai.utils.HandlerUtil;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class LoginManager {
	
	private Context context;

	private static Logger logger = Logger.getLogger(LoginManager.class
			.getName());
	private static LoginManager instance = null;
	private String strUsername = null;
	private String strPasswd = null;
	private static boolean login = false;
	private String strCookie = null;
	private String strResult = null;
	private Handler handler = null;

	public static LoginManager getInstance() {
		if (instance == null) {
			instance = new LoginManager();
			login = false;
		}
		return instance;
	}

	public void setParams(String username, String password, Handler h) {
		strUsername = username;
		strPasswd = password;
		handler = h;
	}

	// 构造参数
	private String buildParam() {
		// Every name and value is UTF-8 URL-encoded. A null username or password makes encode
		// throw, and the method then returns null.
		String strParam = null;
		try {
			strParam = URLEncoder.encode("username", "UTF-8")
					+ "="
					+ URLEncoder.encode(strUsername, "UTF-8");
			strParam = strParam
					+ "&"
					+ URLEncoder.encode("password", "UTF-8")
					+ "="
					+ URLEncoder.encode(strPasswd, "UTF-8");
			strParam = strParam
					+ "&"
					+ URLEncoder.encode("ourl", "UTF-8")
					+ "="
					+ URLEncoder.encode("http://www.portal.example/loginok", "UTF-8");
			strParam = strParam
					+ "&"
					+ URLEncoder.encode("errurl", "UTF-8")
					+ "="
					+ URLEncoder.encode("http://www.portal.example/loginerror",
							"UTF-8");

		} catch (Exception e) {
			strParam = null;
		}
		return strParam;
	}

	/**
	 * Starts a new thread for each call; results go to the handler from setParams, not to the
	 * given context.
	 */
	public void Login(Context context) {
			this.context = context;
			if (!login) {
				LoginManager.LoginThread loginThread = new LoginManager.LoginThread();
				loginThread.start();
			}
	}

	// 登陆线程
	class LoginThread extends Thread {
		@Override
		public void run() {
			URL urlObj;
			HttpURLConnection httpURLConnection = null;
			try {
				urlObj = new URL("http://space.portal.example/php/urs.php");
				logger.debug("urlObj=" + urlObj.toString());
				httpURLConnection = (HttpURLConnection) urlObj.openConnection();
				// Redirects are not followed, so the 302 status and its Location and Set-Cookie
				// headers can be read here.
				httpURLConnection.setInstanceFollowRedirects(false);

				/* 设与服务端交互的属性 */
				httpURLConnection.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				httpURLConnection.setRequestMethod("POST");
				httpURLConnection.setDoOutput(true);
				httpURLConnection.setDoInput(true);
				httpURLConnection.setUseCaches(false);
				httpURLConnection.connect();
				logger.debug("connect success...");
				/* 取得OutputStream */
				OutputStream out = httpURLConnection.getOutputStream();
				String strParam = buildParam(); // 构造参数
				// With a null parameter string nothing is written, and the request goes out
				// without a body.
				if (null != strParam) {
					out.write(strParam.getBytes("UTF-8"));
					out.flush();
					out.close();
				}

				int code = httpURLConnection.getResponseCode();
				logger.debug("code-------------------" + code);
				if (code == 302) {

					String passHexCookie = "";
					String memberIdCookie = "";
					// Header index 0 holds the status line in HttpURLConnection, so the scan
					// starts at 1 and stops at the first missing key. A later cookie with the same
					// marker replaces an earlier one.
					int i = 1;
					do {
						String headerKey = httpURLConnection.getHeaderFieldKey(i);

						if (null == headerKey) {
							break; // 没有其它消息头了,跳出
						} else if (headerKey.equalsIgnoreCase("set-cookie")) {
							strCookie = httpURLConnection.getHeaderField(i);
							logger.debug("i=" + i + ",set-cookie received");
							if (strCookie.contains("pass_hex")) {
								logger.error("postMethod_Login() pass_hex cookie received");

								passHexCookie = strCookie;
							} else if (strCookie.contains("member_id")) {
								logger.error("postMethod_Login() member_id cookie received");

								memberIdCookie = strCookie;
							}
						}

						i++;
					} while (true);
					// Keeps the member_id cookie up to and including its first ';' and appends the
					// whole pass_hex cookie. Example: "member_id=7; path=/" and "pass_hex=ab;
					// path=/" give "member_id=7;pass_hex=ab; path=/". With no member_id cookie,
					// indexOf gives -1, nothing of it is kept, and only the pass_hex cookie
					// remains.
					String cookie = memberIdCookie.substring(0, memberIdCookie
							.indexOf(";") + 1)
							+ passHexCookie;
					strResult = httpURLConnection.getHeaderField("Location");
					// A 302 without a Location header leaves strResult null, so equals throws and
					// the catch reports WHAT_LOGIN_OUT_OF_TIME.
					if (strResult.equals("http://www.portal.example/loginok")) {
						Bundle data = new Bundle();
						Message msg = new Message();
						data.putString("cookie", cookie);
						data.putString("username", strUsername);
						msg.setData(data);
						msg.what = Servers.LoginServer.WHAT_LOGIN_SUCCESS;
						HandlerUtil.sendMessage(msg, handler);
					} else {
						HandlerUtil.sendMessage(Servers.LoginServer.WHAT_LOGIN_FAILED, handler);
					}
					logger.error("strResult-----" + strResult);

				} else {
					// Any status other than 302, including 200, is reported as
					// WHAT_LOGIN_OUT_OF_TIME, the same code any exception produces.
					HandlerUtil.sendMessage(Servers.LoginServer.WHAT_LOGIN_OUT_OF_TIME, handler);
				}
			} catch (Exception e) {
				HandlerUtil.sendMessage(Servers.LoginServer.WHAT_LOGIN_OUT_OF_TIME, handler);
			} finally {
				login = false;
				if (httpURLConnection != null) {
					httpURLConnection.disconnect();
				}
			}
		}
	}

}
