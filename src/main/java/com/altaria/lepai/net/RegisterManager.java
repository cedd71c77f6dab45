/*
 * Runs two background requests against the registration endpoint and reports each one to a
 * caller's Handler. check() asks whether a username is free, and register() submits the username,
 * password and email. setParams must be called first, because both threads read the username,
 * password, email, handler and what codes from the shared instance when they run. Every reply
 * Message carries the username and password in its Bundle under the KEY_REGISTER_ keys.
 */
package com.altaria.lepai.net;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.altaria.lepai.logger.Logger;
import com.altaria.lepai.utils.HandlerUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 完成注册功能类
 */
public class RegisterManager {
	/**
	 * KEY_CHECK_ entries are set only by the check reply; the KEY_REGISTER_ entries are set by
	 * both replies.
	 */
	public static final String KEY_CHECK_RESULT = "checkResult";
	public static final String KEY_CHECK_MESSAGE = "checkMessage";
	public static final String KEY_REGISTER_USERNAME = "registerUsername";
	public static final String KEY_REGISTER_PASSWORD = "registerPasswd";
	private static RegisterManager instance = null;
	private static boolean isRegister = false;
	private final int RETRY_TIMES = 3;
	private String strUsername = null;
	private String strPasswd = null;
	private String strEmail = null;
	private Handler handler = null;
	/**
	 * All four what codes stay 0 until setParams sets them, so without that call every outcome
	 * arrives with what 0.
	 */
	private int WHAT_REGISTER_SUCCESS = 0;
	private int WHAT_REGISTER_FAILED = 0;
	private int WHAT_CHECK_SUCCESS = 0;
	private int WHAT_CHECK_FAILED = 0;
	private static Logger logger = Logger.getLogger(RegisterManager.class
			.getName());

	public RegisterManager() {
	}

	public static RegisterManager getInstance() {
		if (instance == null) {
			instance = new RegisterManager();
			isRegister = false;
		}
		return instance;
	}

	public void setParams(String strUsername, String strPasswd,
			String strEmail, Handler handler, int registerSuccess,
			int registerFailed, int checkSuccess, int checkFailed) {
		this.strUsername = strUsername;
		this.strPasswd = strPasswd;
		this.strEmail = strEmail;
		this.handler = handler;
		this.WHAT_REGISTER_SUCCESS = registerSuccess;
		this.WHAT_REGISTER_FAILED = registerFailed;
		this.WHAT_CHECK_SUCCESS = checkSuccess;
		this.WHAT_CHECK_FAILED = checkFailed;
	}

	public void register() {
		if (!isRegister) {
			RegisterThread thread = new RegisterThread();
			thread.start();
		}
	}

	public void check() {
		CheckThread thread = new CheckThread();
		thread.start();
	}

	class CheckThread extends Thread {
		@Override
		public void run() {
			try {
				String param = buildParam();
				String strResult = HttpRequest.sendPostRequest(
						Servers.RegisterServer.URL, param);
				// A null body becomes a JSONException, so it reports WHAT_CHECK_FAILED just like a
				// parse error or a missing result or message field.
				if (strResult == null) {
					throw new JSONException("");
				}
				strResult = strResult.trim();
				logger.debug("check response=" + strResult);
				// Keeps only the text from the first '{' to the last '}' inclusive, so a body such
				// as x{"result":"true","message":"ok"}y parses. A body with no braces, or with '}'
				// before '{', fails.
				int start = strResult.indexOf("{");
				int end = strResult.lastIndexOf("}") + 1;
				if (start < 0 || end <= start) {
					throw new JSONException(strResult);
				}
				strResult = strResult.substring(start, end);
				JSONObject jsonData = new JSONObject(strResult);
				String result = jsonData.getString("result");
				String message = jsonData.getString("message");
				logger.debug("result=" + result + ",message=" + message);
				Message msg = new Message();
				Bundle data = new Bundle();
				// Only the exact string "true" counts as a pass. Either way the reply goes out as
				// WHAT_CHECK_SUCCESS, so the receiver must read KEY_CHECK_RESULT;
				// WHAT_CHECK_FAILED means there was no usable reply.
				if (result.equals("true")) {
					data.putBoolean(KEY_CHECK_RESULT, true);
					data.putString(KEY_CHECK_MESSAGE, message);
					data.putString(KEY_REGISTER_USERNAME, strUsername);
					data.putString(KEY_REGISTER_PASSWORD, strPasswd);
				} else {
					data.putBoolean(KEY_CHECK_RESULT, false);
					data.putString(KEY_CHECK_MESSAGE, message);
					data.putString(KEY_REGISTER_USERNAME, strUsername);
					data.putString(KEY_REGISTER_PASSWORD, strPasswd);
				}
				msg.setData(data);
				msg.what = WHAT_CHECK_SUCCESS;
				HandlerUtil.sendMessage(msg, handler);
			} catch (JSONException e) {
				HandlerUtil.sendMessage(WHAT_CHECK_FAILED, handler);
			}
		}

