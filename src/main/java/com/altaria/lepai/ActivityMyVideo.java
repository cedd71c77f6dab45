/*
 * Shows the signed-in user's videos as a list, fetching them from a server one page at a time on a
 * background thread and showing pending or running uploads next to finished videos. One Handler
 * built in initHandler is the hub: GetData, the image loader, the delete thread and the upload
 * side all post to it. The Handler changes the shared list in TempData.ListDataTemp on the UI
 * thread and then refreshes or rebuilds the adapter. onResume chooses between a first fetch, a
 * thumbnail reload or the not-logged-in layout, and stopping at the bottom of the list requests
 * the next page. While a delete runs, RENEW_LIST_DATA is false, so most messages are dropped until
 * WHAT_RENEW_DATA_ALL arrives.
 */
package com.altaria.lepai;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Video.Thumbnails;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.altaria.lepai.data.DataBaseHelper;
import com.altaria.lepai.data.DataPreferenceHelp;
import com.altaria.lepai.data.TempData;
import com.altaria.lepai.logger.Logger;
import com.altaria.lepai.net.HttpRequest;
import com.altaria.lepai.net.ImageLoadManager;
import com.altaria.lepai.net.threads.DeleteVideoThread;
import com.altaria.lepai.object.LPListVideo;
import com.altaria.lepai.object.LPLocation;
import com.altaria.lepai.object.LPVideo;
import com.altaria.lepai.object.ShareDialog;
import com.altaria.lepai.screens.Screen;
import com.altaria.lepai.screens.ScreenService;
import com.altaria.lepai.service.UploadService;
import com.altaria.lepai.utils.HandlerUtil;
import com.altaria.lepai.utils.NotifyUtil;
import com.altaria.lepai.utils.OtherUtil;
import com.altaria.lepai.utils.ScaleUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Serves as the scroll listener for the list, which drives paging, and as the click listener for
 * the login and register buttons.
 */
