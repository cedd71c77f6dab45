/*
 * Records a low-quality MP4 clip with the camera into the cache directory, inserts it into the
 * media store and returns its path to the caller as the activity result. onCreate opens the camera
 * and starts the preview on a worker thread, then waits for that thread. The surface callbacks
 * attach the preview once a surface exists, and the record button either starts recording or posts
 * WHAT_FINISH. Back key, a second button press, unmounted storage and a failed start-up all go
 * through the handler's WHAT_FINISH case, which stops any recording and finishes. onStop then
 * releases the camera, unregisters the battery receiver and sets the result. A path left in the
 * shared static TempData.StringTemp.CURRENT_UPLOAD_FILENAME makes the activity finish straight
 * away.
 */
package com.altaria.lepai;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altaria.lepai.camera.CameraHardwareException;
import com.altaria.lepai.camera.CameraHolder;
import com.altaria.lepai.data.DataPreferenceHelp;
import com.altaria.lepai.data.TempData;
import com.altaria.lepai.logger.Logger;
import com.altaria.lepai.net.STAT;
import com.altaria.lepai.utils.HandlerUtil;
import com.altaria.lepai.utils.NotifyUtil;
import com.altaria.lepai.utils.OtherUtil;
import com.altaria.lepai.utils.ScaleUtil;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own surface, click, recorder error and recorder info listener; the
 * deprecation suppression covers the android.hardware.Camera API used throughout.
 */
