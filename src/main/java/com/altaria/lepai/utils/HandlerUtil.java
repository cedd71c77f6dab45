/*
 * Static registry of screen handlers: each setter replaces the stored handler and each getter
 * returns the latest one. The sendMessage helpers let worker threads and services post to a
 * handler that may not be set yet.
 */
package com.altaria.lepai.utils;

import android.os.Handler;
import android.os.Message;

/**
 * Keeps the handlers of the screens so that receivers, threads and other screens can reach them.
 * A screen registers its handler when it builds it; until then the getter gives null.
 */
public class HandlerUtil {

	/**
	 * Shared by the whole process; a slot stays as set until its setter is called again, including
	 * with null.
	 */
	private static Handler mMainHandler = null;
	private static Handler mAroundHandler = null;
	private static Handler mUploadHandler = null;
	private static Handler mRecordHandler = null;
	private static Handler mPublishHandler = null;

	public static void setMainHandler(Handler handler) {
		mMainHandler = handler;
	}

	public static Handler getMainHandler() {
		return mMainHandler;
	}

	public static void setAroundHandler(Handler handler) {
		mAroundHandler = handler;
	}

	public static Handler getAroundHandler() {
		return mAroundHandler;
	}

	public static void setUploadHandler(Handler handler) {
		mUploadHandler = handler;
	}

	public static Handler getUploadHandler() {
		return mUploadHandler;
	}

	public static void setRecordHanlder(Handler handler) {
		mRecordHandler = handler;
	}

	public static Handler getRecordHandler() {
		return mRecordHandler;
	}

	public static void setPublishHandler(Handler handler) {
		mPublishHandler = handler;
	}

	/**
	 * The message is dropped when the handler is null (its screen does not exist yet).
	 */
	public static void sendMessage(Message msg, Handler handler) {
		if (handler != null) {
			handler.sendMessage(msg);
		}
	}

	/**
	 * Sends an empty message with only what set, for results that carry no data.
	 */
	public static void sendMessage(int what, Handler handler) {
		if (handler != null) {
			handler.sendEmptyMessage(what);
		}
	}
}
