/*
 * Shows one video's details: its title, location, uploader, upload time, thumbnail, an optional
 * map pin and a server-backed comment list. The video comes from TempData's SHOWING_LPVIDEO slot,
 * and the author flag comes from the launching intent. Every network or bitmap job runs on its own
 * thread and reports back through mVideoInfoHandler with a WHAT_ code, so view changes happen only
 * inside handleMessage. mCommentList is shared: the loader thread replaces it, a submitted comment
 * is inserted at index 0 before it is posted, and the handler then either draws that row or
 * removes that entry.
 */
package com.altaria.lepai;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altaria.lepai.data.DataPreferenceHelp;
import com.altaria.lepai.data.TempData;
import com.altaria.lepai.logger.Logger;
import com.altaria.lepai.net.HttpRequest;
import com.altaria.lepai.net.LoadDataManager;
import com.altaria.lepai.net.STAT;
import com.altaria.lepai.net.threads.CheckShareBindThread;
import com.altaria.lepai.net.threads.ShareThread;
import com.altaria.lepai.object.LPAccessToken;
import com.altaria.lepai.object.LPComment;
import com.altaria.lepai.object.LPGeoPoint;
import com.altaria.lepai.object.LPLocation;
import com.altaria.lepai.object.LPPointOverlay;
import com.altaria.lepai.object.LPVideo;
import com.altaria.lepai.object.ShareDialog;
import com.altaria.lepai.screens.Screen;
import com.altaria.lepai.screens.ScreenService;
import com.altaria.lepai.utils.HandlerUtil;
import com.altaria.lepai.utils.NotifyUtil;
import com.altaria.lepai.utils.OtherUtil;
import com.altaria.lepai.utils.ScaleUtil;
import com.altaria.lepai.utils.StringUtil;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Registers itself as the click listener for every icon and button, and as the TextWatcher that
 * enables the submit button only while the comment box holds non-blank text.
 */
public class ActivityVideoInfo extends Screen implements View.OnClickListener,TextWatcher{

	private Logger logger = Logger.getLogger(ActivityVideoInfo.class.getName());
	
	/**
	 * Message codes switched on in handleMessage; the share and bind-check threads are also given
	 * some of them as constructor arguments, so every value must stay distinct.
	 */
	private final int WHAT_LOAD_COMMENT_SUCCESS = 0;
	private final int WHAT_LOAD_COMMENT_FAILED = 1;
	private final int WHAT_SEND_COMMENT_SUCCESS = 2;
	private final int WHAT_SEND_COMMENT_FAILED = 3;
	
	private final int WHAT_DELETE_VIDEO_SUCCESS = 4;
	private final int WHAT_DELETE_VIDEO_FAILED = 5;
	private final int WHAT_SHARE_VIDEO_SUCCESS = 6;
	private final int WHAT_SHARE_VIDEO_FAILED = 7;
	
	private final int WHAT_LOAD_DATA_SUCCESS = 8;
	private final int WHAT_CHECK_SHARE_SUCCESS = 9;
	private final int WHAT_CHECK_SHARE_FAILED = 10;
	
	/**
	 * Menu item ids, added in onCreateOptionsMenu and matched in onOptionsItemSelected.
	 */
	private final int ITEM_ID_EDIT = 0;
	private final int ITEM_ID_SHARE = 1;
	private final int ITEM_ID_DELETE = 2;
	
	/**
	 * Upper bound enforced on submit: a 140-character comment passes, a 141-character one is
	 * rejected with a toast.
	 */
	private final int MAX_COMMENT_COUNT = 140;
	

	private LinearLayout mTopMainLayout;
	private ImageView mShareEmailImageView;
	private ImageView mShareSmsImageView;
	private ImageView mShareTSinaImageView;
	private ImageView mShareTQQImageView;
	
	private ImageView mCloseMapViewImageView;
	private ImageView mMapImageView;
	
	/**
	 * Map fields are filled only on the first time the map is opened, and the close handler relies
	 * on them being set by then.
	 */
	private MapView mMapView;
	private MapController mMapController;
	private List<Overlay> mOverlays;
	private Overlay mOverlay;
	
	private ImageView mVideoThumbnailImageView;
	private TextView mTitleTextView;
	private TextView mLocationTextView;
	private TextView mUsernameAndUploadTime;
	private TextView mCommentCountTextView;
	
	private Button mSubmitButton;
	private EditText mCommentEditText;
	private ViewGroup mCommentLayout;
	
	private Handler mVideoInfoHandler;
	private LPVideo mLpVideo;
	private ArrayList<LPComment> mCommentList;
	private MyLocationOverlay mMyLocationOverlay;
	/**
	 * Gates the edit, share and delete menu; it is false unless the intent extra "author" is true.
	 */
	private boolean mIsAuthor;
	private Button mPlayButton;
	