		/**
		 * Produces action=register&do=checkUser&user=<username>, with every part URL-encoded as
		 * UTF-8, so a name such as a b is sent as a+b.
		 */
		private String buildParam() {
			String strParam = null;
			try {
				strParam = URLEncoder.encode(
						Servers.RegisterServer.PARAM_ACTION, "UTF-8")
						+ "="
						+ URLEncoder.encode(Servers.RegisterServer.VALUE_ACTION,
								"UTF-8")
						+ "&"
						+ URLEncoder.encode(Servers.RegisterServer.PARAM_DO,
								"UTF-8")
						+ "="
						+ URLEncoder.encode(Servers.RegisterServer.VALUE_DO_CHECK,
								"UTF-8")
						+ "&"
						+ URLEncoder.encode(
								Servers.RegisterServer.PARAM_CHECK_USERNAME,
								"UTF-8")
						+ "="
						+ URLEncoder.encode(strUsername, "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
			return strParam;
		}
	}

	class RegisterThread extends Thread {
		private int tryCount = 0;

		@Override
		public void run() {
			String strResult = "";
			// The loop ends when register() returns null, which means success, or when it throws.
			// A throw leaves strResult at its previous value, so a failing first attempt keeps the
			// initial empty string and the message goes out as WHAT_REGISTER_FAILED.
			while (tryCount < RETRY_TIMES && strResult != null) {
				tryCount++;
				try {
					strResult = register();
				} catch (Exception e) {
					break;
				}
				logger.debug("tryCount=" + tryCount + ",strResult="
						+ strResult);
			}
			// 发送给handler进行后续处理
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString(KEY_REGISTER_USERNAME, strUsername);
			data.putString(KEY_REGISTER_PASSWORD, strPasswd);
			msg.setData(data);
			msg.what = (strResult == null) ? WHAT_REGISTER_SUCCESS
					: WHAT_REGISTER_FAILED;
			HandlerUtil.sendMessage(msg, handler);
		}

		/**
		 * Adds action, do=regForP2v, username, password, email and regstyle in that order, each
		 * UTF-8 URL-encoded. Any exception makes the whole string null rather than a partial one.
		 */
		private String buildParam() {
			String strParam = null;
			try {
				strParam = URLEncoder.encode(
						Servers.RegisterServer.PARAM_ACTION, "UTF-8")
						+ "="
						+ URLEncoder.encode(Servers.RegisterServer.VALUE_ACTION,
								"UTF-8");
				strParam += ("&" + URLEncoder.encode(
						Servers.RegisterServer.PARAM_DO, "UTF-8") + "=" + URLEncoder
						.encode(Servers.RegisterServer.VALUE_DO, "UTF-8"));
				strParam += ("&"
						+ URLEncoder.encode(Servers.RegisterServer.PARAM_USERNAME,
								"UTF-8") + "=" + URLEncoder.encode(
						strUsername, "UTF-8"));
				strParam += ("&"
						+ URLEncoder.encode(Servers.RegisterServer.PARAM_PASSWORD,
								"UTF-8") + "=" + URLEncoder.encode(strPasswd,
						"UTF-8"));
				strParam += ("&"
						+ URLEncoder.encode(Servers.RegisterServer.PARAM_EMAIL,
								"UTF-8") + "=" + URLEncoder.encode(strEmail,
						"UTF-8"));
				strParam += ("&"
						+ URLEncoder.encode(
								Servers.RegisterServer.PARAM_REGSTYLE, "UTF-8")
						+ "=" + URLEncoder.encode(
						Servers.RegisterServer.VALUE_REGSTYLE, "UTF-8"));
			} catch (Exception e) {
				strParam = null;
			}
			return strParam;
		}

		/**
		 * Only a body exactly equal to "1" is success, and it is mapped to null, which run()
		 * treats as done; any other body throws.
		 */
		public String register() throws Exception {
			String strParam = buildParam();
			String strResult = HttpRequest.sendPostRequest(
					Servers.RegisterServer.URL, strParam);
			if (strResult.equals("1")) {
				strResult = null;
			} else {
				throw new Exception("注册失败!");
			}
			return strResult;
		}
	}
}
