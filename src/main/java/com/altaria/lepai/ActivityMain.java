/*
 * Hosts the app's screens inside an ActivityGroup and switches between them from a five-button
 * bottom bar, through ScreenService, keeping one button at a time in its focused background. A
 * second strip with delete and cancel buttons overlays the bar while the video list is in edit
 * mode. The menu and back keys open and close that strip, and messages posted to the main Handler
 * registered with HandlerUtil update its delete label. The activity also starts location updates
 * and forwards each fix, scaled to E6 integers, to the around screen's handler. On creation it
 * shows the around screen and, on a first launch, the guide page.
 */
package com.altaria.lepai;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.altaria.lepai.data.DataPreferenceHelp;
import com.altaria.lepai.data.TempData;
import com.altaria.lepai.location.LocationSynManager;
import com.altaria.lepai.location.OnLocationListener;
import com.altaria.lepai.logger.Logger;
import com.altaria.lepai.net.ParseLocationManager;
import com.altaria.lepai.net.STAT;
import com.altaria.lepai.net.threads.UpdateThread;
import com.altaria.lepai.object.LPGeoPoint;
import com.altaria.lepai.receiver.WifiReceiver;
import com.altaria.lepai.screens.ScreenService;
import com.altaria.lepai.utils.HandlerUtil;
import com.altaria.lepai.utils.NotifyUtil;
import com.altaria.lepai.utils.OtherUtil;
import com.altaria.lepai.utils.ScaleUtil;

import weibo4andriod.Weibo;

public class ActivityMain extends ActivityGroup implements View.OnClickListener, OnLocationListener
{

	/**
	 * Message what code for the main handler. arg1 carries the selection count that drives the
	 * delete button.
	 */
	public static final int WHAT_BOTTOM_OPERATOR_LAYOUT = 0;

	private static Logger logger = Logger.getLogger(ActivityMain.class.getName());

	//底部条的布局
	LinearLayout mBottomLayout;

	LinearLayout mMainLayout;

	//底部条按钮
	Button mBottomBarMyImageView;

	Button mBottomBarAroundImageView;

	Button mBottomBarPublishImageView;

	Button mBottomBarNewsImageView;

	Button mBottomBarAccountImageView;

	//底部执行者布局
	LinearLayout mBottomOperatorLayout;

	//底部删除文字
	Button mBottomOperatorDeleteTextView;

	//底部取消文字
	Button mBottomOperatorCancelTextView;

	/**
	 * Set on a back key DOWN. A back UP acts only while this is true, so an UP whose DOWN this
	 * activity never saw is ignored.
	 */
	private boolean mReturn;

	Bitmap mFloatBottomBitmap;

	Drawable drawable;

	//最后点击的底部按钮的正常背景
	private int mBottomLastFocusResource;

	/**
	 * Paired with mBottomLastFocusResource. This is the button now showing its focused background,
	 * and that field holds the normal background to restore when another button takes focus.
	 */
	private Button mBottomLastFocusView;

	private Handler mMainHandler;

	public static String KEY_MESSAGE_MENU_SHOW = "menuShow";

	public static String KEY_MESSAGE_MENU_NOTIFY = "notify";

	/**
	 * Every notifyMyVideoListScreen call replaces both of these with a new Bundle and Message
	 * before sending.
	 */
	private Bundle mMenuBundle;

	private Message mMenuMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// The weibo4j library reads its OAuth consumer credentials from these system properties,
		// so they are set once at startup.
		System.setProperty("weibo4j.oauth.consumerKey", Weibo.CONSUMER_KEY_SINA);
		System.setProperty("weibo4j.oauth.consumerSecret", Weibo.CONSUMER_SECRET_SINA);

		mReturn = false;

		//加载底部可点击view
		mBottomLayout = (LinearLayout) findViewById(R.id.Layout_ActivityMain_Bottom);
		mBottomBarMyImageView = (Button) findViewById(R.id.ImageView_BottomBar_My);
		mBottomBarAroundImageView = (Button) findViewById(R.id.ImageView_BottomBar_Around);
		mBottomBarPublishImageView = (Button) findViewById(R.id.ImageView_BottomBar_Publish);
		mBottomBarNewsImageView = (Button) findViewById(R.id.ImageView_BottomBar_News);
		mBottomBarAccountImageView = (Button) findViewById(R.id.ImageView_BottomBar_Account);
		//加载可点击的view
		mBottomOperatorLayout = (LinearLayout) findViewById(R.id.Layout_ActivityMain_Bottom_Operator);
		mBottomOperatorDeleteTextView = (Button) findViewById(R.id.Button_BottomBar_Delete);
		mBottomOperatorCancelTextView = (Button) findViewById(R.id.Button_BottomBar_Cancel);

