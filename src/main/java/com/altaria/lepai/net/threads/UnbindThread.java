/*
 * Sends an unbind request for the given user and source on its own thread, then reads the `status`
 * and `msg` fields of the JSON reply. It always posts exactly one Message to the supplied Handler,
 * with `what` set to the caller's result code. Receivers read the Bundle through the public KEY_
 * constants.
 */
package com.altaria.lepai.net.threads;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.altaria.lepai.logger.Logger;
import com.altaria.lepai.net.HttpRequest;
import com.altaria.lepai.utils.HandlerUtil;

import org.json.JSONObject;

public class UnbindThread extends Thread {

	public static final int STATUS_OK = 200;
	public static final String KEY_RESPONSE_CODE = "code";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_FROM = "from";

	private Handler handler;
	private String userid;
	private String from;
	/**
	 * Caller-chosen Message.what value, so one Handler can tell this result apart from other
	 * messages it receives.
	 */
	private int WHAT_RESULT;

	private final Logger logger = Logger.getLogger(UnbindThread.class
			.getName());

	public UnbindThread(String userid, String from, int what_result,
			Handler handler) {
		this.userid = userid;
		this.from = from;
		this.WHAT_RESULT = what_result;
		this.handler = handler;
	}

	@Override
	public void run() {

		// These defaults, 0 and null, are what the Handler receives if the request or the JSON
		// parsing fails.
		String strMessage = null;
		int responseCode = 0;
		try {
			String params = "action=Weibo&do=QuitWeiBo&uid=" + userid + "&fr="
					+ from;
			String strResponse = HttpRequest.sendGetRequest(
					"http://app.videosite.example/cooperate/index.php", params);

			logger.debug("response=" + strResponse);

			JSONObject jsonResponse = new JSONObject(strResponse);

			responseCode = jsonResponse.getInt("status");
			strMessage = jsonResponse.getString("msg");
		} catch (Exception e) {
			// Returning here does not skip the finally block, so a failed request still posts a
			// result carrying code 0 and a null message.
			return;
		} finally {
			// 返回结果
			Message message = new Message();
			Bundle bundle = new Bundle();
			bundle.putInt(KEY_RESPONSE_CODE, responseCode);
			bundle.putString(KEY_MESSAGE, strMessage);
			bundle.putString(KEY_FROM, from);

			message.what = WHAT_RESULT;
			message.setData(bundle);
			HandlerUtil.sendMessage(message, handler);
		}
	}

}
