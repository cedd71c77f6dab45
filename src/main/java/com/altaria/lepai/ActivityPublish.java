/*
 * Lets the user title, tag and queue a previously chosen video for background upload. onCreate
 * reads the pending file path from preferences and stops early when none is stored, after asking
 * ScreenService to go back. Otherwise it wires the views and builds one Handler that receives
 * thumbnail, registration, account-check and login results. setThumbnailBitmap builds a preview
 * off the main thread and posts WHAT_LOAD_DATA_SUCCESS back to that handler. Pressing upload, or a
 * successful login reached through the register/login chain, ends in addUploadTask, which stores
 * an LPVideo in wait status in the database and in memory, broadcasts ADD_NEW_TASK and clears the
 * stored path.
 */
package com.altaria.lepai;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.altaria.lepai.data.DataBaseHelper;
import com.altaria.lepai.data.DataPreferenceHelp;
import com.altaria.lepai.data.TempData;
import com.altaria.lepai.logger.Logger;
import com.altaria.lepai.net.LoginManager;
import com.altaria.lepai.net.RegisterManager;
import com.altaria.lepai.net.STAT;
import com.altaria.lepai.net.Servers;
import com.altaria.lepai.object.LPListVideo;
import com.altaria.lepai.object.LPLocation;
import com.altaria.lepai.object.LPVideo;
import com.altaria.lepai.screens.Screen;
import com.altaria.lepai.screens.ScreenService;
import com.altaria.lepai.service.UploadService;
import com.altaria.lepai.utils.FileUtil;
import com.altaria.lepai.utils.HandlerUtil;
import com.altaria.lepai.utils.NotifyUtil;
import com.altaria.lepai.utils.OtherUtil;
import com.altaria.lepai.utils.ScaleUtil;
import com.altaria.lepai.utils.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The screen is its own click, focus and text listener, so both buttons and both edit fields are
 * handled here and told apart by view id.
 */