		//处理handler的接收与发送业务
		initHandler();

		//处理页面的view
		initUI();

		//定位处理类
		LocationSynManager mLocationSynManager = LocationSynManager.getInstance(this);
		// Callbacks from this manager arrive at the OnLocationListener methods below, and each
		// valid fix is forwarded to the around screen's handler.
		mLocationSynManager.setOnLocationListener(this);
		mLocationSynManager.startLocate();

		//首次检查SD卡是否被占用
		if (!OtherUtil.isSdcardMounted())
		{
			// The warning is only a toast, and startup continues without the card.
			NotifyUtil.Toasts.showSingleToast(this, "检测到您的SD卡被占用!\n图片及录制视频效果受影响!");
		}

		//设置底部默认背景为“周围”
		mBottomLastFocusView = mBottomBarAroundImageView;
		//初始第一次选中默认为周围
		mBottomLastFocusResource = R.drawable.bg_bottom_bar_around;
		//设置底部默认背景，周围的选中背景
		mBottomLastFocusView.setBackgroundResource(R.drawable.bg_bottom_bar_around_focus);

		//加载默认布局
		ScreenService.getInstance().setMainActivity(this);
		// ScreenService must hold this activity before it shows anything. The first screen matches
		// the around button focused above, is shown on the UI thread, and any exception from the
		// call is ignored.
		try
		{
			ScreenService.getInstance().runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					ScreenService.getInstance().show(ActivityAround.class);
				}
			});
		}
		catch (Exception e)
		{
		}

		//引导页
		if (DataPreferenceHelp.isFirstOpen(this))
		{
			// The guide starts as a separate activity on top of this one, with a fade-in and
			// fade-out transition.
			Intent intent = new Intent(this, ActivityGuide.class);
			startActivity(intent);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}

		// The update check runs on its own thread, so onCreate returns without waiting for it.
		new UpdateThread().start();

	}

	/*
	 * 
	 * 方法说明：
	 * 初始化主线程handler
	 * 
	 */
	private void initHandler()
	{
		//主线程的handler，处理此线程业务消息
		mMainHandler = new Handler()
		{

			// Runs on the main thread, because the Handler is created in onCreate with that
			// thread's Looper.
			@Override
			public void handleMessage(Message msg)
			{
				// The two case constants must differ for this switch to compile, so a Wi-Fi
				// message never reaches the delete-count branch.
				switch (msg.what)
				{
				case WHAT_BOTTOM_OPERATOR_LAYOUT:
					// Count updates are ignored while the edit strip is hidden.
					if (mBottomOperatorLayout.getVisibility() == View.VISIBLE)
					{
						// An arg1 above zero is a selection count. For example, 3 gives the label
						// 删除(3), white text and a live click listener.
						if (msg.arg1 > 0)
						{
							mBottomOperatorDeleteTextView.setText("删除(" + msg.arg1 + ")");
							mBottomOperatorDeleteTextView.setTextColor(Color.WHITE);
							mBottomOperatorDeleteTextView.setOnClickListener(ActivityMain.this);
							mBottomOperatorDeleteTextView.setClickable(true);
						}
						else if (msg.arg1 <= -1)
						{
							// Any negative arg1 closes the edit strip and resets the label.
							mBottomOperatorDeleteTextView.setText("删除");
							mBottomOperatorLayout.setVisibility(View.GONE);
							mBottomOperatorDeleteTextView.setClickable(false);
						}
						else
						{
							// Zero selected keeps the strip open but greys out and disables
							// delete.
							mBottomOperatorDeleteTextView.setText("删除");
							mBottomOperatorDeleteTextView.setTextColor(getResources().getColor(R.color.gray_777777));
							mBottomOperatorDeleteTextView.setOnClickListener(null);
							mBottomOperatorDeleteTextView.setClickable(false);
						}
					}
					break;
				// Location is requested again after a Wi-Fi state change.
				case WifiReceiver.WHAT_WIFI_STATE_CHANGE:
					//重新定位
					LocationSynManager.getInstance(ActivityMain.this).startLocate();
					break;
				}
			}

		};
		// Publishes the handler so other components can post to it through HandlerUtil.
		HandlerUtil.setMainHandler(mMainHandler);
	}

	private void initUI()
	{
		//底部条布局
		FrameLayout.LayoutParams mBottomLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, (int) ScaleUtil.BOTTON_BOTTOM_BAR_HEIGHT);
		// Both strips share this one params object, so they take the same full width and scaled
		// height. The edit strip starts hidden.
		mBottomLayout.setLayoutParams(mBottomLayoutParams);
		mBottomOperatorLayout.setLayoutParams(mBottomLayoutParams);
		mBottomOperatorLayout.setVisibility(View.GONE);

		//底部可点击布局
		LinearLayout.LayoutParams mBottomOperatorButtonLayoutParams = new LinearLayout.LayoutParams((int) ScaleUtil.BUTTON_BOTTOM_BAR_OPERATOR_WIDTH, (int) ScaleUtil.BUTTON_BOTTOM_BAR_OPERATOR_HEIGHT);
		mBottomOperatorDeleteTextView.setLayoutParams(mBottomOperatorButtonLayoutParams);
		mBottomOperatorCancelTextView.setLayoutParams(mBottomOperatorButtonLayoutParams);

		//底部按钮布局
		LinearLayout.LayoutParams mBottomBarButtonLayoutParams = new LinearLayout.LayoutParams((int) ScaleUtil.BOTTON_BOTTOM_BAR_WIDTH, (int) ScaleUtil.BOTTON_BOTTOM_BAR_HEIGHT);
		mBottomBarMyImageView.setLayoutParams(mBottomBarButtonLayoutParams);
		mBottomBarAroundImageView.setLayoutParams(mBottomBarButtonLayoutParams);
		mBottomBarPublishImageView.setLayoutParams(mBottomBarButtonLayoutParams);
		mBottomBarNewsImageView.setLayoutParams(mBottomBarButtonLayoutParams);
		mBottomBarAccountImageView.setLayoutParams(mBottomBarButtonLayoutParams);

		//给底部条按钮监听事件
		mBottomBarMyImageView.setOnClickListener(this);
		mBottomBarAroundImageView.setOnClickListener(this);
		mBottomBarPublishImageView.setOnClickListener(this);
		mBottomBarNewsImageView.setOnClickListener(this);
		mBottomBarAccountImageView.setOnClickListener(this);
		// Delete starts with no listener. The main handler attaches one only when the selection
		// count is positive.
		mBottomOperatorDeleteTextView.setOnClickListener(null);
		mBottomOperatorCancelTextView.setOnClickListener(this);
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v)
	{
		//如果点击了当前页
		if (mBottomLastFocusView == v)
		{
			// Tapping the button that already has focus does nothing, so the current screen is not
			// shown again.
			return;
		}
		//检测网络是否可用
		if (!OtherUtil.isNetworkAvailable(this))
		{
			// The dialog only informs the user, and the navigation below still runs without a
			// network.
			NotifyUtil.Dialogs.showWiFiAnd3GUnvaliable(this);
		}
		switch (v.getId())
		{
		case R.id.ImageView_BottomBar_My: //点击了我的视频
			STAT.Statistics(STAT.ID_MY);
			jumpToMyVideo();
			break;
		case R.id.ImageView_BottomBar_Around: //点击了周围的视频
			STAT.Statistics(STAT.ID_AROUND);
			jumpToAround();
			break;
		case R.id.ImageView_BottomBar_Publish: //点击了中间发布视频
		{
			STAT.Statistics(STAT.ID_PUBLISH);
			//发布弹出页已在最上层时，收回
			if (ScreenService.getInstance().getLastScreen() != null)
			{
				// The publish button toggles. When the publish pop-up overlay is the top screen,
				// back() closes it and nothing else happens.
				String topClass = ScreenService.getInstance().getLastScreen().getClass().getName();
				logger.debug("topClass=" + topClass);
				if (topClass != null)
				{
					if (topClass.equals("com.altaria.lepai.ActivityPublishPop"))
					{
						ScreenService.getInstance().back();
						return;
					}
				}
			}
			// A stored last-upload path sends the user straight to the publish screen instead of
			// the pop-up.
			String uploadLastFilePath = DataPreferenceHelp.getUploadLastFilePath(this);
			if (uploadLastFilePath != null)
			{
				jumpToCenter();
				return;
			}

			//跳转到发布跳转页面
			ScreenService.getInstance().showScreenOverlay(ActivityPublishPop.class);
			// The pop-up is shown as an overlay, and the bar's focus is left unchanged.
			break;
		}
		case R.id.ImageView_BottomBar_News: //点击信鸽新消息
			STAT.Statistics(STAT.ID_NEW);
			jumpToNews();
			break;
		case R.id.ImageView_BottomBar_Account: //点击我的账户
			STAT.Statistics(STAT.ID_ACCOUNT);
			jumpToAccount();
			break;
		case R.id.Button_BottomBar_Delete:
		{
			// Asks the video list, through the upload handler, to delete its selection. The
			// "delete" key sets this apart from the show/hide messages sent with the same what
			// code.
			Bundle data = new Bundle();
			data.putBoolean("delete", true);
			Message msg = new Message();
			msg.what = ActivityMyVideo.WHAT_OPERATOR_MENU;
			msg.setData(data);
			HandlerUtil.sendMessage(msg, HandlerUtil.getUploadHandler());
			break;
		}
		case R.id.Button_BottomBar_Cancel:
			// Cancel closes the strip and tells the list to leave its menu state.
			mBottomOperatorLayout.setVisibility(View.GONE);
			notifyMyVideoListScreen(false);
			break;
		}
	}

	/*
	 * 
	 * 方法说明：
	 * 跳转到“信鸽新消息”
	 * 
	 */
	public void jumpToNews()
	{
		//将历史被选中变为正常状态
		mBottomLastFocusView.setBackgroundResource(mBottomLastFocusResource);
		//将最后被选中的view置为本次点击的按钮
		mBottomLastFocusView = mBottomBarNewsImageView;
		//记录本次点击按钮的正常背景
		mBottomLastFocusResource = R.drawable.bg_bottom_bar_news;
		//此次点击后设置按钮为选中状态
		mBottomBarNewsImageView.setBackgroundResource(R.drawable.bg_bottom_bar_news_focus);

		// Every jump method follows the same order: restore the old button's normal background,
		// record the new button and its normal background, apply its focus background, then show
		// the screen.
		ScreenService.getInstance().show(ActivityNews.class);
	}

	/*
	 * 
	 * 方法说明：
	 * 跳转到“我的视频”
	 * 
	 */
	public void jumpToMyVideo()
	{
		//将历史被选中变为正常状态
		mBottomLastFocusView.setBackgroundResource(mBottomLastFocusResource);
		//将最后被选中的view置为本次点击的按钮
		mBottomLastFocusView = mBottomBarMyImageView;
		//记录本次点击按钮的正常背景
		mBottomLastFocusResource = R.drawable.bg_bottom_bar_my;
		//此次点击后设置按钮为选中状态
		mBottomBarMyImageView.setBackgroundResource(R.drawable.bg_bottom_bar_my_focus);

		ScreenService.getInstance().show(ActivityMyVideo.class);
	}

	/*
	 * 
	 * 方法说明：
	 * 跳转到“周围视频”
	 * 
	 */
	public void jumpToAround()
	{
		//将历史被选中变为正常状态
		mBottomLastFocusView.setBackgroundResource(mBottomLastFocusResource);
		//将最后被选中的view置为本次点击的按钮
		mBottomLastFocusView = mBottomBarAroundImageView;
		//记录本次点击按钮的正常背景
		mBottomLastFocusResource = R.drawable.bg_bottom_bar_around;
		//此次点击后设置按钮为选中状态
		mBottomBarAroundImageView.setBackgroundResource(R.drawable.bg_bottom_bar_around_focus);
		//跳转到周围页面
		ScreenService.getInstance().show(ActivityAround.class);
	}

	/*
	 * 
	 * 方法说明：
	 * 
	 * 发布页跳转
	 * 
	 */
	public void jumpToCenter()
	{
		//将历史被选中变为正常状态
		mBottomLastFocusView.setBackgroundResource(mBottomLastFocusResource);
		//将最后被选中的view置为本次点击的按钮
		mBottomLastFocusView = mBottomBarPublishImageView;
		//记录本次点击按钮的正常背景
		mBottomLastFocusResource = R.drawable.bg_bottom_bar_publish;
		//此次点击后设置按钮为选中状态
		mBottomBarPublishImageView.setBackgroundResource(R.drawable.bg_bottom_bar_publish_focus);
		// Shown with FLAG_ACTIVITY_CLEAR_TOP, as are both account screens below.
		ScreenService.getInstance().show(ActivityPublish.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	/*
	 * 
	 * 方法说明：
	 * 
	 * 
	 * 个人账号跳转
	 * 
	 */
	public void jumpToAccount()
	{
		String cookie = DataPreferenceHelp.getCookie(this);
		String username = DataPreferenceHelp.getUsername(this);
		logger.debug("jumpToAccount,cookie=" + cookie + ",username=" + username);
		// If either the stored cookie or the stored username is null, ActivityAccount is shown. If
		// both are present, ActivityAccountManager is shown. Both branches update the bar focus
		// the same way.
		if (cookie == null || username == null)
		{
			//将历史被选中变为正常状态
			mBottomLastFocusView.setBackgroundResource(mBottomLastFocusResource);
			//记录本次点击按钮的正常背景
			mBottomLastFocusResource = R.drawable.bg_bottom_bar_account;
			mBottomLastFocusView = mBottomBarAccountImageView;
			//此次点击后设置按钮为选中状态
			mBottomBarAccountImageView.setBackgroundResource(R.drawable.bg_bottom_bar_account_focus);
			ScreenService.getInstance().show(ActivityAccount.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		else
		{
			//将历史被选中变为正常状态
			mBottomLastFocusView.setBackgroundResource(mBottomLastFocusResource);
			//记录本次点击按钮的正常背景
			mBottomLastFocusResource = R.drawable.bg_bottom_bar_account;
			//将最后被选中的view置为本次点击的按钮
			mBottomLastFocusView = mBottomBarAccountImageView;
			//此次点击后设置按钮为选中状态
			mBottomBarAccountImageView.setBackgroundResource(R.drawable.bg_bottom_bar_account_focus);
			ScreenService.getInstance().show(ActivityAccountManager.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// The top screen's class name decides how the menu key behaves below. It is read on every
		// key event.
		String topClass = ScreenService.getInstance().getLastScreen().getClass().getName();
		logger.debug("topClass=" + topClass);
		switch (event.getKeyCode())
		{
		case KeyEvent.KEYCODE_HOME:
			//显示本应用程序到通知栏
			NotifyUtil.Notifications.showNotification(getParent(), NotifyUtil.Notifications.NOTIFY_RUNNING_ID, R.drawable.icon, "i拍正在运行", "乐享生活", getIntent(), 18);
			// Home is consumed after posting a notification built with this activity's intent.
			return true;
		case KeyEvent.KEYCODE_MENU:
			// Menu acts only on key release. A press while the strip is open closes it and
			// notifies the list with false.
			if (event.getAction() == KeyEvent.ACTION_UP)
			{
				//删除操作栏已显示时，收回
				if (mBottomOperatorLayout.getVisibility() == View.VISIBLE)
				{
					notifyMyVideoListScreen(false);
					mBottomOperatorLayout.setVisibility(View.GONE);
					break;
				}

				if (topClass != null)
				{
					// The edit strip opens only when the video list screen is on top, and on other
					// screens menu does nothing here.
					if (topClass.equals("com.altaria.lepai.ActivityMyVideo"))
					{
						notifyMyVideoListScreen(true);
						mBottomOperatorLayout.setVisibility(View.VISIBLE);
						mBottomOperatorLayout.setOnClickListener(this);
					}
				}
			}
			// After this handling the menu event is still passed on to super.
			break;
		case KeyEvent.KEYCODE_BACK:
			if (event.getAction() == KeyEvent.ACTION_DOWN)
			{
				mReturn = true;
			}
			OtherUtil.isKeyboardActive(this);

			// Both DOWN and UP are consumed. The UP closes the edit strip if it is open, or else
			// steps back one screen and clears mReturn.
			if (event.getAction() == KeyEvent.ACTION_UP && mReturn)
			{
				if (mBottomOperatorLayout.getVisibility() == View.VISIBLE)
				{
					notifyMyVideoListScreen(false);
					//第一次点击如果显示有操作界面，则收回
					mBottomOperatorLayout.setVisibility(View.GONE);
				}
				else
				{
					//返回上一页，并重置返回标记
					ScreenService.getInstance().back();
					mReturn = false;
				}

			}
			return true;
		default:
			break;
		}
		// Keys other than home and back, and menu after its handling, go to the default dispatch.
		return super.dispatchKeyEvent(event);
	}

	/*
	 * (non-Javadoc)
	 * @see com.altaria.lepai.location.OnLocationListener#onLocateError(java.lang.String)
	 */
	@Override
	public void onLocateError(String msg)
	{
		logger.error(msg);
	}

	/*
	 * (non-Javadoc)
	 * @see com.altaria.lepai.location.OnLocationListener#onLocateStart()
	 */
	@Override
	public void onLocateStart()
	{
		logger.info("onLocateStart");
	}

	/*
	 * (non-Javadoc)
	 * @see com.altaria.lepai.location.OnLocationListener#onLocationStateChange(android.location.Location)
	 */
	@Override
	public void onLocationStateChange(Location location)
	{
		logger.info("onLocationStateChange");
		// A null fix is logged and dropped.
		if (location == null)
		{
			logger.error("location is null");
			return;
		}
		double lat = location.getLatitude();
		double lng = location.getLongitude();
		//更新位置
		ParseLocationManager.getInstance(this).runGetLocationOnBackground(lat, lng);
		// The fix is also stored in TempData and handed off for a background lookup.
		TempData.LocationTemp.setLocation(lat, lng);
		// Coordinates become micro-degrees, and the int cast truncates any fraction. For example,
		// a latitude of 30.25 becomes 30250000 and a longitude of 120.5 becomes 120500000.
		LPGeoPoint geoPoint = new LPGeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
		logger.debug("location, latitude=" + geoPoint.getLatitudeE6() + ",longitude=" + geoPoint.getLongitudeE6());
		//位置改变后，发送，重新设置位置定位中心
		Message msg = new Message();
		msg.what = LocationSynManager.WHAT_LOCATION_CHANGE;
		Bundle data = new Bundle();
		data.putInt("latitudeE6", geoPoint.getLatitudeE6());
		data.putInt("longitudeE6", geoPoint.getLongitudeE6());
		msg.setData(data);
		// The around screen receives the new centre under the keys latitudeE6 and longitudeE6.
		HandlerUtil.sendMessage(msg, HandlerUtil.getAroundHandler());
	}

	/*
	 * (non-Javadoc)
	 * @see com.altaria.lepai.location.OnLocationListener#onProviderStateChange(java.lang.String)
	 */
	@Override
	public void onProviderStateChange(String state)
	{
		logger.info("onProviderStateChange, provider=" + state);
	}

	@Override
	public Activity getCurrentActivity()
	{
		return super.getCurrentActivity();
	}

	@Override
	public void finishFromChild(Activity child)
	{
		super.finishFromChild(child);
	}

	@Override
	public void finishActivity(int requestCode)
	{
		super.finishActivity(requestCode);
	}

	@Override
	public void finishActivityFromChild(Activity child, int requestCode)
	{
		super.finishActivityFromChild(child, requestCode);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.ActivityGroup#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		//不创建默认菜单
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.ActivityGroup#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		//不打开默认菜单
		return true;
	}

	/*
	 * 
	 * 方法说明：
	 * 点击菜单通知,menuShow为true时，显示menu，为false时之前显示menu则收回，之前没有menu则不处理
	 * 
	 */
	private void notifyMyVideoListScreen(boolean menuShow)
	{
		// Each call builds a fresh Bundle and Message and keeps them in the fields. The message
		// shares its what code with the delete request and differs from it by its bundle key.
		mMenuBundle = new Bundle();
		mMenuMessage = new Message();
		mMenuMessage.what = ActivityMyVideo.WHAT_OPERATOR_MENU;
		mMenuBundle.putBoolean(KEY_MESSAGE_MENU_SHOW, menuShow);
		mMenuMessage.setData(mMenuBundle);
		HandlerUtil.sendMessage(mMenuMessage, HandlerUtil.getUploadHandler());
	}
}
