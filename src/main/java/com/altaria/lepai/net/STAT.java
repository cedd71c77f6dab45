/*
 * Reports a usage event by firing a GET at the statistics endpoint on a new thread, with
 * s=ipai_<id> as the query. The ID_ constants are the ids that callers pass.
 */
package com.altaria.lepai.net;

public class STAT {

	public static final int ID_START = 1;
	public static final int ID_MY = 2;
	public static final int ID_AROUND = 3;
	public static final int ID_PUBLISH = 4;
	public static final int ID_NEW = 5;
	public static final int ID_ACCOUNT = 6;
	public static final int ID_REGISTER = 7;
	public static final int ID_LOGIN = 8;
	public static final int ID_BIND_SINA_WEIBO = 9;
	public static final int ID_BIND_QQ_WEIBO = 10;
	public static final int ID_PLAY = 11;

	public static final int ID_SHARE_SINA_WEIBO = 12;
	public static final int ID_SHARE_QQ_WEIBO = 13;
	public static final int ID_SHARE_SMS = 14;
	public static final int ID_SHARE_EMAIL = 15;

	public static final int ID_VIDEO_RECORD = 16;
	public static final int ID_VIDEO_CHOOSE = 17;
	public static final int ID_VIDEO_RECORD_START = 18;
	public static final int ID_VIDEO_RECORD_FINISH = 19;
	public static final int ID_VIDEO_UPLOAD = 20;
	public static final int ID_VIDEO_CHOOSE_ANOTHER = 21;
	public static final int ID_COMMEND = 22;

	/**
	 * Returns at once. The reply is discarded and any failure is swallowed, so a report that fails
	 * never reaches the caller. For example, Statistics(ID_PLAY) sends s=ipai_11.
	 */
	public static void Statistics(final int id) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					HttpRequest.sendGetRequest(
							Servers.StatServer.URL,
							Servers.StatServer.PARAM_STAT + "=ipai" + "_" + id);
				} catch (Exception e) {
				}
			}
		}).start();
	}
}