public class ActivityMyVideo extends Screen implements AbsListView.OnScrollListener,
		View.OnClickListener {

	private Logger logger = Logger.getLogger(ActivityMyVideo.class.getName());

	/**
	 * Public so the main screen can tag the messages it sends to this screen's handler;
	 * notifyOperatorToMainActivity uses the same code for messages going back, with the checked
	 * count in arg1.
	 */
	public static final int WHAT_OPERATOR_MENU = 0;

	/**
	 * These local codes share one switch with the numeric upload codes handled in initHandler, so
	 * they must stay distinct from 0 and from 100 to 105.
	 */
	private final int WHAT_LOAD_DATA_SUCCESS = 10;
	private final int WHAT_LOAD_DATA_FAILED = 11;

	private final int WHAT_RENEW_DATA = 12;
	private final int WHAT_RENEW_DATA_ALL = 13;

	/**
	 * Sent as the rows parameter. A page that returns fewer items ends paging: for example, 20
	 * requested and 13 returned sets mHasNext to false.
	 */
	private final int DEFAULT_PAGE_ROWS = 20; // 每页加载20条数据

	private MyVideoListAdapter mListAdapter;

	// 是否刷新数据
	public boolean RENEW_LIST_DATA;

	private ListView mListView;

	/**
	 * Cleared by GetData when a short page comes back. Set to true again in onCreate, and in
	 * onResume only when the shared list is empty. It gates onScrollStateChanged.
	 */
	private boolean mHasNext;

	private LinearLayout mNoVideoLayout;

	private LinearLayout mNoLoginLayout;

	private Button mLoginButton;

	private Button mRegisterButton;

	private TextView mLocationTextView;

	// 是否拖至最底端（若是则进行分页加载数据）
	private boolean mScrollEnd;

	// 当前所在的页面(初始为第一页)
	private int mPage;

	/**
	 * The number of rows the user has checked, kept by hand in the checkbox listener rather than
	 * counted from the list. Reset to 0 when a delete is confirmed; at 0, showDeleteVideoDialog
	 * does nothing.
	 */
	private int mCurrentCheckCount;

	/**
	 * Read again on every onResume. Null means no user is signed in, which shows the no-login
	 * layout and blocks paging.
	 */
	private String mUserid;

	/**
	 * Created on the UI thread in initHandler, so handleMessage runs there even when a worker
	 * thread posts to it.
	 */
	private Handler mUploadHandler;

	/**
	 * Set only from WHAT_OPERATOR_MENU bundles. While true, rows show checkboxes, control buttons
	 * ignore taps, row taps don't open details and scroll paging is suspended.
	 */
	private boolean mOperatorMenuShowing;

	public ActivityMyVideo() {
		super(ScreenType.TYPE_HOME, ActivityMyVideo.class.getCanonicalName());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_my_video);

		// 开启上传服务
		startService(new Intent(getParent(), UploadService.class));
		// 字符串统计相关
		TempData.StringTemp.addStatistics("1");
		// 初始控件
		mListView = (ListView) findViewById(R.id.ListView_MyVideo);
		mNoVideoLayout = (LinearLayout) findViewById(R.id.Layout_MyVideo_NoVideo);
		mNoLoginLayout = (LinearLayout) findViewById(R.id.Layout_MyVideo_NoLogin);
		mLoginButton = (Button) findViewById(R.id.Button_MyVideo_Login);
		mRegisterButton = (Button) findViewById(R.id.Button_MyVideo_Register);
		mLocationTextView = (TextView) findViewById(R.id.TextView_MyVideo_Location);
		// 设置初始界面
		mNoVideoLayout.setVisibility(View.GONE);
		mNoLoginLayout.setVisibility(View.GONE);
		// 注册监听
		mLoginButton.setOnClickListener(this);
		mRegisterButton.setOnClickListener(this);
		// 初始化数据
		RENEW_LIST_DATA = true;
		// Pages start at 1. GetData sends mPage, and the success case sets it to the returned page
		// plus one.
		mPage = 1;
		mHasNext = true;
		// 初始handler
		initHandler();
		// 检查网络
		if (!OtherUtil.isNetworkAvailable(this)) {
			// When offline no adapter is created here. The first message that reaches the handler
			// creates one, because notifyDataSetChanged builds an adapter whenever mListAdapter is
			// null.
			NotifyUtil.Dialogs.showWiFiAnd3GUnvaliable(getParent());
		} else {
			// 载入list数据 & 刷新数据
			notifyDataSetChanged(true);
		}
	}

	/**
	 * Builds the single Handler that every worker reports to and registers it through
	 * HandlerUtil.setUploadHandler. It must run before anything posts to mUploadHandler, which is
	 * why onCreate calls it before the first fetch. Every message that isn't dropped early ends in
	 * notifyDataSetChanged(renewAll): cases that set renewAll rebuild the adapter, and all others
	 * only refresh it.
	 */
	private void initHandler() {
		mUploadHandler = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				logger.debug("what=" + msg.what);
				// 取消Dialog
				NotifyUtil.Dialogs.cancelSleepDialog(getParent());
				boolean renewAll = false;
				// 获取数据
				Bundle bundle = msg.getData();

				switch (msg.what) {
				// 操作菜单显示状态变化或删除指示
				case WHAT_OPERATOR_MENU:
					// A message without a bundle leaves the previous menu state unchanged.
					if (bundle != null) {
						mOperatorMenuShowing = bundle.getBoolean(
								ActivityMain.KEY_MESSAGE_MENU_SHOW, false);
						boolean delete = bundle.getBoolean("delete", false);
						// Returns before the adapter refresh at the bottom; the confirmation
						// dialog decides what happens next.
						if (delete) {
							// 弹出确认框
							showDeleteVideoDialog();
							return;
						}
					}
					break;
				// ListView分页数据加载成功
				case WHAT_LOAD_DATA_SUCCESS:
					// While a delete is running, late page results are thrown away rather than
					// merged into the list being deleted from.
					if (!RENEW_LIST_DATA) {
						return;
					}
					// 页面数据在UI线程加入全局列表
					for (LPListVideo listVideo : (ArrayList<LPListVideo>) msg.obj) {
						// Skips videos whose id is already in the list, so a page fetched twice
						// adds nothing. Each check scans the whole list.
						if (!checkVideoIfExist(listVideo.getLpVideo().getVideoId())) {
							TempData.ListDataTemp.getMyVideoList().add(listVideo);
						}
					}
					// arg1 carries the page GetData requested. For example, loading page 2 sets
					// mPage to 3 for the next scroll fetch.
					mPage = msg.arg1 + 1;
					// Only an empty list after the merge shows the no-video layout together with
					// the saved location.
					if (TempData.ListDataTemp.getMyVideoList().size() == 0) {
						mNoLoginLayout.setVisibility(View.GONE);
						mNoVideoLayout.setVisibility(View.VISIBLE);
						displayLocation();
					} else {
						mNoLoginLayout.setVisibility(View.GONE);
						mNoVideoLayout.setVisibility(View.GONE);
					}
					// 成功后在进行图片加载
					ImageLoadManager.getInstance(true,
							TempData.ListDataTemp.getMyVideoList(),
							WHAT_RENEW_DATA, mUploadHandler).start();
					// The image loader above receives the same shared list and this handler, and
					// reports back with WHAT_RENEW_DATA. A plain page load only refreshes the
					// adapter.
					break;
				// ListView分页数据加载失败
				case WHAT_LOAD_DATA_FAILED:
					if (!RENEW_LIST_DATA) {
						return;
					}
					// The network dialog is extra; the empty or non-empty layout is still chosen
					// below from whatever the list already holds.
					if (!OtherUtil.isWiFiAnd3GAvailable(ActivityMyVideo.this)) {
						NotifyUtil.Dialogs
								.showWiFiAnd3GUnvaliable(getParent());
					}
					if (TempData.ListDataTemp.getMyVideoList().size() == 0) {
						mNoLoginLayout.setVisibility(View.GONE);
						mNoVideoLayout.setVisibility(View.VISIBLE);
						displayLocation();
					} else {
						mNoLoginLayout.setVisibility(View.GONE);
						mNoVideoLayout.setVisibility(View.GONE);
					}
					break;
				// Only reaches the refresh at the bottom, so bitmaps that the loader stored on
				// items become visible.
				case WHAT_RENEW_DATA:
					if (!RENEW_LIST_DATA) {
						return;
					}
					break;
				case WHAT_RENEW_DATA_ALL:
					// Marks the end of a delete: re-enables the other cases, rebuilds the adapter
					// and sends -1 as the count to the main screen's handler.
					RENEW_LIST_DATA = true;
					// 全部刷新
					renewAll = true;
					// 通知主界面操作(重置)
					notifyOperatorToMainActivity(-1);

					// Unlike the load cases, this case does not update the location text.
					if (TempData.ListDataTemp.getMyVideoList().size() == 0) {
						mNoLoginLayout.setVisibility(View.GONE);
						mNoVideoLayout.setVisibility(View.VISIBLE);
					} else {
						mNoLoginLayout.setVisibility(View.GONE);
						mNoVideoLayout.setVisibility(View.GONE);
					}
					break;
				// 上传成功
				case 100:
					if (!RENEW_LIST_DATA) {
						return;
					}
					// Forces a full adapter rebuild so the finished upload shows its new status.
					renewAll = true;
					NotifyUtil.Toasts.showSingleToast(getParent(), "成功上传一个视频^0^");
					break;

				// 上传失败
				case 101:
					if (!RENEW_LIST_DATA) {
						return;
					}
					// Replaced by the bundle value when a bundle exists; Bundle.getString returns
					// null for a missing key, so the toast can then show "null".
					String errorMessage = "未知";
					if (bundle != null) {
						errorMessage = bundle.getString("error_message");
					}
					// 删除最后一个temp
					TempData.ListDataTemp.removeUploadTempVideo();
					NotifyUtil.Toasts.showSingleToast(getParent(),
							"视频上传失败>_<\n错误类型:" + errorMessage);
					break;
				// 上传进度
				case 105:
					if (!RENEW_LIST_DATA) {
						return;
					}
					try {
						if (bundle != null) {
							long uploadSize = bundle.getLong("uploadSize");
							long fileSize = bundle.getLong("fileSize");
							logger.debug("uploadSize=" + uploadSize
									+ ",fileSize=" + fileSize);
							// A zero size in either field skips the update. The row's bar is later
							// computed in getView from the item's own upload and total sizes.
							if (uploadSize != 0 && fileSize != 0) {
								// 更新
								TempData.ListDataTemp
										.updateUploadingVideoProgress(uploadSize);
							}
						}

					} catch (Exception e) {

					}
					break;
				// 新增上传视频
				case 102:
					if (!RENEW_LIST_DATA) {
						return;
					}
					// A rebuild is needed so the new row appears. Both placeholder layouts are
					// hidden because the list is no longer empty.
					renewAll = true;
					mNoLoginLayout.setVisibility(View.GONE);
					mNoVideoLayout.setVisibility(View.GONE);
					logger.debug("WHAT_UPLOAD_ADD_NEW,listVideos' size="
							+ TempData.ListDataTemp.getMyVideoList().size());

					break;
				// 上传暂停
				case 104:
					if (!RENEW_LIST_DATA) {
						return;
					}
					NotifyUtil.Toasts.showSingleToast(getParent(), "视频暂停上传");
					// Marks the uploading entry as stopped in memory, then persists the last
					// upload entry through updateOrInsertUploadTemp so the paused state outlives
					// the process.
					TempData.ListDataTemp.updateUploadingVideoStatus(LPVideo.LPVideoStatus.STATUS_UPLOAD_STOP);
					DataBaseHelper dbHelper = DataBaseHelper
							.getInstance(ActivityMyVideo.this);
					dbHelper
							.updateOrInsertUploadTemp(TempData.ListDataTemp
									.getLastUploadVideoOfMyVideoList());
					break;
				default:
					break;
				}

				// Cases that returned early skip this, so neither a refresh nor a rebuild happens
				// for them.
				notifyDataSetChanged(renewAll);
			};
		};

		// Registered globally so components outside this screen can reach the same handler.
		HandlerUtil.setUploadHandler(mUploadHandler);
	}

	/**
	 * Re-reads the user id each time the screen comes back, so signing in or out elsewhere takes
	 * effect here. With an id and an empty shared list, it restarts paging from page 1 behind a
	 * sleep dialog. With items present, it only restarts thumbnail loading. Without an id, it
	 * shows the no-login layout.
	 */
	@Override
	protected void onResume() {
		// 获取userid
		mUserid = DataPreferenceHelp.getUsername(ActivityMyVideo.this);
		logger.debug("userid=" + mUserid);
		// 得到userid设定
		if (mUserid != null) {
			// 设置布局
			mNoLoginLayout.setVisibility(View.GONE);
			mNoVideoLayout.setVisibility(View.GONE);
			// 且当前数据为空进行加载其他数据
			if (TempData.ListDataTemp.getMyVideoList().size() == 0) {
				// 重置分页属性
				mPage = 1;
				// Must be reset before GetData starts, because the thread reads mPage when run
				// begins.
				mHasNext = true;
				// 加载Userid下的所有视频
				NotifyUtil.Dialogs.showSleepDialog(getParent());
				new GetData(mUserid).start();
			} else {
				// 非空则重新加载图片
				ImageLoadManager
						.getInstance(true,
								TempData.ListDataTemp.getMyVideoList(),
								WHAT_RENEW_DATA, mUploadHandler).start();
			}
		} else {
			// 不成功则显示未登录提示界面
			mNoLoginLayout.setVisibility(View.VISIBLE);
			// The cast assumes the no-login layout sits in a FrameLayout; its height is set at
			// runtime from ScaleUtil.
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mNoLoginLayout
					.getLayoutParams();
			lp.height = (int) ScaleUtil.NO_LOGIN_TOAST_HEIGHT;
			mNoLoginLayout.setLayoutParams(lp);
			mNoVideoLayout.setVisibility(View.GONE);
		}
		super.onResume();
	}

	/**
	 * Creates a new adapter on first use or when forceRenew is true, attaching it and the scroll
	 * listener to the ListView again. Otherwise it only asks the existing adapter to read the
	 * shared list again.
	 */
	private void notifyDataSetChanged(boolean forceRenew) {
		// 强制重置数据更新适配器
		if (mListAdapter == null || forceRenew) {
			mListAdapter = new MyVideoListAdapter();
			mListView.setAdapter(mListAdapter);
			mListView.setOnScrollListener(this);
		}
		mListAdapter.notifyDataSetChanged();
		logger.debug("--notifyDataSetChanged");
	}

	/**
	 * 检查Id是否已经存在
	 * 
	 * @param id
	 * @return true(存在) false(不存在)
	 */
	private boolean checkVideoIfExist(int id) {
		// A linear scan that compares video ids and returns on the first match; an empty list
		// gives false.
		for (LPListVideo listVideo : TempData.ListDataTemp.getMyVideoList()) {
			if (listVideo.getLpVideo().getVideoId() == id) {
				return true;
			}
		}
		return false;
	}

	/*
	 * 上传本地缓存视频提示 Dialog
	 */
	private void uploadTempLpVideos() {
		AlertDialog dialog = new AlertDialog.Builder(getParent())
				.setTitle(getString(R.string.Dialog_Title))
				.setMessage(getString(R.string.Tips_UploadTemp_Message))
				.setPositiveButton(
						getString(R.string.Tips_UploadTemp_Yes),
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}

						})
				.setNeutralButton(
						getString(R.string.Tips_UploadTemp_Delete),
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						})
				.setNegativeButton(
						getString(R.string.Tips_UploadTemp_No),
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						}).create();
		dialog.show();
	}

	/**
	 * Reads rows straight from TempData.ListDataTemp.getMyVideoList() on every call, so that list
	 * may only change on the UI thread and must be followed by a notify. getItem and getItemId
	 * return placeholders, so callers work by position.
	 */
	class MyVideoListAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private android.widget.AbsListView.LayoutParams lp;

		public MyVideoListAdapter() {
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Built once per adapter; every row gets the same fixed height from ScaleUtil.
			lp = new android.widget.AbsListView.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, (int) ScaleUtil.LIST_ITEM_HEIGHT);
		}

		@Override
		public int getCount() {
			return TempData.ListDataTemp.getMyVideoList().size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Binds one row. It reuses the row's ViewHolder, shows the checkbox according to menu
		 * mode, installs fresh click listeners that capture this position and item, picks a
		 * thumbnail, and then sets view visibility from the upload status.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// A null convertView means a new row: it is inflated once and its child views are
			// cached in the tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_my_video, null);
				holder = new ViewHolder();
				holder.titleTextView = (TextView) convertView
						.findViewById(R.id.TextView_MyVideo_Item_Title);
				holder.locationTextView = (TextView) convertView
						.findViewById(R.id.TextView_MyVideo_Item_Location);
				holder.uploadStatusTextView = (TextView) convertView
						.findViewById(R.id.TextView_MyVideo_Status);
				holder.locationImageView = (ImageView) convertView
						.findViewById(R.id.ImageView_MyVideo_Location);
				holder.thumbnailImageView = (ImageView) convertView
						.findViewById(R.id.ImageView_MyVideo_Item_Thumbnail);
				holder.contrlButton = (Button) convertView
						.findViewById(R.id.Button_MyVideo_Item_Contrl);
				holder.progressBar = (ProgressBar) convertView
						.findViewById(R.id.ProgressBar_MyVideo_Item);
				holder.itemLayout = (LinearLayout) convertView
						.findViewById(R.id.Layout_MyVideo_Item);
				holder.checkBox = (CheckBox) convertView
						.findViewById(R.id.CheckBox_MyVideo_Item);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Applied on every bind so recycled rows also get the fixed height.
			convertView.setLayoutParams(lp);
			holder.locationTextView.setHorizontallyScrolling(true);

			// 获取对象
			final LPListVideo listVideo = TempData.ListDataTemp
					.getMyVideoList().get(position);
			final LPVideo lpVideo = listVideo.getLpVideo();

			// 如果有Menu Operator，显示CheckBox
			if (mOperatorMenuShowing) {
				holder.checkBox.setVisibility(View.VISIBLE);
				logger.debug("position=" + position + ",check="
						+ listVideo.getMyVideoChoose());
				// Restored from the item's flag because a recycled view still carries the previous
				// row's check state.
				holder.checkBox.setChecked(listVideo.getMyVideoChoose());
			} else {
				holder.checkBox.setVisibility(View.GONE);
			}
			// Replaced on every bind so it updates the item currently shown in this recycled view.
			holder.checkBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					logger.debug("----- check" + holder.checkBox.isChecked());
					// isChecked already reflects the toggle from this click. For example, tapping
					// an unchecked box with the count at 2 marks the item, raises the count to 3
					// and sends 3 to the main screen.
					if (holder.checkBox.isChecked()) {
						listVideo.setMyVideoChoose(true);
						mCurrentCheckCount++;
					} else {
						listVideo.setMyVideoChoose(false);
						mCurrentCheckCount--;
					}
					notifyOperatorToMainActivity(mCurrentCheckCount);
				}
			});
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// In menu mode a row tap acts only on a checked box, unchecking it through
					// performClick, which runs the checkbox listener and its count update.
					if (mOperatorMenuShowing) {
						if (holder.checkBox.isChecked()) {
							holder.checkBox.performClick();
						}
					} else {
						// jumpToVideoInfo refuses items whose upload isn't finished, so tapping a
						// pending row does nothing.
						jumpToVideoInfo(position);
					}
				}
			});
			ViewGroup.LayoutParams contrlLp = holder.contrlButton.getLayoutParams();
			contrlLp.height = (int) ScaleUtil.BUTTON_LIST_ITEM_HEIGHT;
			contrlLp.width = (int) ScaleUtil.BUTTON_LIST_ITEM_WIDTH;
			holder.contrlButton.setLayoutParams(contrlLp);
			holder.locationImageView
					.setImageBitmap(TempData.ImageTemp.ICON_LOCATION);
			// 取数据
			final int status = lpVideo.getStatus();

			// status is captured at bind time, so the button acts on the state as of the last
			// adapter refresh; in menu mode it ignores taps.
			holder.contrlButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!mOperatorMenuShowing) {
						if (LPVideo.LPVideoStatus.STATUS_UPLOAD_ING == status) {// 暂停
							Runnable runnable;
							// 暂停上传
							NotifyUtil.Dialogs.showSleepDialog(getParent(),
									"暂停中...");
							runnable = new Runnable() {
								@Override
								public void run() {
									// 发送暂停上传操作
									Intent intent = new Intent(
											"com.altaria.lepai.STOP_UPLOAD");
									sendBroadcast(intent);
								}
							};
							// Called from a click on the UI thread, so runOnUiThread runs the
							// broadcast at once. The sleep dialog stays until the next message
							// reaches the handler, which cancels it first.
							runOnUiThread(runnable);
						} else if (LPVideo.LPVideoStatus.STATUS_UPLOAD_STOP == status) {
							Runnable runnable;
							// 开始上传
							NotifyUtil.Dialogs.showSleepDialog(getParent(),
									"启动上传中...");
							runnable = new Runnable() {
								@Override
								public void run() {
									// 发送开始上传操作
									Intent intent = new Intent(
											"com.altaria.lepai.START_UPLOAD");
									sendBroadcast(intent);
								}
							};
							runOnUiThread(runnable);
						} else {
							// 其他，分享
							ShareDialog shareDialog = new ShareDialog(
									getParent(), lpVideo);
							// Reached for every status other than uploading or stopped, which in
							// practice means rows showing the share button.
							shareDialog.show();
						}
					}
				}
			});
			// 视频标题
			String strTitle = lpVideo.getTitle();
			// 视频地点
			String strLocation = lpVideo.getLocation();
			// The thumbnail is chosen in order: the bitmap cached on the item, then a frame taken
			// from the local video file, then the default image.
			String localVideoPath = lpVideo.getLocalPathVideo();
			Bitmap defaultBitmap = TempData.ImageTemp.LIST_ITEM_THUMBNAIL_DEFAULT;
			if (TempData.ListDataTemp.getMyVideoList().get(position)
					.getBitmap() != null) {
				// 从list中获取bitmap（加速）
				holder.thumbnailImageView.setImageBitmap(TempData.ListDataTemp
						.getMyVideoList().get(position).getBitmap());
			}
			// 本地视频缩略图
			else if (localVideoPath != null) {
				// Decoded on the UI thread inside getView, then scaled, given rounded corners and
				// cached on the item so later binds take the first branch.
				Bitmap srcBitmap = ThumbnailUtils.createVideoThumbnail(
						localVideoPath, Thumbnails.MINI_KIND);
				if (srcBitmap != null) {
					logger.debug("thumbnailBitmap getWidth="
							+ srcBitmap.getWidth() + ",getHeight="
							+ srcBitmap.getHeight());
					srcBitmap = Bitmap.createScaledBitmap(srcBitmap,
							(int) ScaleUtil.IMAGE_LIST_ITEM_WIDTH,
							(int) ScaleUtil.IMAGE_LIST_ITEM_HEIGHT, true);
					srcBitmap = ScaleUtil.createCornerBitmap(srcBitmap, 10f);
					holder.thumbnailImageView.setImageBitmap(srcBitmap);
					listVideo.setBitmap(srcBitmap);
				} else {
					holder.thumbnailImageView.setImageBitmap(defaultBitmap);
				}
			}
			// 默认
			else {
				holder.thumbnailImageView.setImageBitmap(defaultBitmap);
			}
			logger.debug("position=" + position + ",status="
					+ lpVideo.getStatus());
			// Each case sets the visibility of every status-dependent view, because recycled rows
			// keep whatever the previous row left.
			switch (status) {
			// 上传失败
			case LPVideo.LPVideoStatus.STATUS_UPLOAD_FAILED:
				holder.contrlButton.setVisibility(View.GONE);
				holder.uploadStatusTextView.setText("上传失败");
				holder.locationImageView.setVisibility(View.GONE);
				holder.locationTextView.setVisibility(View.GONE);
				holder.uploadStatusTextView.setVisibility(View.VISIBLE);
				holder.progressBar.setVisibility(View.GONE);
				break;
			// 上传中
			case LPVideo.LPVideoStatus.STATUS_UPLOAD_ING:
				holder.contrlButton.setVisibility(View.VISIBLE);
				holder.uploadStatusTextView.setText("上传中...");
				holder.uploadStatusTextView.setVisibility(View.VISIBLE);
				holder.locationImageView.setVisibility(View.GONE);
				holder.locationTextView.setVisibility(View.GONE);
				holder.progressBar.setVisibility(View.VISIBLE);
				holder.contrlButton.setText("");
				holder.contrlButton.setBackgroundResource(R.drawable.btn_stop);
				// Percent done, truncated: for example, 3,500,000 uploaded of 10,000,000 gives
				// 35.0 and then 35.
				holder.progressBar
						.setProgress((int) (lpVideo.getUploadSize() * 100.0
								/ lpVideo.getSize()));
				break;
			// 等待上传
			case LPVideo.LPVideoStatus.STATUS_UPLOAD_WAIT:
				holder.contrlButton.setVisibility(View.VISIBLE);
				holder.uploadStatusTextView.setText("等待上传");
				holder.uploadStatusTextView.setVisibility(View.VISIBLE);
				holder.locationImageView.setVisibility(View.GONE);
				holder.locationTextView.setVisibility(View.GONE);
				holder.progressBar.setVisibility(View.GONE);
				holder.contrlButton.setVisibility(View.GONE);
				break;
			// 暂停上传
			case LPVideo.LPVideoStatus.STATUS_UPLOAD_STOP:
				holder.contrlButton.setVisibility(View.VISIBLE);
				holder.uploadStatusTextView.setText("暂停上传");
				holder.uploadStatusTextView.setVisibility(View.VISIBLE);
				holder.progressBar.setVisibility(View.VISIBLE);
				holder.locationImageView.setVisibility(View.GONE);
				holder.locationTextView.setVisibility(View.GONE);
				holder.contrlButton.setText("");
				holder.contrlButton.setBackgroundResource(R.drawable.btn_start);
				holder.progressBar
						.setProgress((int) (lpVideo.getUploadSize() * 100.0
								/ lpVideo.getSize()));
				break;
			// Covers finished videos: a share button and the location are shown, and the progress
			// bar is INVISIBLE so it keeps its space in the layout.
			default:
				holder.contrlButton.setVisibility(View.VISIBLE);
				holder.uploadStatusTextView.setVisibility(View.GONE);
				holder.progressBar.setVisibility(View.INVISIBLE);
				holder.contrlButton.setText("分享");
				holder.locationImageView.setVisibility(View.VISIBLE);
				holder.locationTextView.setVisibility(View.VISIBLE);
				holder.contrlButton.setBackgroundResource(R.drawable.btn_1);
				break;
			}
			// 数据绑定
			holder.titleTextView.setText(strTitle);
			holder.locationTextView.setText(strLocation);
			return convertView;
		}

		/**
		 * Holds the looked-up child views of one inflated row, so recycled rows skip findViewById.
		 */
		class ViewHolder {
			LinearLayout itemLayout;
			TextView titleTextView;
			ImageView locationImageView;
			TextView locationTextView;
			ImageView thumbnailImageView;
			Button contrlButton;
			ProgressBar progressBar;
			CheckBox checkBox;
			TextView uploadStatusTextView;
		}
	}

	// 上拉加载数据
	class GetData extends Thread {
		private String userid = null;

		public GetData(String userid) {
			this.userid = userid;
		}

		/**
		 * Fetches one page on the worker thread. It builds the query from the user id, page and
		 * row count, parses the reply as a JSON array, writes each parsed video to the local
		 * database, and posts the list with the requested page in arg1 instead of touching the
		 * shared list. Any failure, including a null reply, is reported as WHAT_LOAD_DATA_FAILED.
		 */
		public void run() {
			try {
				int row = DEFAULT_PAGE_ROWS;
				// Read once so the page requested and the page reported in arg1 always match.
				int page = mPage;
				ArrayList<LPListVideo> listVideos = new ArrayList<LPListVideo>();
				String params = "userid=" + userid + "&page=" + page
						+ "&rows=" + row + "&&i=c";
				String resultJson = HttpRequest.sendGetRequest(
						"http://mobile.example/lepai/api/lepai_search_video.php", params);
				logger.debug("response=" + resultJson);
				// 数据处理
				if (resultJson == null)
					throw new JSONException("");
				// A null reply was already turned into a JSONException above, so it takes the
				// failure path.
				final JSONArray jsobArray = new JSONArray(resultJson);
				int length = jsobArray.length();
				// 数据不足情况下不继续加载
				if (length < DEFAULT_PAGE_ROWS) {
					// For example, 20 rows asked and 7 returned stops scroll paging; only
					// onResume, with an empty list, turns it back on.
					mHasNext = false;
				}
				for (int i = 0; i < length; i++) {
					LPVideo lpVideo = OtherUtil.parseLPVideoJsonData(jsobArray
							.getJSONObject(i));
					// Entries that fail to parse are skipped but still counted in length, so they
					// still count toward the short-page test above.
					if (lpVideo == null) {
						logger.error("lpvide=null,i=" + i);
						continue;
					}
					logger.debug("lpVideo id=" + lpVideo.getVideoId());
					// 全局数据
					LPListVideo listVideo = new LPListVideo();
					listVideo.setLpVideo(lpVideo);
					// 交给handler加入全局列表
					listVideos.add(listVideo);
					// 本地存储
					DataBaseHelper dbHelper = DataBaseHelper
							.getInstance(ActivityMyVideo.this);
					// Saved before the handler merges the page, so the database can hold videos
					// that the success case later drops as duplicates or while a delete runs.
					dbHelper.updateOrInsertUpload(lpVideo);
				}
				mUploadHandler.obtainMessage(WHAT_LOAD_DATA_SUCCESS, page, 0,
						listVideos).sendToTarget();
			} catch (JSONException e) {
				mUploadHandler.sendEmptyMessage(WHAT_LOAD_DATA_FAILED);
			} catch (Exception e) {
				mUploadHandler.sendEmptyMessage(WHAT_LOAD_DATA_FAILED);
			}
		};
	};

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// True once the last visible index reaches the total. For example, first 10, visible 8 and
		// total 18 gives 18 <= 18, so the list is at its end. An empty list always counts as the
		// end.
		if (totalItemCount <= firstVisibleItem + visibleItemCount) {
			mScrollEnd = true;
		} else {
			mScrollEnd = false;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 是否拖至底部&&可加载数据&&menu operator不显示时
		if (scrollState == SCROLL_STATE_IDLE && mScrollEnd && mHasNext
				&& !mOperatorMenuShowing && mUserid != null) {
			// Fires only when scrolling stops at the bottom, more pages exist, menu mode is off
			// and a user is signed in.
			NotifyUtil.Dialogs.showSleepDialog(getParent(), "加载视频数据中,请稍候...");
			new GetData(mUserid).start();
		}
	}

	/**
	 * Opens details only for items with status STATUS_UPLOAD_SUCCESS or STATUS_UPLOAD_DEFAULT. The
	 * video goes through the static TempData.ListDataTemp.SHOWING_LPVIDEO, while the bundle
	 * carries only author=true.
	 */
	private void jumpToVideoInfo(int position) {
		// 实例化数据对象
		if (TempData.ListDataTemp.getMyVideoList().get(position) == null) {
			logger.debug("is null");
			return;
		}
		final int status = TempData.ListDataTemp.getMyVideoList()
				.get(position).getLpVideo().getStatus();
		logger.debug("status=" + status);
		// 当上传中或上传等待中，不进入视频详情界面
		if (status != LPVideo.LPVideoStatus.STATUS_UPLOAD_SUCCESS && status != LPVideo.LPVideoStatus.STATUS_UPLOAD_DEFAULT) {
			logger.debug("not success");
			return;
		} else {
			TempData.ListDataTemp.SHOWING_LPVIDEO = TempData.ListDataTemp
					.getMyVideoList().get(position).getLpVideo();
			// 跳转视频信息详情页
			Bundle bundle = new Bundle();
			bundle.putBoolean("author", true);
			// FLAG_ACTIVITY_CLEAR_TOP is passed along to ScreenService with the target class.
			ScreenService.getInstance().show(ActivityVideoInfo.class, bundle,
					Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
	}

	/**
	 * Posts a new Message to the main screen's handler with WHAT_OPERATOR_MENU and the given count
	 * in arg1.
	 */
	private void notifyOperatorToMainActivity(int currectOperatorNum) {
		Message msg = new Message();
		msg.what = WHAT_OPERATOR_MENU;
		msg.arg1 = currectOperatorNum;
		HandlerUtil.sendMessage(msg, HandlerUtil.getMainHandler());
	}

	/**
	 * Does nothing when no rows are checked. On confirm, the whole shared list goes to
	 * DeleteVideoThread together with WHAT_RENEW_DATA_ALL and this handler as its completion
	 * target.
	 */
	private void showDeleteVideoDialog() {
		if (mCurrentCheckCount == 0) {
			return;
		}
		// 弹出确认框
		AlertDialog alertDialog = new AlertDialog.Builder(getParent())
				.setTitle("客户端提示")
				.setMessage("确定删除 " + mCurrentCheckCount + " 个视频?")
				.setPositiveButton("删除", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						NotifyUtil.Dialogs.showSleepDialog(getParent(),
								"操作中...");
						// Cleared before the thread starts so that page, progress and upload
						// messages arriving during the delete are dropped until
						// WHAT_RENEW_DATA_ALL sets it again.
						RENEW_LIST_DATA = false;
						// 删除
						mCurrentCheckCount = 0;
						new DeleteVideoThread(mUserid, TempData.ListDataTemp
								.getMyVideoList(), WHAT_RENEW_DATA_ALL,
								mUploadHandler).start();
					}
				}).setNegativeButton("取消", null).create();
		alertDialog.show();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.Button_MyVideo_Login:
			// Both buttons set which tab the account screen opens on before switching to it
			// through the main activity.
			TempData.CacheData.ACTIVITY_ACOUNT_SHOW_LOGIN_TAB = true;
			ScreenService.getInstance().getMainActivity().jumpToAccount();
			break;
		case R.id.Button_MyVideo_Register:
			TempData.CacheData.ACTIVITY_ACOUNT_SHOW_LOGIN_TAB = false;
			ScreenService.getInstance().getMainActivity().jumpToAccount();
			break;
		default:
			break;
		}

	}

	/**
	 * Shows the location saved in preferences when one exists, otherwise a placeholder saying the
	 * location is being found. Called only when a load leaves the list empty.
	 */
	private void displayLocation() {
		LPLocation lpLocation = DataPreferenceHelp
				.getLocation(ActivityMyVideo.this);
		if (lpLocation != null && lpLocation.getLocation() != null) {
			mLocationTextView.setText("您正在" + lpLocation.getLocation());
		} else {
			mLocationTextView.setText("正在定位您的位置...");
		}
	}
}
