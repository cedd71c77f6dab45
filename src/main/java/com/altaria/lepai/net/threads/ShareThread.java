/*
 * Posts a status to Sina (from 0) or Tencent Weibo (any other from) with the stored token and
 * secret. It then sends handler one message: WHAT_SUCCESS, or WHAT_FAILED when the library raises
 * WeiboException.
 */
package com.altaria.lepai.net.threads;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.altaria.lepai.logger.Logger;
import com.altaria.lepai.net.Servers;
import com.altaria.lepai.object.LPAccessToken;
import com.altaria.lepai.object.LPLocation;
import com.altaria.lepai.object.LPVideo;
import com.altaria.lepai.utils.HandlerUtil;

import weibo4andriod.Weibo;
import weibo4andriod.WeiboException;

/**
 * 用绑定的token把视频分享至微博(0:新浪微博, 1:腾讯微博)
 */
public class ShareThread extends Thread {

	private int from;
	private Handler handler;
	private LPAccessToken lpAccessToken;
	private LPLocation lpLocation;
	private LPVideo lpVideo;
	private int WHAT_SUCCESS;
	private int WHAT_FAILED;

	private final Logger logger = Logger.getLogger(ShareThread.class.getName());

	public ShareThread(int from, Handler handler, LPAccessToken lpAccessToken,
			LPLocation lpLocation, LPVideo lpVideo, int whatSuccess,
			int whatFailed) {
		this.from = from;
		this.handler = handler;
		this.lpAccessToken = lpAccessToken;
		this.lpLocation = lpLocation;
		this.lpVideo = lpVideo;
		this.WHAT_SUCCESS = whatSuccess;
		this.WHAT_FAILED = whatFailed;
	}

	@Override
	public void run() {
		Message message = new Message();
		Bundle bundle = new Bundle();
		// 提示用的平台名称
		bundle.putString("from", from == 0 ? "新浪微博" : "腾讯微博");
		// The bundle is attached before the request, so both the success and the failure message
		// carry the platform name.
		message.setData(bundle);
		try {
			Weibo weibo = new Weibo(from == 0 ? Servers.WeiboServer.VALUE_ADD_FROM_SINA
					: Servers.WeiboServer.VALUE_ADD_FROM_QQ);
			weibo.setToken(lpAccessToken.getToken(), lpAccessToken.getTokenSecret());
			// The text is built from the location name, the video title inside 《》 and the remote
			// video path, in that order.
			String status = "我在" + lpLocation.getLocation() + "用i拍分享视频《"
					+ lpVideo.getTitle() + "》 " + lpVideo.getRemotePathVideo();
			logger.debug("status=" + status);
			weibo.updateStatus(status);
			message.what = WHAT_SUCCESS;
		} catch (WeiboException e) {
			logger.error("share failed, " + e.getMessage());
			message.what = WHAT_FAILED;
		}
		// Exactly one message is sent per run; HandlerUtil drops it when handler is null.
		HandlerUtil.sendMessage(message, handler);
	}

}