public class ActivityPublish extends Screen implements View.OnClickListener,
		View.OnFocusChangeListener, TextWatcher {
	// 日志对象
	private static Logger logger = Logger.getLogger(ActivityPublish.class
			.getName());
	/**
	 * Message codes 0-4 share one switch with code 101 and WHAT_LOGIN_SUCCESS (10), so new codes must not
	 * reuse those values.
	 */
	private final int WHAT_LOAD_DATA_SUCCESS = 0;
	private final int WHAT_REGISTER_SUCCESS = 1;
	private final int WHAT_REGISTER_FAILED = 2;
	private final int WHAT_CHECK_SUCCESS = 3;
	private final int WHAT_CHECK_FAILED = 4;
	// 界面元素
	private Button mUploadButton;
	private Button mCancelButton;
	private ImageView mVideoThumbnailImageView;
	private EditText mTitleEditText;
	private EditText mTagEditText;
	private TextView mTagTextView;
	// 相机数据
	private String mCameraVideoFilepath = null;
	/**
	 * Created in onCreate and passed to HandlerUtil, LoginManager and the login dialog, so results
	 * from those helpers are handled here on the thread that created it.
	 */
	private Handler mPublishHandler;
	/**
	 * Written by the background thread in setThumbnailBitmap and read by the handler when
	 * WHAT_LOAD_DATA_SUCCESS arrives; by then it holds the scaled, rounded preview.
	 */
	private Bitmap mThumbnailBitmap;
	/**
	 * City read from preferences by the background thread and copied into the tag label once
	 * loading completes.
	 */
	private String mCity;

	public ActivityPublish() {
		// Registers as a TYPE_HOME screen keyed by its canonical class name.
		super(Screen.ScreenType.TYPE_HOME, ActivityPublish.class.getCanonicalName());
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_publish);
		// This must run before the views are looked up: with no stored path there is nothing to
		// publish, so onCreate returns before wiring views or creating the handler.
		checkIfHasOldVideo();
		if (mCameraVideoFilepath == null) {
			return;
		}
		mUploadButton = (Button) findViewById(R.id.Button_ActivityPublish_Upload);
		mCancelButton = (Button) findViewById(R.id.Button_ActivityPublish_Cancel);
		mVideoThumbnailImageView = (ImageView) findViewById(R.id.ImageView_ActivityPublish_Thumbnail);
		mTitleEditText = (EditText) findViewById(R.id.EditText_ActivityPublish_Title);
		mTagEditText = (EditText) findViewById(R.id.EditText_ActivityPublish_Tag);
		mTagTextView = (TextView) findViewById(R.id.TextView_ActivityPublish_Tag);
		// 设置监听
		mUploadButton.setOnClickListener(this);
		mCancelButton.setOnClickListener(this);
		mTitleEditText.setOnClickListener(this);
		mTagEditText.setOnClickListener(this);
		mTitleEditText.setOnFocusChangeListener(this);
		mTagEditText.setOnFocusChangeListener(this);
		mTitleEditText.addTextChangedListener(this);
		mTagEditText.addTextChangedListener(this);

		mPublishHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Every message first dismisses any waiting dialog, because each case either ends
				// a background step or opens a fresh dialog itself.
				NotifyUtil.Dialogs.cancelSleepDialog(getParent());
				switch (msg.what) {
				case WHAT_LOAD_DATA_SUCCESS:
					// Shows the preview prepared by setThumbnailBitmap and the city cached
					// alongside it.
					if (mThumbnailBitmap != null) {
						mVideoThumbnailImageView
								.setImageBitmap(mThumbnailBitmap);
					} else {
						NotifyUtil.Toasts.showSingleToast(getParent(), "暂无截图>_<");
					}
					mTagTextView.setText(mCity);
					break;
				case WHAT_REGISTER_SUCCESS:
					// 保存注册信息
					NotifyUtil.Toasts.showSingleToast(getParent(),
							getString(R.string.Tips_Register_Success));
					// The bundle carries the new credentials, which are used at once to log in
					// with this same handler, so a login success comes back to the
					// WHAT_LOGIN_SUCCESS case below.
					Bundle registerBundle = msg.getData();
					if (registerBundle != null) {
						String strUsername = registerBundle
								.getString("registerUsername");
						String strPasswd = registerBundle
								.getString("registerPasswd");
						// 保存用户注册信息
						DataPreferenceHelp.saveUsername(ActivityPublish.this,
								strUsername);
						// 执行登陆过程
						NotifyUtil.Dialogs.showSleepDialog(getParent(),
								getString(R.string.Tips_Login_Doing));
						logger.debug("strUsername=" + strUsername);
						// 设置登陆参数和回调handler
						LoginManager.getInstance().setParams(strUsername,
								strPasswd, mPublishHandler);
						// 登陆
						LoginManager.getInstance().Login(ActivityPublish.this);
					}
					break;
				case WHAT_REGISTER_FAILED:
					// When the network is up, the failure is reported as a problem with the
					// account details. Only when it is down is the network prompt opened.
					if (OtherUtil.isWiFiAnd3GAvailable(getParent())) {
						NotifyUtil.Toasts
								.showSingleToast(getParent(),
										getString(R.string.Tips_Login_Failed)
												+ "\n失败原因:请检查您的邮箱信息是否有误!");
					} else {
						NotifyUtil.Toasts
								.showSingleToast(getParent(),
										getString(R.string.Tips_Register_Failed)
												+ "\n失败原因:连接超时,网络尚未启动!");
						// 判断网络状况,弹出提示框
						NotifyUtil.Dialogs
								.showWiFiAnd3GUnvaliable(getParent());
					}
					break;
				// Code 101 carries no data; the city is re-read from preferences so the label
				// follows a location change.
				case 101:
					// 初始化所屏位置信息
					String city = DataPreferenceHelp.getCity(ActivityPublish.this);
					logger.debug("location change city=" + city);
					mTagTextView.setText(city);
					break;
				// This is the last link of the register-then-login chain. Cookie and username must
				// both be present before they are saved, and the upload that led to the login is
				// then queued without another press of the upload button.
				case Servers.LoginServer.WHAT_LOGIN_SUCCESS:
					// 登陆成功，保存帐号信息，进入正常服务流程
					Bundle loginSuccessBundle = msg.getData();
					if (loginSuccessBundle != null) {
						String strCookie = loginSuccessBundle
								.getString("cookie");
						String strUsername = loginSuccessBundle
								.getString("username");
						if (strCookie != null && strUsername != null) {
							// 保存cookie信息到sharedpreference
							DataPreferenceHelp.saveCookie(
									ActivityPublish.this, strCookie);
							// 保存用户名
							DataPreferenceHelp.saveUsername(
									ActivityPublish.this, strUsername);
							addUploadTask();
						} else {
							NotifyUtil.Toasts.showSingleToast(getParent(),
									getString(R.string.Tips_Login_DataFail));
						}
					} else {
						NotifyUtil.Toasts.showSingleToast(getParent(),
								getString(R.string.Tips_Login_DataFail));
					}
					break;
				// A true checkResult starts registration under a waiting dialog; a false one only
				// shows the server's checkMessage.
				case WHAT_CHECK_SUCCESS:
					// 后台验证帐号，成功进行注册,失败给提示
					Bundle checkBundle = msg.getData();
					if (checkBundle != null) {
						boolean checkResult = checkBundle
								.getBoolean("checkResult");
						String checkMessage = checkBundle
								.getString("checkMessage");
						if (checkResult) {
							// 进入注册流程
							NotifyUtil.Dialogs.showSleepDialog(getParent(),
									getString(R.string.Tips_Register_Doing));
							RegisterManager.getInstance().register();
						} else {
							NotifyUtil.Toasts.showSingleToast(getParent(),
									"帐户验证失败:" + checkMessage);
						}
					}
					break;
				// Unlike a negative check result, a failed check still goes on to registration.
				case WHAT_CHECK_FAILED:
					// 校验失败需重新注册
					NotifyUtil.Dialogs.showSleepDialog(getParent(),
							getString(R.string.Tips_Register_Doing));
					RegisterManager.getInstance().register();
					break;
				default:
					break;
				}
			}
		};
		// 将handler的引用传递给HandlerUtil，在这里初始化handler
		HandlerUtil.setPublishHandler(mPublishHandler);
		// 设置视频的缩略图
		setThumbnailBitmap();
	}

	/**
	 * Loads the path saved by the picker or recorder. When it is absent, ScreenService is asked to
	 * go back, and onCreate relies on the field staying null to stop.
	 */
	private void checkIfHasOldVideo() {
		mCameraVideoFilepath = DataPreferenceHelp.getUploadLastFilePath(this);
		logger.debug("mCameraVideoFilepath=" + mCameraVideoFilepath);
		if (mCameraVideoFilepath == null) {
			ScreenService.getInstance().back();
		}
	}

	/**
	 * Runs on a new thread because thumbnail extraction and file writes are slow. The sources are
	 * tried in order: the MediaStore mini thumbnail, the same again after a 1 s pause, a stored
	 * ".b.jpg" copy under PATH_THUMBNAIL, then the app's default image. The result is saved in two
	 * sizes and then scaled and rounded for display. It is called again after every new pick from
	 * onActivityResult.
	 */
	private void setThumbnailBitmap() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 启动后台服务
				startService(new Intent(getParent(), UploadService.class));
				// 加载之前搜索的结果
				mCity = DataPreferenceHelp.getCity(ActivityPublish.this);
				logger.debug("city=" + mCity);
				mThumbnailBitmap = ThumbnailUtils.createVideoThumbnail(
						mCameraVideoFilepath,
						MediaStore.Images.Thumbnails.MINI_KIND);
				// 如果失败延迟1s再做一次
				if (mThumbnailBitmap == null) {
					logger.error("thumbnailBitmap is null, PATH_UPLOAD_FILE="
							+ mCameraVideoFilepath);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
					mThumbnailBitmap = ThumbnailUtils.createVideoThumbnail(
							mCameraVideoFilepath,
							MediaStore.Images.Thumbnails.MINI_KIND);
					logger.error("thumbnailBitmap == null"
							+ (mThumbnailBitmap == null));
				} else {
					logger.debug("thumbnailBitmap getWidth="
							+ mThumbnailBitmap.getWidth() + ",getHeight="
							+ mThumbnailBitmap.getHeight());
				}
				// 缩略图还是为空，做进一步的尝试
				if (mThumbnailBitmap == null) {
					// The base name is the text from the last slash onward, slash included, plus
					// ".b", which is the same name the second save below passes to FileUtil.
					mThumbnailBitmap = BitmapFactory
							.decodeFile(TempData.DiskTemp.PATH_THUMBNAIL
									+ "/"
									+ mCameraVideoFilepath
											.substring(mCameraVideoFilepath
													.lastIndexOf("/")) + ".b"
									+ ".jpg");
				}
				// 还是不行，则用默认的图标吧
				if (mThumbnailBitmap == null) {
					mThumbnailBitmap = TempData.ImageTemp.AROUND_GALLERY_DEFAULT_THUMBNAIL;
				}
				// Write failures are ignored so the on-screen preview is still produced.
				try {
					FileUtil.saveBitmap2File(
							mCameraVideoFilepath
									.substring(mCameraVideoFilepath
											.lastIndexOf("/")),
							mThumbnailBitmap, ActivityPublish.this, 134, 100);
					FileUtil.saveBitmap2File(
							mCameraVideoFilepath
									.substring(mCameraVideoFilepath
											.lastIndexOf("/")) + ".b",
							mThumbnailBitmap, ActivityPublish.this, 480, 360);
				} catch (IOException e) {
				}
				// 缩放图片
				int thumbnailWidth = (int) (ScaleUtil.get_screen_width() - 200.0F);
				int thumbnailHeight = (int) (((double) thumbnailWidth / mThumbnailBitmap
						.getWidth()) * mThumbnailBitmap.getHeight());
				mThumbnailBitmap = Bitmap.createScaledBitmap(mThumbnailBitmap,
						thumbnailWidth, thumbnailHeight, true);
				// 切圆角
				mThumbnailBitmap = ScaleUtil.createCornerBitmap(
						mThumbnailBitmap, 6F);
				// Posting to the handler hands the finished bitmap to the handler's thread, where
				// the ImageView is updated.
				HandlerUtil.sendMessage(WHAT_LOAD_DATA_SUCCESS,
						mPublishHandler);
			}
		}).start();
	}

	/**
	 * Tapping an edit field selects its whole text so a default can be replaced in one go.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.EditText_ActivityPublish_Title:
			mTitleEditText.selectAll();
			break;
		case R.id.EditText_ActivityPublish_Tag:
			mTagEditText.selectAll();
			break;
		case R.id.Button_ActivityPublish_Upload:
			// 添加到上传队列，后台进行上传
			STAT.Statistics(STAT.ID_VIDEO_UPLOAD);
			TempData.StringTemp.addStatistics("J");
			// 没有打开网络则提示开启网络
			if (!OtherUtil.isWiFiAnd3GAvailable(this)) {
				// 判断网络状况,弹出提示框
				NotifyUtil.Dialogs.showWiFiAnd3GUnvaliable(getParent());
				break;
			}
			logger.debug("wifi is ative");
			// Queuing is skipped when the same local path is already among the first
			// getUploadSize() entries of the video list; the user is sent to the chooser overlay
			// instead.
			boolean isInCache = false;
			for (int i = 0, count = TempData.ListDataTemp.getUploadSize(); i < count; i++) {
				LPListVideo lpListVideo = TempData.ListDataTemp.getMyVideoList()
						.get(i);
				LPVideo lpVideo = lpListVideo.getLpVideo();
				if (lpListVideo != null && lpVideo != null
						&& lpVideo.getLocalPathVideo() != null
						&& lpVideo.getLocalPathVideo().equals(mCameraVideoFilepath)) {
					isInCache = true;
					break;
				}
			}
			if (isInCache) {
				NotifyUtil.Toasts.showSingleToast(getParent(), "此文件已在上传列表中");
				ScreenService.getInstance().showScreenOverlay(
						ActivityPublishPop.class);
				break;
			}
			// addUploadTask may open the login dialog instead, in which case the task is added
			// later from the WHAT_LOGIN_SUCCESS case.
			addUploadTask();
			break;
		case R.id.Button_ActivityPublish_Cancel:
			// 重新弹出对话框
			STAT.Statistics(STAT.ID_VIDEO_CHOOSE_ANOTHER);
			// Reopens the choose-or-record overlay so another video can be picked.
			ScreenService.getInstance().showScreenOverlay(
					ActivityPublishPop.class);
			break;
		default:
			break;
		}
	}

	/**
	 * 添加上传任务
	 */
	private void addUploadTask() {
		// 隐藏掉软键盘
		OtherUtil.hideKeyboard(getParent(), mTitleEditText);
		// 上传任务已经加入到后台上传
		String uploadTitle = mTitleEditText.getText().toString();
		String uploadTag = mTagEditText.getText().toString();
		// The city comes from the label filled by the load or location message, not from an edit
		// field.
		String uploadCity = mTagTextView.getText().toString();
		// An empty title stops with only a toast, and the path is kept so the user can retry.
		if (TextUtils.isEmpty(uploadTitle)) {
			NotifyUtil.Toasts.showSingleToast(
					ScreenService.getInstance().getMainActivity(),
					"标题不能为空>_<");
		} else {
			String cookie = DataPreferenceHelp.getCookie(this);
			String userid = DataPreferenceHelp.getUsername(this);
			// 添加任务前验证用户帐号信息是否存在
			if (cookie == null || userid == null) {
				TempData.StringTemp.addStatistics("K");
				NotifyUtil.Dialogs.showLoginDialog(mPublishHandler,
						getParent(), WHAT_REGISTER_SUCCESS, WHAT_REGISTER_FAILED,
						WHAT_CHECK_SUCCESS, WHAT_CHECK_FAILED);
			} else {
				// 构造临时LPVideo对象，放入数据库
				ArrayList<String> uploadTagArray = StringUtil
						.parseSpaceFromString(uploadTag, 3);
				LPLocation location = DataPreferenceHelp.getLocation(this);
				// The video starts in wait status, with the file size read from disk and the
				// current time. The same object goes to the database temp table and to the
				// TempData list before the broadcast.
				LPVideo lpVideo = new LPVideo(uploadTitle,
						uploadCity,
						uploadTagArray.get(0),
						uploadTagArray.get(1),
						uploadTagArray.get(2),
						0,
						new File(mCameraVideoFilepath).length(),
						userid,
						mCameraVideoFilepath,
						0l,
						LPVideo.LPVideoStatus.STATUS_UPLOAD_WAIT,
						"",
						location.getLatitude(),
						location.getLongitude(),
						"no content",
						System.currentTimeMillis(),
						location.getLocation(),
						"y",
						null);
				// 保存一份到临时表里
				DataBaseHelper.getInstance(this).updateOrInsertUploadTemp(lpVideo);
				// 静态变量中保存一份
				TempData.ListDataTemp.addUploadTemp(lpVideo);
				// 发送广播开始上传
				sendBroadcast(new Intent("com.altaria.lepai.ADD_NEW_TASK"));
				// 仅仅上传一次，最后再清空文件地址
				mCameraVideoFilepath = null;
				// Clearing both the field and the preference means reopening this screen finds no
				// path and goes straight back, so the same file is not offered again.
				DataPreferenceHelp.cleanUploadFilePath(this);
				ScreenService.getInstance().getMainActivity().jumpToMyVideo();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A null intent or URI, an unresolvable path or a missing file all end in the empty catch
		// and leave the current video unchanged. A valid pick replaces the path, saves it and
		// rebuilds the thumbnail.
		try {
			Uri uri = data.getData();
			if (uri == null) {
				throw new Exception();
			}
			String path = StringUtil.getVideoFilePathFromUri(this, uri);
			if (path == null || !new File(path).exists()) {
				throw new Exception();
			}
			mCameraVideoFilepath = path;
			DataPreferenceHelp.saveUploadLastFilePath(this, path);
			setThumbnailBitmap();
		} catch (Exception e) {

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Hides a field's hint while it has focus and restores it from resources when focus leaves.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		switch (v.getId()) {
		case R.id.EditText_ActivityPublish_Title:
			if (hasFocus) {
				mTitleEditText.setHint(null);
			} else {
				mTitleEditText.setHint(getString(R.string.Tips_Title));
			}
			break;
		case R.id.EditText_ActivityPublish_Tag:
			if (hasFocus) {
				mTagEditText.setHint(null);
			} else {
				mTagEditText.setHint(getString(R.string.Tips_Tag));
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	/**
	 * Both fields share this listener, so both are re-checked each time instead of using s: text
	 * is bold when a field is non-empty and normal when it is empty.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (TextUtils.isEmpty(mTitleEditText.getText())) {
			mTitleEditText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		} else {
			mTitleEditText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		}
		if (TextUtils.isEmpty(mTagEditText.getText())) {
			mTagEditText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		} else {
			mTagEditText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		}
	}
}