@SuppressWarnings("deprecation")
public class ActivityVideoRecord extends Activity implements SurfaceHolder.Callback,
		View.OnClickListener, MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener {

	private Logger logger = Logger.getLogger(ActivityVideoRecord.class
			.getName());

	SurfaceView mSurfaceView;
	SurfaceHolder mSurfaceHolder;
	ImageView mRecordImageView;
	TextView mTextView;
	/**
	 * Set only in onStop; after that, a surfaceChanged call finishes the activity instead of
	 * touching the camera.
	 */
	boolean mPausing;
	Chronometer mChronometer;
	Camera mCameraDevice;
	Camera.Parameters mParameters;
	MediaRecorder mMediaRecorder;
	/**
	 * True only between a successful MediaRecorder.start and the matching stopVideoRecording; the
	 * button, handler, receiver and onStop all branch on it.
	 */
	boolean mMediaRecorderRecording;
	/**
	 * Null means createVideoFilename builds a new path. It is seeded from the static upload
	 * filename in checkIfHasOldVideo and reset to null when cleanupEmptyFile deletes an empty
	 * file.
	 */
	String mCameraVideoFilepath;
	/**
	 * Timestamp name without extension, used for the media store TITLE and DISPLAY_NAME.
	 */
	String mCameraVideoFilename;

	public static final int WHAT_RECEIVER_MEDIA_UNMOUNTED = 0;
	public static final int WHAT_RECEIVER_BATTERY_LOW = 1;
	/**
	 * START and STOP are accepted by the handler but do nothing.
	 */
	public static final int WHAT_RECORD_START = 2;
	public static final int WHAT_RECORD_STOP = 3;
	public static final int WHAT_FINISH = 4;
	Handler mRecordHandler;

	/**
	 * Clicks on the record button are ignored until the preview has started.
	 */
	boolean mPreviewing;
	/**
	 * Becomes true once setResult finds a path, which keeps onStop's cleanup from running a second
	 * time.
	 */
	boolean mSetResult;
	/**
	 * Written on the preview thread and read on the UI thread only after join, which makes the
	 * write visible.
	 */
	boolean mStartPreviewFail;

	/**
	 * The same low-quality profile feeds both the preview size and rate and the recorder settings,
	 * so the preview matches the recorded frames.
	 */
	private CamcorderProfile mProfile;
	private Uri mCurrentVideoUri;
	private ContentValues mCurrentVideoValues;
	private ContentResolver mContentResolver;

	private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {

			// Compares the raw level extra with 20 and does not scale it. At level 15 while
			// recording, the clip is stopped and registered, but the activity stays open.
			int level = intent.getIntExtra("level", 0);
			if (level < 20 && mMediaRecorderRecording) {
				NotifyUtil.Toasts
						.showSingleToast(ActivityVideoRecord.this, "电池电量低>_<保存视频中...");
				stopVideoRecording();
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.debug("oncreate");
		setContentView(R.layout.activity_video_record);
		// Must come before checkIfHasOldVideo, which posts to mRecordHandler.
		initHandler();
		// 检查是否有遗留下来的视频文件，有则结束当前页面
		checkIfHasOldVideo();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		registerReceiver(mBatInfoReceiver, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));

		mContentResolver = getContentResolver();

		mMediaRecorderRecording = false;
		mPreviewing = false;
		mSetResult = false;
		mPausing = false;
		// Keeps a leftover path when checkIfHasOldVideo found one, and otherwise makes a new one.
		createVideoFilename();
		mMediaRecorderRecording = false;
		mProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
		
		// Catches Exception and Error as well, so any failure to open the camera ends up in the
		// flag instead of crashing the thread.
		Thread startPreviewThread = new Thread(new Runnable() {
			public void run() {
				try {
					mStartPreviewFail = false;
					// The surface callbacks cannot run while onCreate blocks on join, so
					// mSurfaceHolder is still null here and the camera stays locked until
					// surfaceChanged attaches it.
					startPreview();
				} catch (CameraHardwareException e) {
					mStartPreviewFail = true;
				} catch (Exception e) {
					mStartPreviewFail = true;
				} catch (Error e) {
					mStartPreviewFail = true;
				}
			}
		});
		startPreviewThread.start();

		mRecordImageView = (ImageView) findViewById(R.id.ImageView_ActivityVideoRecord_Record);
		mSurfaceView = (SurfaceView) findViewById(R.id.SurfaceView_ActivityVideoRecord);
		mChronometer = (Chronometer) findViewById(R.id.Chronometer_ActivityVideoRecord_TimeCount);
		mTextView = (TextView) findViewById(R.id.TextView_ActivityVideoRecord);
		mTextView.setText("未录制");

		// 设置控件宽高
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				(int) ScaleUtil.BUTTON_VIDEO_RECORD_WIDTH,
				(int) ScaleUtil.BUTTON_VIDEO_RECORD_HEIGHT);
		params.setMargins(5, 5, 5, 5);
		mRecordImageView.setLayoutParams(params);

		SurfaceHolder holder = mSurfaceView.getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		mRecordImageView.setOnClickListener(this);
		try {
			// Blocks the UI thread until the camera attempt ends, so the busy toast reflects the
			// real result; an interrupt is ignored and the toast is skipped.
			startPreviewThread.join();
			if (mStartPreviewFail) {
				logger.debug("Camera is busy");
				NotifyUtil.Toasts.showSingleToast(this, "打开摄像头失败>_<\n摄像头被占用");
			}
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Example: with millis 1234 the name is "ipai1234" and the path is PATH_CACHE +
	 * "/ipai1234.mp4". When a leftover path is kept, the name is not set here, so TITLE and
	 * DISPLAY_NAME get whatever it already held.
	 */
	private void createVideoFilename() {
		long dateTaken = System.currentTimeMillis();
		if (mCameraVideoFilepath == null) {
			// create file path of video file
			mCameraVideoFilename = "ipai" + dateTaken;
			mCameraVideoFilepath = TempData.DiskTemp.PATH_CACHE + "/"
					+ mCameraVideoFilename + ".mp4";// 设置视频缓存目录地址
		}

		logger.debug("mCameraVideoFilepath=" + mCameraVideoFilepath);

		// Capacity seven is a hint; five values go in here and registerVideo adds SIZE after
		// recording.
		ContentValues values = new ContentValues(7);
		values.put(MediaStore.Video.Media.TITLE, mCameraVideoFilename);
		values.put(MediaStore.Video.Media.DISPLAY_NAME, mCameraVideoFilename);
		values.put(MediaStore.Video.Media.DATE_TAKEN, dateTaken);
		values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
		values.put(MediaStore.Video.Media.DATA, mCameraVideoFilepath);

		mCurrentVideoValues = values;
	}

	private void registerVideo() {
		if (mCameraVideoFilepath != null) {
			Uri videoTable = Uri
					.parse("content://media/external/video/media");
			File videoFile = new File(mCameraVideoFilepath);
			// Measured after stop, so SIZE is the final length of the file.
			long size = videoFile.length();
			logger.debug("size=" + size);
			mCurrentVideoValues.put(MediaStore.Video.Media.SIZE, size);

			try {
				mCurrentVideoUri = mContentResolver.insert(videoTable,
						mCurrentVideoValues);
			} catch (Exception e) {
				// We failed to insert into the database.
				mCurrentVideoUri = null;
				// A failed insert is only logged; the path is still saved for upload in the
				// finally block.
				mCameraVideoFilename = null;
			} finally {
				logger.debug("Current video URI: " + mCurrentVideoUri);
				if (mCameraVideoFilepath != null) {// 保存最后录制的文件路径
					DataPreferenceHelp.saveUploadLastFilePath(this,
							mCameraVideoFilepath);
				}
			}
		}
		mCurrentVideoValues = null;
	}

	/**
	 * 检查是否有遗留下来的视频文件，有则结束当前页面
	 */
	private void checkIfHasOldVideo() {
		// In this class the static value is set by stopVideoRecording and cleared by WHAT_FINISH.
		mCameraVideoFilepath = TempData.StringTemp.CURRENT_UPLOAD_FILENAME;

		logger.debug("mCameraVideoFilepath=" + mCameraVideoFilepath);

		if (mCameraVideoFilepath != null) {
			mRecordHandler.sendEmptyMessage(WHAT_FINISH);
		}
	}

	/**
	 * 初始化记录视频页面Handler
	 */
	private void initHandler() {
		// Built on the UI thread in onCreate, so every case below runs on that thread.
		mRecordHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case WHAT_RECEIVER_MEDIA_UNMOUNTED:
					if (mMediaRecorderRecording) {
						NotifyUtil.Toasts.showSingleToast(
								ActivityVideoRecord.this, "SD卡被占用>_<保存视频中...");
					} else {
						NotifyUtil.Toasts.showSingleToast(
								ActivityVideoRecord.this, "SD卡被占用>_<");
					}
					sendEmptyMessage(WHAT_FINISH);
					break;
				case WHAT_RECEIVER_BATTERY_LOW:
					if (mMediaRecorderRecording) {
						NotifyUtil.Toasts.showSingleToast(
								ActivityVideoRecord.this, "电池电量低>_<保存视频中...");
					} else {
						NotifyUtil.Toasts.showSingleToast(
								ActivityVideoRecord.this, "电池电量低>_<");
					}
					sendEmptyMessage(WHAT_FINISH);
					break;
				case WHAT_RECORD_START:
					break;
				case WHAT_RECORD_STOP:
					break;
				case WHAT_FINISH:
					// stopVideoRecording publishes the path to the static field, and the next line
					// clears it, so a normal finish leaves it null and the next onCreate does not
					// end early.
					if (mMediaRecorderRecording) {
						stopVideoRecording();
					}
					TempData.StringTemp.CURRENT_UPLOAD_FILENAME = null;
					logger.debug("set current filename = null");
					// 返回隐藏视频录制Activity
					ActivityVideoRecord.this.finish();
					break;
				default:
					break;
				}
			}
		};
		HandlerUtil.setRecordHanlder(mRecordHandler);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ImageView_ActivityVideoRecord_Record:// 记录视频
			if (mPreviewing) {
				// Records one statistics entry per accepted press, whether it starts or stops
				// recording.
				TempData.StringTemp.addStatistics("I");
				if (mMediaRecorderRecording) {
					mRecordImageView.setBackgroundResource(R.drawable.btn_record_start);
					NotifyUtil.Toasts.showSingleToast(this, "保存中...");
					// A second press ends the whole screen; the result intent is set later in
					// onStop.
					mRecordHandler.sendEmptyMessage(WHAT_FINISH);
				} else {
					// Storage is checked before recording, because the output file is written
					// there.
					if (!OtherUtil.isSdcardMounted()) {
						NotifyUtil.Toasts.showSingleToast(this,
								"SD卡被占用,无法录制视频!");
						mRecordHandler.sendEmptyMessage(WHAT_FINISH);
						break;
					}
					mRecordImageView.setBackgroundResource(R.drawable.btn_record_stop);
					if (startVideoRecording()) {
						NotifyUtil.Toasts.showSingleToast(this, "开始录制");
					}
				}
			}
			break;
		}
	}

	private void startPreview() throws CameraHardwareException,
			java.lang.RuntimeException {

		logger.debug("startPreview");
		if (mPreviewing == true) {
			return;
		}
		if (mCameraDevice == null) {
			logger.debug("--camera open");
			mCameraDevice = CameraHolder.instance().open();
		}
		// Takes the camera back from any recorder before its parameters are changed.
		mCameraDevice.lock();
		setCameraParameters();

		// On failure the camera is closed and a RuntimeException is thrown, which the onCreate
		// thread turns into mStartPreviewFail.
		try {
			setPreviewDisplay(mSurfaceHolder);
			mCameraDevice.startPreview();
			mPreviewing = true;
		} catch (Throwable ex) {
			closeCamera();
			throw new RuntimeException("startPreview failed", ex);
		}
		// unlock hands the camera to MediaRecorder. It runs only with a surface; otherwise
		// surfaceChanged unlocks it after attaching the display.
		if (mSurfaceHolder != null) {
			mCameraDevice.unlock();
		}
	}

	private void setCameraParameters() {
		// Set Camera Parameters by using recorder profile properties
		mParameters = mCameraDevice.getParameters();
		mParameters.setPreviewSize(mProfile.videoFrameWidth,
				mProfile.videoFrameHeight);
		mParameters.setPreviewFrameRate(mProfile.videoFrameRate);
		mCameraDevice.setParameters(mParameters);
	}

	private void setPreviewDisplay(SurfaceHolder holder) {
		try {
			// Any failure closes the camera and is rethrown; surfaceChanged does not catch it.
			mCameraDevice.setPreviewDisplay(holder);
		} catch (Throwable ex) {
			closeCamera();
			throw new RuntimeException("setPreviewDisplay failed", ex);
		}
	}

	private void closeCamera() {
		logger.debug("closeCamera");
		if (mCameraDevice == null) {
			logger.debug("already stopped.");
			return;
		}
		// The camera is locked again before release, taking it back from a recorder that may have
		// held it.
		mCameraDevice.lock();
		CameraHolder.instance().release();
		mCameraDevice = null;
		mPreviewing = false;
	}

	/**
	 * Returns without a recorder if one already exists, no camera is open or prepare fails. The
	 * caller checks mMediaRecorder for null. mSurfaceHolder must be set here.
	 */
	private void initializeRecorder() {
		logger.debug("initializeRecorder");
		if (mMediaRecorder != null || mCameraDevice == null) {
			return;
		}
		mMediaRecorder = new MediaRecorder();
		/* 设置录像机参数 */
		mMediaRecorder.setCamera(mCameraDevice);
		mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		mMediaRecorder.setProfile(mProfile);
		mMediaRecorder.setOutputFile(mCameraVideoFilepath);// 设置视频缓存目录地址
		mMediaRecorder.setPreviewDisplay(mSurfaceHolder.getSurface());
		try {
			mMediaRecorder.prepare();
		} catch (IOException exception) {
			logger.debug("prepare failed for " + mCameraVideoFilepath);
			releaseMediaRecorder();
			return;
		}

		mMediaRecorderRecording = false;
	}

	private void releaseMediaRecorder() {
		logger.debug("Releasing media recorder.");
		if (mMediaRecorder != null) {
			// Runs before reset and release so a failed or aborted start leaves no zero-byte file
			// behind.
			cleanupEmptyFile();
			mMediaRecorder.reset();
			mMediaRecorder.release();
			mMediaRecorder = null;
		}
	}

	private void cleanupEmptyFile() {
		if (mCameraVideoFilepath != null) {
			File f = new File(mCameraVideoFilepath);
			// A missing file also has length 0, but delete then returns false, so the path is
			// kept.
			if (f.length() == 0 && f.delete()) {
				logger.debug("Empty video file deleted: " + mCameraVideoFilepath);
				mCameraVideoFilepath = null;
			}
		}
	}

	private void stopVideoRecording() {
		logger.debug("stopVideoRecording");
		// The statistics event is sent on every call, even when nothing is recording.
		STAT.Statistics(STAT.ID_VIDEO_RECORD_FINISH);
		// A recorder that was prepared but never started is still released.
		if (mMediaRecorderRecording || mMediaRecorder != null) {
			if (mMediaRecorderRecording) {
				if (mMediaRecorder != null) {
					try {
						logger.debug("set current filename = " + mCameraVideoFilepath);
						// Published before stop, so the path is set even if stop throws.
						TempData.StringTemp.CURRENT_UPLOAD_FILENAME = mCameraVideoFilepath;

						// Listeners are cleared so onError and onInfo cannot call back into this
						// method during stop.
						mMediaRecorder.setOnErrorListener(null);
						mMediaRecorder.setOnInfoListener(null);
						// stop throws a RuntimeException when no valid data was recorded; the
						// chronometer stop and registerVideo are then skipped, and
						// releaseMediaRecorder deletes the file only if it is empty.
						mMediaRecorder.stop();
						mChronometer.stop();
						registerVideo();// 录制完毕，开始写入数据库
					} catch (RuntimeException e) {
						logger.debug("stop fail: " + e.getMessage());
					}
					mMediaRecorderRecording = false;
				}
			}
			releaseMediaRecorder();

		}
	}

	private boolean startVideoRecording() {
		logger.debug("startVideoRecording");
		STAT.Statistics(STAT.ID_VIDEO_RECORD_START);
		// A second start while recording returns false without touching the recorder.
		if (mMediaRecorderRecording) {
			return false;
		}

		// Initialize the recorder
		initializeRecorder();
		if (mMediaRecorder == null) {
			logger.debug("MediaRecorder is not initialized.");
			NotifyUtil.Toasts.showSingleToast(this, "Failed to recorder >_<");
			return false;
		}

		pauseAudioPlayback();

		// Base set to now so the chronometer counts from zero.
		mChronometer.setBase(SystemClock.elapsedRealtime());
		// Start a new recording session.
		try {
			mMediaRecorder.setOnErrorListener(this);
			mMediaRecorder.setOnInfoListener(this);
			mChronometer.start();
			// If start throws, the catch stops the chronometer and releases the recorder, which
			// also deletes the empty output file.
			mMediaRecorder.start();
			mTextView.setText("录制中");
		} catch (RuntimeException e) {
			logger.debug("Could not start media recorder. ");
			mChronometer.stop();
			releaseMediaRecorder();
			return false;
		}

		// Set only after start succeeds, so a failed start leaves the screen in its idle state.
		mMediaRecorderRecording = true;
		return true;
	}

	private void pauseAudioPlayback() {
		// Ask the music player to pause playback.
		Intent i = new Intent("com.android.music.musicservicecommand");
		i.putExtra("command", "pause");
		sendBroadcast(i);
	}

	@Override
	public void onError(MediaRecorder mr, int what, int extra) {
		// Only the unknown-error code stops recording; other codes are ignored.
		if (what == MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN) {
			stopVideoRecording();
		}
	}

	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
		if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
			if (mMediaRecorderRecording) {
				onStopVideoRecording(true);
			}
		} else if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
			if (mMediaRecorderRecording) {
				onStopVideoRecording(true);
			}
		}
	}

	private void onStopVideoRecording(boolean valid) {
		// The flag is ignored; each caller gets the same stop.
		stopVideoRecording();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		logger.debug("surfaceChanged");
		if (holder.getSurface() == null) {
			logger.debug("holder.getSurface() == null");
			return;
		}

		// Set by onStop, so a surface change after stopping finishes the screen instead of
		// touching the camera.
		if (mPausing) {
			// The activity is being stopped, so just finish it.
			mRecordHandler.sendEmptyMessage(WHAT_FINISH);
			return;
		}

		// The mCameraDevice will be null if it failed to connect to the
		// camera hardware.
		if (mCameraDevice == null) {
			logger.error("CameraDevice == null");
			return;
		}

		// Any size or format change ends the current clip.
		if (mMediaRecorderRecording) {
			stopVideoRecording();
		}

		// Set preview display if the surface is being created.
		if (holder.isCreating()) {
			setPreviewDisplay(holder);
			mCameraDevice.unlock();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Stored for startPreview and initializeRecorder, which read it later.
		mSurfaceHolder = holder;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceHolder = null;
	}

	private void setResult() {
		logger.debug("---setResult,mCameraVideoFilepath=" + mCameraVideoFilepath);
		if (mCameraVideoFilepath != null) {
			// Set as soon as a path exists, even when the file turns out empty and no result is
			// sent.
			mSetResult = true;
			File file = new File(mCameraVideoFilepath);
			// RESULT_OK with a "filePath" extra is sent only for an existing, non-empty file.
			if (file.exists() && file.length() > 0) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("filePath", mCameraVideoFilepath);
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
			} else
				logger.error("file is empty");
		}
	}

	@Override
	protected void onStop() {
		logger.debug("---onStop");
		super.onStop();
		// Set before cleanup so a later surfaceChanged finishes instead of reusing the camera.
		mPausing = true;
		if (mSetResult == false) {
			// 停止视频录制
			if (mMediaRecorderRecording)
				stopVideoRecording();
			// 释放相机
			closeCamera();

			unregisterReceiver(mBatInfoReceiver);
			setResult();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			// super is not called for back, so leaving goes through WHAT_FINISH, which stops
			// recording first.
			mRecordHandler.sendEmptyMessage(WHAT_FINISH);
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
