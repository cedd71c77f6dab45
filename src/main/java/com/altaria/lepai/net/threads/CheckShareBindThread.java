/*
 * Asks the Weibo server whether userid has bound the platform given by from, and reports the
 * answer to handler. On success it sends WHAT_SUCCESS with a bundle holding the stored token,
 * secret, Weibo id and from. On any failure it sends an empty WHAT_FAILED message.
 */
package com.altaria.lepai.net.threads;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.altaria.lepai.logger.Logger;
import com.altaria.lepai.net.HttpRequest;
import com.altaria.lepai.net.Servers;
import com.altaria.lepai.utils.HandlerUtil;

import org.json.JSONObject;

/**
 * 检测用户是否已绑定微博(0:新浪微博, 1:腾讯微博)，已绑定则返回绑定的token
 */
public class CheckShareBindThread extends Thread {

	private int from;
	private String userid;
	private int WHAT_SUCCESS;
	private int WHAT_FAILED;
	private Handler handler;

	private final Logger logger = Logger.getLogger(CheckShareBindThread.class
			.getName());

	public CheckShareBindThread(int from, String userid, int whatSuccess,
			int whatFailed, Handler handler) {
		this.from = from;
		this.userid = userid;
		this.WHAT_SUCCESS = whatSuccess;
		this.WHAT_FAILED = whatFailed;
		this.handler = handler;
	}

	@Override
	public void run() {
		try {
			// 0 selects Sina; every other value selects QQ.
			String fr = from == 0 ? Servers.WeiboServer.VALUE_GET_FROM_SINA
					: Servers.WeiboServer.VALUE_GET_FROM_QQ;
			String params = Servers.WeiboServer.PARAM_GET_ACTION + "="
					+ Servers.WeiboServer.VALUE_GET_ACTION + "&"
					+ Servers.WeiboServer.PARAM_GET_DO + "="
					+ Servers.WeiboServer.VALUE_GET_DO + "&"
					+ Servers.WeiboServer.PARAM_GET_USER_ID + "=" + userid + "&"
					+ Servers.WeiboServer.PARAM_GET_FROM + "=" + fr;
			String strResponse = HttpRequest.sendGetRequest(
					Servers.WeiboServer.URL, params);

			logger.debug("response=" + strResponse);

			JSONObject jsonResponse = new JSONObject(strResponse);
			// A status other than STATUS_OK becomes an exception carrying the server's message, so
			// it ends in the same WHAT_FAILED path as network and JSON errors.
			if (jsonResponse.getInt(Servers.WeiboServer.NODE_STATUS) != UnbindThread.STATUS_OK) {
				throw new Exception(jsonResponse.optString(Servers.WeiboServer.NODE_MESSAGE));
			}

			// 返回绑定信息
			Bundle bundle = new Bundle();
			// getString throws when a field is absent, which also ends in WHAT_FAILED rather than
			// sending a partial bundle.
			bundle.putString("accessToken", jsonResponse.getString(Servers.WeiboServer.NODE_GET_ACCESS_TOKEN));
			bundle.putString("accessTokenSecret", jsonResponse.getString(Servers.WeiboServer.NODE_GET_ACCESS_TOKEN_SECRET));
			bundle.putString("weiboId", jsonResponse.getString(Servers.WeiboServer.NODE_GET_WEIBO_ID));
			// from is kept as the int the caller passed, not as the platform string.
			bundle.putInt("from", from);

			Message message = new Message();
			message.what = WHAT_SUCCESS;
			message.setData(bundle);
			HandlerUtil.sendMessage(message, handler);
		} catch (Exception e) {
			logger.error("check bind failed, " + e.getMessage());
			HandlerUtil.sendMessage(WHAT_FAILED, handler);
		}
	}

}
