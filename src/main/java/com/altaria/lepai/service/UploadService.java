/*
 * Background service that uploads queued videos one at a time. Broadcasts add a task, stop the
 * current upload, or restart it. startNextUpload uploads the list head on a worker thread, but
 * only when nothing is uploading and the head is waiting. onUploadEnd then runs on the main
 * thread: it records the outcome, messages the upload screen's handler and tries the next video.
 * mUploading and mStop are read and written only on the main thread, which keeps at most one
 * upload running.
 */
package com.altaria.lepai.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.altaria.lepai.data.DataBaseHelper;
import com.altaria.lepai.data.DataPreferenceHelp;
import com.altaria.lepai.data.TempData;
import com.altaria.lepai.logger.Logger;
import com.altaria.lepai.net.UploadManager;
import com.altaria.lepai.object.LPVideo;
import com.altaria.lepai.utils.HandlerUtil;

/**
 * 后台上传服务：逐个上传TempData.ListDataTemp中等待上传的视频（第一条为正在上传的视频）
 */
public class UploadService extends Service {

	private static Logger logger = Logger.getLogger(UploadService.class.getName());

	public static final String ACTION_ADD_NEW_TASK = "com.altaria.lepai.ADD_NEW_TASK";
	public static final String ACTION_STOP_UPLOAD = "com.altaria.lepai.STOP_UPLOAD";
	public static final String ACTION_START_UPLOAD = "com.altaria.lepai.START_UPLOAD";

	// 发给上传handler(ActivityMyVideo)的消息
	private final int WHAT_UPLOAD_SUCCESS = 100;
	private final int WHAT_UPLOAD_FAILED = 101;
	private final int WHAT_UPLOAD_ADD_NEW = 102;
	private final int WHAT_UPLOAD_STOP = 104;

	/**
	 * Created with the service on the main thread, so runnables posted to it run there.
	 */
	private Handler mHandler = new Handler();

	// 是否正在上传（只在主线程读写）
	private boolean mUploading = false;
	// 是否被暂停
	private boolean mStop = false;

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			logger.debug("action=" + action);
			// The screen is told first; an upload then starts only if none is running.
			if (ACTION_ADD_NEW_TASK.equals(action)) {
				HandlerUtil.sendMessage(WHAT_UPLOAD_ADD_NEW,
						HandlerUtil.getUploadHandler());
				startNextUpload();
			} else if (ACTION_STOP_UPLOAD.equals(action)) {
				// A stop with nothing uploading is ignored. Otherwise mStop makes onUploadEnd
				// report WHAT_UPLOAD_STOP instead of a failure.
				if (mUploading) {
					mStop = true;
					UploadManager.getInstance().stopUploadFile();
				}
			} else if (ACTION_START_UPLOAD.equals(action)) {
				// Puts the uploading video back to STATUS_UPLOAD_WAIT, the only status
				// startNextUpload accepts, so that it will be picked up again.
				TempData.ListDataTemp
						.updateUploadingVideoStatus(LPVideo.LPVideoStatus.STATUS_UPLOAD_WAIT);
				startNextUpload();
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_ADD_NEW_TASK);
		filter.addAction(ACTION_STOP_UPLOAD);
		filter.addAction(ACTION_START_UPLOAD);
		// Registered here and unregistered in onDestroy; the receiver runs on the main thread.
		registerReceiver(mReceiver, filter);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * 列表第一条是等待上传的视频时开始上传它
	 */
	private void startNextUpload() {
		if (mUploading || TempData.ListDataTemp.getUploadSize() <= 0) {
			return;
		}
		final LPVideo lpVideo = TempData.ListDataTemp.getMyVideoList().get(0)
				.getLpVideo();
		// A head that is not waiting blocks the queue until it is set back to waiting or moved out
		// of first place.
		if (lpVideo.getStatus() != LPVideo.LPVideoStatus.STATUS_UPLOAD_WAIT) {
			return;
		}
		// The status and flags change before the thread starts, so a broadcast arriving meanwhile
		// sees an upload in progress.
		lpVideo.setStatus(LPVideo.LPVideoStatus.STATUS_UPLOAD_ING);
		mUploading = true;
		mStop = false;
		// The cookie is read here on the main thread and handed to the worker.
		final String cookie = DataPreferenceHelp.getCookie(this);
		new Thread(new Runnable() {
			@Override
			public void run() {
				UploadManager.UploadFileResult result = null;
				// Any exception leaves result null, which onUploadEnd reports as a network error
				// unless the upload was stopped.
				try {
					result = UploadManager.getInstance().startUploadFile(
							lpVideo, cookie);
				} catch (Exception e) {
					logger.error("upload error " + e);
				}
				final UploadManager.UploadFileResult uploadResult = result;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						onUploadEnd(lpVideo, uploadResult);
					}
				});
			}
		}).start();
	}

	/**
	 * 上传结束（主线程）：成功时更新状态和数据库，并移出上传列表；失败的视频由handler移动，暂停由handler更新状态
	 */
	private void onUploadEnd(LPVideo lpVideo,
			UploadManager.UploadFileResult result) {
		mUploading = false;
		Handler uploadHandler = HandlerUtil.getUploadHandler();
		if (result != null && result.getUploadResult()) {
			lpVideo.setStatus(LPVideo.LPVideoStatus.STATUS_UPLOAD_SUCCESS);
			DataBaseHelper dbHelper = DataBaseHelper.getInstance(this);
			dbHelper.updateOrInsertUpload(lpVideo);
			dbHelper.getWritableDatabase().delete(
					DataBaseHelper.TableUploadTemp.TABLE_NAME,
					DataBaseHelper.TableUploadTemp.COLUMN_FILEPATH + "=?",
					new String[] { lpVideo.getLocalPathVideo() });
			// Removed from the list before WHAT_UPLOAD_SUCCESS is sent, so the handler sees the
			// updated list.
			TempData.ListDataTemp.removeUploadTempVideo();
			HandlerUtil.sendMessage(WHAT_UPLOAD_SUCCESS, uploadHandler);
		} else if (mStop) {
			HandlerUtil.sendMessage(WHAT_UPLOAD_STOP, uploadHandler);
		} else {
			lpVideo.setStatus(LPVideo.LPVideoStatus.STATUS_UPLOAD_FAILED);
			Bundle data = new Bundle();
			data.putString("error_message", result == null ? "网络异常"
					: result.getUploadResultMessage());
			Message msg = new Message();
			msg.what = WHAT_UPLOAD_FAILED;
			msg.setData(data);
			HandlerUtil.sendMessage(msg, uploadHandler);
		}
		// 在handler处理完上面的消息后再开始下一个
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				startNextUpload();
			}
		});
	}
}