	/**
	 * Written either by the remote-load callback or by the local scaling thread, then read by the
	 * handler on WHAT_LOAD_DATA_SUCCESS.
	 */
	private Bitmap mThumbnailBitmap;
	private Bitmap mThumbnailBitmapSmall;
	/**
	 * Text of the last comment the server accepted; a submit with identical text is refused.
	 */
	private String mLastComment;
	
	public ActivityVideoInfo() {
		super(Screen.ScreenType.TYPE_VIEW, ActivityVideoInfo.class.getCanonicalName());		
		
		// Every message first cancels the sleep dialog, because any of the background jobs that
		// report here may have opened one.
		mVideoInfoHandler = new Handler(){
			@Override public void handleMessage(Message msg) {

				NotifyUtil.Dialogs.cancelSleepDialog(getParent());
				
				switch(msg.what){
				case WHAT_LOAD_COMMENT_SUCCESS:
					refreshCommentList();

					// A non-empty list shows its size followed by a count suffix, for example "3"
					// plus the suffix for three comments; an empty list shows the no-comments
					// text.
					if(mCommentList.size()>0)
						mCommentCountTextView.setText(mCommentList.size()+"条评论");
					else
						mCommentCountTextView.setText("暂无评论");
					break;
				case WHAT_LOAD_COMMENT_FAILED:
					break;
				case WHAT_SEND_COMMENT_SUCCESS:
					
					// Saves the sent text before clearing the box, so the duplicate check in
					// onClick has something to compare against.
					mLastComment = mCommentEditText.getText().toString();
					mCommentEditText.setText("");
					
					NotifyUtil.Toasts.showSingleToast(getParent(),"评论成功!");
					// The comment was already inserted at index 0 of mCommentList in onClick, so
					// only its row is added at the top instead of rebuilding every row.
					addNewComment(mCommentList.get(0),0);
					
					if(mCommentList.size()>0)
						mCommentCountTextView.setText(mCommentList.size()+"条评论");
					else
						mCommentCountTextView.setText("暂无评论");
					break;
				case WHAT_SEND_COMMENT_FAILED:
					mCommentEditText.setText("");
					NotifyUtil.Toasts.showSingleToast(getParent(),"评论失败!");
					
					// Undoes the insert made before posting by dropping index 0, which holds the
					// failed comment.
					if(mCommentList != null && mCommentList.size()>0)
					{
						try{
							mCommentList.remove(0);
						}catch(Exception e){}
					}
					break;
					
				
					//删除视频、分享视频
				case WHAT_DELETE_VIDEO_SUCCESS:
					NotifyUtil.Toasts.showSingleToast(getParent(), getString(R.string.Tips_Delete_Success));
					// Goes back to ActivityMyVideo with FLAG_ACTIVITY_CLEAR_TOP, because this
					// video no longer exists.
					ScreenService.getInstance().show(ActivityMyVideo.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
					break;
					
				case WHAT_DELETE_VIDEO_FAILED:
					Bundle deleteBundle = msg.getData();
					// The server's reason text, put in the bundle by DeleteVideoThread; it
					// defaults to empty when the thread failed before parsing a reply.
					String strResult = deleteBundle.getString("strResult", "");
					NotifyUtil.Toasts.showSingleToast(getParent(), getString(R.string.Tips_Delete_Failed)+strResult);
					break;
					
				case WHAT_SHARE_VIDEO_FAILED:
					Bundle shareFailedBundle = msg.getData();
					if(shareFailedBundle == null)
						NotifyUtil.Toasts.showSingleToast(getParent(), "分享失败");
					// The message data's "from" entry is added to the toast to name the share
					// target.
					String fromFailed = shareFailedBundle.getString("from");
					NotifyUtil.Toasts.showSingleToast(getParent(), "将此视频分享至"+fromFailed+"时失败了>_<");
					break;
					
				case WHAT_SHARE_VIDEO_SUCCESS:
					Bundle shareSuccessBundle = msg.getData();
					if(shareSuccessBundle == null)
						NotifyUtil.Toasts.showSingleToast(getParent(), "分享失败");
					String from = shareSuccessBundle.getString("from");
					NotifyUtil.Toasts.showSingleToast(getParent(), "成功将此视频分享至"+from);
					break;

					
				case WHAT_LOAD_DATA_SUCCESS:
					
					if(mThumbnailBitmap != null)
						mVideoThumbnailImageView.setImageBitmap(mThumbnailBitmap);
					
					break;
					
				case WHAT_CHECK_SHARE_FAILED:
					// With no bound account, offers to jump to the account screen or to cancel the
					// share.
					AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
					builder.setTitle(getString(R.string.Dialog_Title));
					builder.setMessage("您还没有绑定微博>_<");
					builder.setPositiveButton("绑定管理", new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							ScreenService.getInstance().getMainActivity().jumpToAccount();
						}
					});
					builder.setNegativeButton("取消分享", null);
					builder.show();
					break;
					
				case WHAT_CHECK_SHARE_SUCCESS:
					
					// Builds a token from the bind-check result, starts the share and saves the
					// token. onClick then finds a complete saved token next time and can skip the
					// bind check.
					Bundle bindBundle = msg.getData();
					if(bindBundle != null)
					{
						String accessToken = bindBundle.getString("accessToken");
						String accessTokenSecret = bindBundle.getString("accessTokenSecret");
						String weiboid = bindBundle.getString("weiboId");
						int bindFrom = bindBundle.getInt("from");
						
						LPAccessToken lpAccessToken = new LPAccessToken(accessToken, accessTokenSecret, weiboid);
						LPLocation lpLocation = DataPreferenceHelp.getLocation(ActivityVideoInfo.this);
						
						// 0 = Sina Weibo, 1 = Tencent Weibo
						if(bindFrom == 0)
						{
							NotifyUtil.Dialogs.showSleepDialog(getParent(), "发布微博至我的新浪微博...");
							new ShareThread(0, mVideoInfoHandler ,lpAccessToken, lpLocation, mLpVideo, WHAT_SHARE_VIDEO_SUCCESS, WHAT_SHARE_VIDEO_FAILED).start();
							DataPreferenceHelp.saveSinaLPAccessToken(ActivityVideoInfo.this, lpAccessToken);
						}
						else if(1 == bindFrom)
						{
							NotifyUtil.Dialogs.showSleepDialog(getParent(), "发布微博至我的腾讯微博...");
							new ShareThread(1, mVideoInfoHandler ,lpAccessToken, lpLocation, mLpVideo, WHAT_SHARE_VIDEO_SUCCESS, WHAT_SHARE_VIDEO_FAILED).start();
							DataPreferenceHelp.saveQQLPAccessToken(ActivityVideoInfo.this, lpAccessToken);
						}
						else
						{
							NotifyUtil.Toasts.showSingleToast(getParent(), "未知绑定错误:ID"+bindFrom);
						}

					}
				default:
					break;
				}
			}
		};
	}
	
	@Override protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_video_info);
		
		// The video is passed through a static slot rather than the intent, so it must be set
		// before this screen is shown.
		mLpVideo = TempData.ListDataTemp.SHOWING_LPVIDEO;
		
		// Leaves before any view lookup, because everything below reads fields of mLpVideo.
		if(mLpVideo == null)
		{
			logger.error("lpvideo is null");
			NotifyUtil.Toasts.showSingleToast(getParent(), "视频信息有误>_<");
			ScreenService.getInstance().back();
			return;
		}
		
		//是否是作者本人
		mIsAuthor = false;
		// Treated as not the author unless the intent carries an extras bundle whose "author"
		// value is true.
		Intent getIntent = getIntent();
		if(getIntent!= null)
		{
			Bundle getBundle = getIntent.getExtras();
			if(getBundle != null)
			{
				mIsAuthor = getBundle.getBoolean("author",false);
				logger.debug("getbundle' author="+mIsAuthor);
			}
			
			
		}
		logger.debug("isAuthor="+mIsAuthor);

		
		
		mTopMainLayout = (LinearLayout) findViewById(R.id.Layout_ActivityVideoInfo_TopMain);
		mShareEmailImageView = (ImageView) findViewById(R.id.ImageView_ActivityVideoInfo_Share_Email);
		mShareSmsImageView = (ImageView) findViewById(R.id.ImageView_ActivityVideoInfo_Share_SMS);
		mShareTSinaImageView = (ImageView) findViewById(R.id.ImageView_ActivityVideoInfo_Share_T_Sina);
		mShareTQQImageView = (ImageView) findViewById(R.id.ImageView_ActivityVideoInfo_Share_T_QQ);
		
		mCloseMapViewImageView = (ImageView) findViewById(R.id.ImageView_ActivityVideoInfo_Close);
		mMapImageView = (ImageView) findViewById(R.id.ImageView_ActivityVideoInfo_Map);
		mMapView = (MapView) findViewById(R.id.MapView_ActivityVideoInfo);
		
		mVideoThumbnailImageView = (ImageView) findViewById(R.id.ImageView_ActivityVideoInfo_Thumbnail_Video);
		mTitleTextView = (TextView) findViewById(R.id.TextView_ActivityVideoInfo_Title);
		mLocationTextView = (TextView) findViewById(R.id.TextView_ActivityVideoInfo_Location);
		mUsernameAndUploadTime = (TextView) findViewById(R.id.TextView_ActivityVideoInfo_UserNameAndUploadTime);
		mCommentCountTextView = (TextView) findViewById(R.id.TextView_ActivityVideoInfo_CommentCount);
		mSubmitButton = (Button) findViewById(R.id.Button_ActivityVideoInfo_Comment);
		mCommentEditText = (EditText) findViewById(R.id.EditText_ActivityVideoInfo_Comment);
		mPlayButton = (Button) findViewById(R.id.Button_ActivityVideoInfo_Play);
		mCommentLayout = (ViewGroup) findViewById(R.id.Layout_ActivityVideoInfo_Comment);
		
		// Sizes the submit button from ScaleUtil's constants and aligns it to the right.
		LinearLayout.LayoutParams enterButtonLayoutParams = new LinearLayout.LayoutParams((int)ScaleUtil.NEWS_TOP_SEARCH_BUTTON_WIDTH,(int)ScaleUtil.NEWS_TOP_SEARCH_BUTTON_HEIGHT);
		enterButtonLayoutParams.gravity = Gravity.RIGHT;
		mSubmitButton.setLayoutParams(enterButtonLayoutParams);
		
		// The close icon stays hidden until the map is opened.
		mCloseMapViewImageView.setVisibility(View.GONE);
		
		mTopMainLayout.setBackgroundDrawable(TempData.ImageTemp.BACKGROUND_TILTED_STRIPES);
		mShareEmailImageView.setImageBitmap(TempData.ImageTemp.VIDEO_INFO_SHARE_EMAIL);
		mShareSmsImageView.setImageBitmap(TempData.ImageTemp.VIDEO_INFO_SHARE_SMS);
		mShareTSinaImageView.setImageBitmap(TempData.ImageTemp.VIDEO_INFO_SHARE_T_SINA);
		mShareTQQImageView.setImageBitmap(TempData.ImageTemp.VIDEO_INFO_SHARE_T_QQ);

		mTitleTextView.setText(mLpVideo.getTitle());
		mLocationTextView.setText(mLpVideo.getLocation());
		mUsernameAndUploadTime.setText(mLpVideo.getUserId()+" "+StringUtil.formatUploadTime(mLpVideo.getUploadTime()));
		
		// A placeholder image shows until a scaled thumbnail arrives through
		// WHAT_LOAD_DATA_SUCCESS.
		mVideoThumbnailImageView.setImageBitmap(TempData.ImageTemp.LIST_ITEM_THUMBNAIL_DEFAULT);
		
		// Tries to grab a frame from the local video file first; the remote thumbnail is fetched
		// only when no local path exists or no frame could be taken.
		mThumbnailBitmap = mLpVideo.getLocalPathVideo() == null ? null : ThumbnailUtils.createVideoThumbnail(mLpVideo.getLocalPathVideo(), MediaStore.Images.Thumbnails.MINI_KIND);
		if(mThumbnailBitmap == null)
		{
			String remoteThumbnailPath = mLpVideo.getRemoteThumbnailVideo();
			LoadDataManager.loadImage(remoteThumbnailPath, new LoadDataManager.ImageCallback() {
				@Override public void imageLoaded(Bitmap bitmap, String path) {
					if(bitmap==null)
					{
						logger.error("file==null");
					}
					else
					{
						// Target width is the screen width minus 40 and height is width / 1.34. A
						// 480-pixel screen gives 440 × 328, because 440 / 1.34 = 328.36 is
						// truncated.
						int bitmapBigWidth = (int) (ScaleUtil.get_screen_width() - 40.0F);
						int bitmapBigHeight = (int) (bitmapBigWidth/1.34);
						mThumbnailBitmap = Bitmap.createScaledBitmap(bitmap, bitmapBigWidth, bitmapBigHeight, true);
						// Rounds the corners with a radius of 6, then signals the handler to set
						// the image on the view.
						mThumbnailBitmap = ScaleUtil.createCornerBitmap(mThumbnailBitmap, 6.0F);
						mVideoInfoHandler.sendEmptyMessage(WHAT_LOAD_DATA_SUCCESS);
					}
					
				}
			});
		}
		else
		{
			// The local frame gets the same scaling and rounding, but on a worker thread so
			// onCreate does not wait for it.
			new Thread(new Runnable() {
				@Override public void run() {
					int bitmapBigWidth = (int) (ScaleUtil.get_screen_width() - 40.0F);
					int bitmapBigHeight = (int) (bitmapBigWidth/1.34);
					mThumbnailBitmap = Bitmap.createScaledBitmap(mThumbnailBitmap, bitmapBigWidth, bitmapBigHeight, true);
					mThumbnailBitmap = ScaleUtil.createCornerBitmap(mThumbnailBitmap, 6.0F);
					mVideoInfoHandler.sendEmptyMessage(WHAT_LOAD_DATA_SUCCESS);
				}
			}).start();
		}
		
		//设置评论按键，默认不能点击
		mSubmitButton.setEnabled(false);
		mCommentEditText.addTextChangedListener(this);
		
		mShareEmailImageView.setOnClickListener(this);
		mShareSmsImageView.setOnClickListener(this);
		mShareTSinaImageView.setOnClickListener(this);
		mShareTQQImageView.setOnClickListener(this);
		
		mTitleTextView.setOnClickListener(this);
		mLocationTextView.setOnClickListener(this);
		mSubmitButton.setOnClickListener(this);
		mPlayButton.setOnClickListener(this);
		mCloseMapViewImageView.setOnClickListener(this);
		mMapImageView.setOnClickListener(this);
		
		//加载评论
		
		int videoId = mLpVideo.getVideoId();
		logger.debug("videoId="+videoId);
		// Starts loading comments; the handler renders them once the thread reports back.
		new GetCommentData(videoId).start();

	}

	@Override public void onClick(View v) {
		
		// Read up front because both share branches pass it to ShareThread.
		LPLocation lpLocation = DataPreferenceHelp.getLocation(this);
		
		switch(v.getId()){
		
			//地图
			case R.id.ImageView_ActivityVideoInfo_Map:
				// The map icon toggles the map. Opening it each time fetches the overlay list,
				// sets a zoom three levels below the maximum and turns on the compass.
				if(mMapView.getVisibility() == View.GONE)
				{
					mMapView.setVisibility(View.VISIBLE);
					mCloseMapViewImageView.setVisibility(View.VISIBLE);
					
					mOverlays = mMapView.getOverlays();
					mMapView.setSatellite(false);
					mMapView.displayZoomControls(true);
					mMyLocationOverlay = new MyLocationOverlay(this, mMapView); 
					mMyLocationOverlay.enableCompass();
					
					mMapController = mMapView.getController();
					mMapController.setZoom(mMapView.getMaxZoomLevel()-3);

					double latitude = mLpVideo.getLatitude();
					double longitude = mLpVideo.getLongitude();
					logger.debug("have locationdata now latitude="+latitude+",longitude="+longitude);
					// Coordinates of exactly 0.0 are treated as missing, and then no pin is
					// placed.
					if(latitude!=0.0 && longitude !=0.0)
					{
						// Converts degrees to microdegrees by truncation, for example 39.9 becomes
						// 39900000.
						int latitudeE6 = (int) (1000000*latitude);
						int longitudeE6 = (int) (1000000*longitude);
						// Catches values under one microdegree, which truncate to 0 after the
						// conversion.
						if(latitudeE6 != 0 && longitudeE6!=0)
						{
							LPGeoPoint uploaderPoint = new LPGeoPoint(latitudeE6, longitudeE6);
							try{
								// Any failure while placing the pin is swallowed, so the map still
								// opens without it.
								updateVideoLocation(uploaderPoint);
							}catch(Exception e){}
						}
					}
					
					
				}
				else
				{
					mMapView.setVisibility(View.GONE);
					mCloseMapViewImageView.setVisibility(View.GONE);
				}
				
				break;
			case R.id.Button_ActivityVideoInfo_Play:
				
				STAT.Statistics(STAT.ID_PLAY);
				
				TempData.StringTemp.addStatistics("A"); 
				// Prefers the local file when it still exists, falls back to the remote URL, and
				// does nothing when neither is available.
				String videoLocal = mLpVideo.getLocalPathVideo();
				String videoUrl = mLpVideo.getRemotePathVideo();
				String videoPath = null;
				if(videoLocal != null && (new File(videoLocal)).exists())
				{
					videoPath = videoLocal;
				}
				else if(videoUrl != null)
				{
					videoPath = videoUrl;
				}
				else
				{
					break;
				}
				
				logger.debug("videoUrl="+videoUrl);

				try{
					Intent intent = new Intent(ActivityVideoInfo.this,ActivityPlay.class);
					Bundle bundle = new Bundle();
					bundle.putString("url", videoPath);
					intent.putExtras(bundle);
					startActivity(intent);
				}catch(Exception e){
					Intent intent = new Intent(Intent.ACTION_VIEW);
					String type = "video/*";
	                Uri videoUri = Uri.parse(videoUrl);
					intent.setDataAndType(videoUri, type);
					startActivity(intent);
				}
				

				logger.debug("videoPath="+videoPath);
				break;
			case R.id.ImageView_ActivityVideoInfo_Share_T_Sina:
				
				STAT.Statistics(STAT.ID_SHARE_SINA_WEIBO);
				TempData.StringTemp.addStatistics("B");
				
				// Share and comment actions stop here with a dialog when no network is available.
				if(!OtherUtil.isNetworkAvailable(this))
				{
					NotifyUtil.Dialogs.showWiFiAnd3GUnvaliable(getParent());	
					break;
				}
				
				LPAccessToken lpAccessTokenSina = DataPreferenceHelp.getSinaLPAccessToken(this);
				// A saved token is used only when the token and its secret are both present;
				// otherwise the server is asked whether the account is bound.
				if(lpAccessTokenSina == null || lpAccessTokenSina.getToken() == null || lpAccessTokenSina.getTokenSecret() ==null)
				{
					String username = DataPreferenceHelp.getUsername(this);
					// Without a stored username the bind check cannot be made, so the not-bound
					// dialog is shown directly.
					if(username == null)
					{
						HandlerUtil.sendMessage(WHAT_CHECK_SHARE_FAILED, mVideoInfoHandler);
					}
					else
					{
						NotifyUtil.Dialogs.showSleepDialog(getParent(), "检测帐号绑定状态中...");
						// Type 0 marks this bind check as the Sina request, matching the bindFrom
						// value the handler branches on.
						new CheckShareBindThread(0, username, WHAT_CHECK_SHARE_SUCCESS, WHAT_CHECK_SHARE_FAILED, mVideoInfoHandler).start();
					}
					
				}
				else
				{
					NotifyUtil.Dialogs.showSleepDialog(getParent(), "发布微博至我的新浪微博...");
					new ShareThread(0, mVideoInfoHandler ,lpAccessTokenSina, lpLocation, mLpVideo, WHAT_SHARE_VIDEO_SUCCESS, WHAT_SHARE_VIDEO_FAILED).start();
				}
				
				break;
			case R.id.ImageView_ActivityVideoInfo_Share_T_QQ:
				
				STAT.Statistics(STAT.ID_SHARE_QQ_WEIBO);
				TempData.StringTemp.addStatistics("C");
				
				if(!OtherUtil.isNetworkAvailable(this))
				{
					NotifyUtil.Dialogs.showWiFiAnd3GUnvaliable(getParent());	
					break;
				}

				
				LPAccessToken lpAccessTokenQQ = DataPreferenceHelp.getQQLPAccessToken(this);
				if(lpAccessTokenQQ == null || lpAccessTokenQQ.getToken() == null || lpAccessTokenQQ.getTokenSecret() ==null)
				{
					String username = DataPreferenceHelp.getUsername(this);
					if(username == null)
					{
						HandlerUtil.sendMessage(WHAT_CHECK_SHARE_FAILED, mVideoInfoHandler);
					}
					else
					{
						NotifyUtil.Dialogs.showSleepDialog(getParent(), "检测帐号绑定状态中...");
						// Same flow as the Sina branch, but with type 1 and the saved QQ token.
						new CheckShareBindThread(1, username, WHAT_CHECK_SHARE_SUCCESS, WHAT_CHECK_SHARE_FAILED, mVideoInfoHandler).start();
					}
				}
				else
				{
					NotifyUtil.Dialogs.showSleepDialog(getParent(), "发布微博至我的腾讯微博...");
					new ShareThread(1, mVideoInfoHandler ,lpAccessTokenQQ, lpLocation, mLpVideo, WHAT_SHARE_VIDEO_SUCCESS, WHAT_SHARE_VIDEO_FAILED).start();
				}
				
				break;
			//邮件、短信 
			case R.id.ImageView_ActivityVideoInfo_Share_Email:
				
				STAT.Statistics(STAT.ID_SHARE_EMAIL);
				TempData.StringTemp.addStatistics("D");
				
				// Opens an email composer whose body carries the remote video path.
				if(mLpVideo.getRemotePathVideo() == null)
				{
					OtherUtil.callSendEmailActivity("","我正在用i拍分享视频 "+mLpVideo.getRemotePathVideo(), this);
				}
				else
				{
					OtherUtil.callSendEmailActivity("", "我正在用i拍分享视频 "+mLpVideo.getRemotePathVideo(), this);
				}
				break;
			case R.id.ImageView_ActivityVideoInfo_Share_SMS:
				
				STAT.Statistics(STAT.ID_SHARE_SMS);
				TempData.StringTemp.addStatistics("E");
				
				// Opens an SMS composer with the same text as the email share.
				if(mLpVideo.getRemotePathVideo() == null)
				{
					OtherUtil.callSendMessageActivity("", "我正在用i拍分享视频 "+mLpVideo.getRemotePathVideo(), this);
				}
				else
				{
					OtherUtil.callSendMessageActivity("", "我正在用i拍分享视频 "+mLpVideo.getRemotePathVideo(), this);
				}
				break;
				
			case R.id.Button_ActivityVideoInfo_Comment:
				
				STAT.Statistics(STAT.ID_COMMEND);
				TempData.StringTemp.addStatistics("F");
				
				if(!OtherUtil.isNetworkAvailable(this))
				{
					NotifyUtil.Dialogs.showWiFiAnd3GUnvaliable(getParent());	
					break;
				}

				// Checks run in order: empty text, then the same text as the last accepted
				// comment, then length over MAX_COMMENT_COUNT.
				String commentText = mCommentEditText.getText().toString();
				if(TextUtils.isEmpty(commentText))
				{
					NotifyUtil.Toasts.showSingleToast(getParent(), "评论不能为空!");
					break;
				}
				else if(mLastComment!=null && commentText.equals(mLastComment))
				{
					NotifyUtil.Toasts.showSingleToast(getParent(), "请不要重复评论相同内容!");
					break;
				}
				else if(commentText.length() > MAX_COMMENT_COUNT)
				{
					NotifyUtil.Toasts.showSingleToast(getParent(), "评论字数必须少于"+MAX_COMMENT_COUNT+"个");
					break;
				}
				
				
				// Comments are still accepted without a login and use this fixed id instead.
				String userid = DataPreferenceHelp.getUsername(this);
				if(userid == null)
					userid = "56网友";
				// Seconds since the epoch, sent as dateTime and kept on the local LPComment.
				long commentTime = System.currentTimeMillis()/1000;
				LPComment lpComment = new LPComment(commentText,userid,commentTime);
				
				if(mCommentList == null)
					mCommentList = new ArrayList<LPComment>();
				
				// Inserted at index 0 before posting; the handler either draws this entry or
				// removes it, depending on what CommentThread reports.
				mCommentList.add(0,lpComment);
				new CommentThread(commentText, userid, commentTime).start();
				
				break;
			case R.id.ImageView_ActivityVideoInfo_Close:
				// Removes the pin overlay and disables the compass. This relies on the map-open
				// branch having set mOverlays and mMyLocationOverlay.
				if(mMapView.getVisibility() == View.VISIBLE)
				{
					mOverlays.remove(mOverlay);
					mMyLocationOverlay.disableCompass();
					mMapView.setVisibility(View.GONE);
					mCloseMapViewImageView.setVisibility(View.GONE);
				}
				break;
		}

	}

	private void updateVideoLocation(LPGeoPoint geoPoint) throws Exception
	{
		// Kept in mOverlay so the close icon can remove this pin later. The map then animates to
		// centre on it.
		mOverlay = new LPPointOverlay(geoPoint, getParent(), null);
		mOverlays.add(mOverlay);
		mMapController.animateTo(geoPoint);
	}
	
	@Override public void afterTextChanged(Editable s) {}
	@Override public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
	@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Whitespace-only text keeps the button disabled, even though the submit check only
		// rejects truly empty text.
		if(s.toString().trim().equals(""))
			mSubmitButton.setEnabled(false);
		else
			mSubmitButton.setEnabled(true);
	}

	private void refreshCommentList(){
		
		// Clears every row and appends them in list order, so index 0 ends up at the top.
		mCommentLayout.removeAllViews();
		
		for(LPComment lpComment:mCommentList)
			addNewComment(lpComment);

	}
	
	private void addNewComment(LPComment lpComment){
		
		// Each row shows the user id, the raw comment time and a trailing verb on one line, with
		// the comment text beneath.
		View addView = LayoutInflater.from(this).inflate(R.layout.item_list_comment, null);
		((TextView)addView.findViewById(R.id.TextView_CommentList_CommentUser)).setText(
				lpComment.getCommentUserid()+" "+lpComment.getCommentTime()+" 说");
		((TextView)addView.findViewById(R.id.TextView_CommentList_CommentContent)).setText(
				lpComment.getComment());
		mCommentLayout.addView(addView);
		
	}
	
	private void addNewComment(LPComment lpComment,int index){
		
		View addView = LayoutInflater.from(this).inflate(R.layout.item_list_comment, null);
		((TextView)addView.findViewById(R.id.TextView_CommentList_CommentUser)).setText(
				lpComment.getCommentUserid()+" "+lpComment.getCommentTime()+" 说");
		((TextView)addView.findViewById(R.id.TextView_CommentList_CommentContent)).setText(
				lpComment.getComment());
		// Always inserts at position 0, so the newest comment sits above the older ones.
		mCommentLayout.addView(addView,0);
		
	}
	
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		// Non-authors get no items, and onOptionsItemSelected then never sees these ids.
		if(mIsAuthor)
		{
			menu.add(0, ITEM_ID_EDIT, 0, "编辑").setIcon(R.drawable.menu_edit_normal);
			menu.add(0, ITEM_ID_SHARE, 1, "分享").setIcon(R.drawable.menu_share_normal);
			menu.add(0, ITEM_ID_DELETE, 2, getString(R.string.Tips_Delete_Video)).setIcon(R.drawable.menu_delete_normal);
		}
		return true;
	}
	
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
			case ITEM_ID_EDIT:
				// Opens ActivityVideoModify, which is not given this video through the intent.
				ScreenService.getInstance().show(ActivityVideoModify.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
				break;
			case ITEM_ID_SHARE:
				new ShareDialog(getParent(), mLpVideo).show();
				break;
			case ITEM_ID_DELETE:
				// Deletion runs only after confirmation; the positive button opens a sleep dialog
				// that the handler later cancels.
				new AlertDialog.Builder(getParent()).setTitle(getString(R.string.Tips_Delete_Video))
					.setMessage(getString(R.string.Tips_Delete_Message))
					.setPositiveButton(getString(R.string.Tips_Delete_Yes), new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							NotifyUtil.Dialogs.showSleepDialog(getParent(), "操作中...");
							new DeleteVideoThread(DataPreferenceHelp.getUsername(ActivityVideoInfo.this), mLpVideo.getVideoId()).start();
						}
					}).setNegativeButton(getString(R.string.Tips_Delete_No), null).show();
				break;
		}
		return true;
	}
	
	/**
	 * Asks the server to delete one video for a user. It reports WHAT_DELETE_VIDEO_SUCCESS, or
	 * WHAT_DELETE_VIDEO_FAILED with whatever result fields were parsed.
	 */
	class DeleteVideoThread extends Thread{
		
		String userid = null;
		int vid = 0;
		public DeleteVideoThread(String userid,int vid){
			this.userid = userid;
			this.vid = vid;
		}
		
		@Override public void run() {
			
			int intResult = 0;
			String strResult = "";
			Bundle resultBundle = new Bundle();
			
			try{
				
				// A missing username or a vid below 1 fails without sending a request, and the
				// bundle stays empty.
				if(userid == null || vid<1)
					throw new Exception();
				
				String parames = "userid="+userid+"&vid="+vid;
				
				String result = HttpRequest.sendGetRequest("http://m.videoshare.example/lepai/api/lepai_del_video.php", parames);
				
				if(result == null)
					throw new Exception();
				
				// The reply is a JSON array of [code, message]. Only code 1 counts as success, so
				// [0, "x"] puts "x" in the failure toast.
				JSONArray jsonArray = new JSONArray(result);
				
				intResult = jsonArray.getInt(0);
				strResult = jsonArray.getString(1);
				resultBundle.putString("strResult", strResult);
				resultBundle.putInt("intResult", intResult);
				
				logger.debug("intResult="+intResult+",strResult="+strResult);
				
				if(intResult != 1)
				{
					throw new Exception();
				}
				
				mVideoInfoHandler.sendEmptyMessage(WHAT_DELETE_VIDEO_SUCCESS);
				
			}catch(Exception e){
				
				// Every failure lands here, including exceptions thrown on purpose, and it sends
				// whatever the bundle held so far.
				Message message = new Message();
				message.setData(resultBundle);
				message.what = WHAT_DELETE_VIDEO_FAILED;
				HandlerUtil.sendMessage(message, mVideoInfoHandler);
				return;
			}
		}
	}

	/**
	 * Fetches all comments for a video with do=get and reports a load success or failure.
	 */
	class GetCommentData extends Thread{
		
		int vid = 0;
		
		public GetCommentData(int vid){
			this.vid = vid;
		}
		
		@Override public void run() {
			// Replaces the shared list at the start, so the handler's refresh draws only what this
			// load gathers.
			mCommentList = new ArrayList<LPComment>();
				
			try{
				
				String params = "vid="+vid+"&do=get";
				String result = HttpRequest.sendGetRequest("http://m.videoshare.example/lepai/api/lepai_comment.php", params);
				// A null reply is reported as a success with an empty list, which shows the
				// no-comments text.
				if(result == null)
				{
					mVideoInfoHandler.sendEmptyMessage(WHAT_LOAD_COMMENT_SUCCESS);
					return;
				}
				
				JSONArray jsonArray = new JSONArray(result);
				int arraySize = jsonArray.length();
				logger.debug("arraySize="+arraySize);
				for(int i =0;i<arraySize;i++)
				{
					// Each array element is parsed separately; null results are logged and
					// skipped, so one bad entry does not drop the rest.
					LPComment lpComment = OtherUtil.parseLPCommentDataFromJson(jsonArray.getJSONObject(i));
					if(lpComment != null)
						mCommentList.add(lpComment);
					else
						logger.error("lpcomment is null,i="+i);
				}
				
			}catch(JSONException e){
				// Parse or encoding errors report WHAT_LOAD_COMMENT_FAILED, which the handler
				// ignores, leaving the placeholder rows as they are.
				mVideoInfoHandler.sendEmptyMessage(WHAT_LOAD_COMMENT_FAILED);
				return;
			} catch (UnsupportedEncodingException e) {
				mVideoInfoHandler.sendEmptyMessage(WHAT_LOAD_COMMENT_FAILED);
				return;
			}
			
			mVideoInfoHandler.sendEmptyMessage(WHAT_LOAD_COMMENT_SUCCESS);
			
		}
	}
	
	/**
	 * Posts one comment with do=post; the handler keeps or drops the entry already inserted,
	 * depending on the result.
	 */
	class CommentThread extends Thread{
		String comment = "";
		String commentUserid = "56网友";
		long commentTime = System.currentTimeMillis();
		
		public CommentThread(String comment,String commentUserid,long commentTime)
		{
			this.comment = comment;
			this.commentUserid = commentUserid;
			this.commentTime = commentTime;
		}
		
		@Override public void run() {
			try{
				// The content and user id are URL-encoded as UTF-8, so spaces, ampersands and
				// non-ASCII text reach the server intact.
				String params = "vid="+mLpVideo.getVideoId()+"&do=post"
						+"&content="+URLEncoder.encode(comment, "UTF-8")
						+"&userid="+URLEncoder.encode(commentUserid, "UTF-8")
						+"&dateTime="+commentTime;
				
				String result = HttpRequest.sendGetRequest("http://m.videoshare.example/lepai/api/lepai_comment.php", params);
				// Success needs a reply whose first array element is 1; a null reply, another code
				// or a parse error all report failure.
				if(result == null || new JSONArray(result).getInt(0) != 1)
					throw new Exception();
				mVideoInfoHandler.sendEmptyMessage(WHAT_SEND_COMMENT_SUCCESS);
			}catch(Exception e){
				mVideoInfoHandler.sendEmptyMessage(WHAT_SEND_COMMENT_FAILED);
			}
		}
	}
}
