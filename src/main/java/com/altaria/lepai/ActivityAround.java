/*
 * Shows a map and a gallery of up to five videos near the stored position. On each resume a
 * background thread reads the saved location and posts a location-change message to the
 * main-thread handler. That handler draws the own-position marker and compass, then starts a
 * worker that requests nearby videos and posts back a success or failure message. On success the
 * handler fills the gallery and indicator dots, places lettered markers, and starts a thumbnail
 * loader whose messages refresh the gallery. Gallery clicks, gallery selection and marker focus
 * all key on the index into mListVideos, which each load result replaces.
 */
package com.altaria.lepai;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altaria.lepai.data.DataPreferenceHelp;
import com.altaria.lepai.data.TempData;
import com.altaria.lepai.location.LocationSynManager;
import com.altaria.lepai.logger.Logger;
import com.altaria.lepai.net.HttpRequest;
import com.altaria.lepai.net.ImageLoadManager;
import com.altaria.lepai.net.STAT;
import com.altaria.lepai.object.LPGallery;
import com.altaria.lepai.object.LPGeoPoint;
import com.altaria.lepai.object.LPItemizedOverlay;
import com.altaria.lepai.object.LPListVideo;
import com.altaria.lepai.object.LPLocation;
import com.altaria.lepai.object.LPVideo;
import com.altaria.lepai.screens.Screen;
import com.altaria.lepai.screens.ScreenService;
import com.altaria.lepai.utils.HandlerUtil;
import com.altaria.lepai.utils.NotifyUtil;
import com.altaria.lepai.utils.OtherUtil;
import com.altaria.lepai.utils.ScaleUtil;
import com.altaria.lepai.utils.StringUtil;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Listens to its own gallery (click and selection) and to every map marker it creates (focus), so
 * all three callbacks run on the main thread against the current mListVideos.
 */
public class ActivityAround extends Screen implements AdapterView.OnItemClickListener,
		ItemizedOverlay.OnFocusChangeListener, AdapterView.OnItemSelectedListener {

	private Logger logger = Logger.getLogger(ActivityAround.class.getName());

	/**
	 * Sent as the m parameter of the nearby-video request, next to the x and y coordinates.
	 */
	private final int DISTANCE_AROUND = 100000;
	/**
	 * Caps both the parsed result list and the indicator dots, so mSerialLayout must hold at least
	 * this many children for the dot loops in the handler.
	 */
	private final int MAX_SUM_GALLERY = 5;// 图廊中的最大数量

	/**
	 * These codes share one switch with LocationSynManager.WHAT_LOCATION_CHANGE, so their values
	 * must stay distinct from it.
	 */
	private static final int WHAT_LOAD_DATA_SUCCESS = 0;
	private static final int WHAT_LOAD_DATA_FAILED = 1;
	private static final int WHAT_LOAD_IMAGE_SUCCESS = 2;

	private ImageView mMapShadowImageView;
	private MapView mMapView;
	private List<Overlay> mOverlays;
	private LPItemizedOverlay lpItemizedOverlay;
	private MapController mMapController;
	private LPGallery mGallery;
	private AroundScreenGalleryAdapter mGalleryAdapter;
	private LinearLayout mNoVideoTextView;
	private LinearLayout mSerialLayout;
	private FrameLayout mVideoInfoLayout;

	/**
	 * Null until the first load message arrives, then replaced by the list each success or failure
	 * message carries; the adapter, marker focus and selection all index into it.
	 */
	private List<LPListVideo> mListVideos;

	private MyLocationOverlay mMyLocationOverlay;

	/**
	 * Rebuilt on every onResume and registered through HandlerUtil, so location updates from
	 * elsewhere reach the current instance.
	 */
	private Handler mAroundHandler;

	private LayoutAnimationController controller;

	/**
	 * Set on the main thread in renewAroundData and cleared on the worker thread when the request
	 * ends; onResume also resets it.
	 */
	private boolean mIsLoading;// 正在接受网络请求时，此值为true，否则为false

	public ActivityAround() {
		super(Screen.ScreenType.TYPE_HOME, ActivityAround.class.getCanonicalName());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_around);

		TempData.StringTemp.addStatistics("2");

		mMapShadowImageView = (ImageView) findViewById(R.id.ImageView_ActivityAround_MapShadow);
		mMapView = (MapView) findViewById(R.id.MapView_ActivityAround);
		mGallery = (LPGallery) findViewById(R.id.Gallery_ActivityAround);
		mNoVideoTextView = (LinearLayout) findViewById(R.id.TextView_ActivityAround_NoVideo);
		mSerialLayout = (LinearLayout) findViewById(R.id.Layout_ActivityAround_Serial);
		mVideoInfoLayout = (FrameLayout) findViewById(R.id.Layout_ActivityAround_VideoInfo);

		// Only a warning: creation continues, and the failure path checks the network again and
		// shows the same dialog.
		if (!OtherUtil.isNetworkAvailable(ActivityAround.this)) {
			NotifyUtil.Dialogs
					.showWiFiAnd3GUnvaliable(getParent());
		}
	}

	private void initHandler() {
		// Created from onResume on the main thread, so every case below may touch views directly.
		mAroundHandler = new Handler() {

			public void handleMessage(Message msg) {

				switch (msg.what) {

				case WHAT_LOAD_DATA_SUCCESS:// 从API获取数据成功
					mListVideos = (List<LPListVideo>) msg.obj;
					// The loader is given this handler and WHAT_LOAD_IMAGE_SUCCESS, the code the
					// case below handles by redrawing the gallery.
					ImageLoadManager.getInstance(true, mListVideos,
							(int) ScaleUtil.IMAGE_AROUND_THUMBNAIL_WIDTH,
							(int) ScaleUtil.IMAGE_AROUND_THUMBNAIL_HEIGHT,
							WHAT_LOAD_IMAGE_SUCCESS, mAroundHandler).start();

					// The adapter is built once; later loads only notify it and move the selection
					// back to the first item so it agrees with the dot highlighted below.
					if (mGalleryAdapter == null) {
						mGalleryAdapter = new AroundScreenGalleryAdapter();
						mGallery.setAdapter(mGalleryAdapter);
						mGallery.setOnItemSelectedListener(ActivityAround.this);
						mGallery.setOnItemClickListener(ActivityAround.this);
					} else {
						mGalleryAdapter.notifyDataSetChanged();
						mGallery.setSelection(0);
					}

					// Example with 3 videos: dots 1 to 4 are shown and reset to normal, dot 0 gets
					// the focus image, then the second loop hides dots 4 and 3, leaving dots 0 to
					// 2 visible.
					if (mListVideos.size() != 0) {

						for (int index = 1; index < MAX_SUM_GALLERY; index++) {
							mSerialLayout.getChildAt(index).setVisibility(
									View.VISIBLE);
							mSerialLayout.getChildAt(index).setBackgroundResource(
									R.drawable.ic_switch_normal);
						}

						mSerialLayout.getChildAt(0).setVisibility(
								View.VISIBLE);
						mSerialLayout.getChildAt(0).setBackgroundResource(
								R.drawable.ic_switch_focus);

						// 隐藏超出列表大小的指示点
						for (int index = MAX_SUM_GALLERY - 1; index > mListVideos
								.size() - 1; index--) {
							mSerialLayout.getChildAt(index).setVisibility(
									View.GONE);
						}

						mSerialLayout.setVisibility(View.VISIBLE);
						mNoVideoTextView.setVisibility(View.GONE);

					} else {

						mSerialLayout.setVisibility(View.GONE);
						mNoVideoTextView.setVisibility(View.VISIBLE);

					}

					// Markers are appended to the overlays that updateMyLocation cleared and
					// refilled just before this request, so the own marker stays and the video
					// markers are added after it.
					updateOtherLocation();

					break;

				case WHAT_LOAD_DATA_FAILED:// 从API获取数据失败
					// The list may already hold entries parsed before the exception; they become
					// the current list and still get map markers, while the dots stay hidden.
					mListVideos = (List<LPListVideo>) msg.obj;

					mSerialLayout.setVisibility(View.GONE);
					mNoVideoTextView.setVisibility(View.VISIBLE);

					if (!OtherUtil.isNetworkAvailable(ActivityAround.this)) {
						NotifyUtil.Dialogs.showWiFiAnd3GUnvaliable(getParent());
					}

					updateOtherLocation();

					break;

				case WHAT_LOAD_IMAGE_SUCCESS:
					logger.debug("renew....");
					// Redraws rows from mListVideos, picking up any thumbnails that have arrived
					// since the last bind.
					mGalleryAdapter.notifyDataSetChanged();
					break;

				// Posted by onResume's worker thread, or by other code through the handler
				// registered with HandlerUtil.
				case LocationSynManager.WHAT_LOCATION_CHANGE:
					Bundle bundle = msg.getData();
					int latitudeE6 = bundle.getInt("latitudeE6");
					int longitudeE6 = bundle.getInt("longitudeE6");
					logger.debug("what=WHAT_LOCATION_CHANGE,latitudeE6="
							+ latitudeE6 + ",longitudeE6=" + longitudeE6);

					// A zero latitude or longitude is treated as no position being known.
					if (latitudeE6 != 0 && longitudeE6 != 0) {// 检测到定位信息更新时

						// The marker is drawn 2500 below and 4500 right of the fix in E6 units,
						// the same shift used for video markers, while the request uses the
						// unshifted degrees. For example, 31230000 puts the marker at 31227500 and
						// sends x=31.23.
						LPGeoPoint geoPoint = new LPGeoPoint(
								latitudeE6 - 2500,
								longitudeE6 + 4500);
						updateMyLocation(geoPoint);
						renewAroundData((double) latitudeE6 / 1000000,
								(double) longitudeE6 / 1000000);

					} else {// 没有获取到最新的位置信息时

						// With a list already shown, the old results stay; otherwise the
						// empty-state text replaces the dots.
						if (mListVideos != null && mListVideos.size() != 0) {
							break;
						} else {
							mSerialLayout.setVisibility(View.GONE);
							mNoVideoTextView.setVisibility(View.VISIBLE);
						}
					}
					break;
				default:
					break;
				}

			}
		};
		HandlerUtil.setAroundHandler(mAroundHandler);
	}

	/**
	 * UI初始化及监听
	 */
	private void initUI() {

		// Both stay hidden until the first load message decides whether dots or the empty-state
		// text are shown.
		mSerialLayout.setVisibility(View.GONE);
		mNoVideoTextView.setVisibility(View.GONE);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				(int) ScaleUtil.LAYOUT_VIDEO_INFO_HEIGHT);
		mVideoInfoLayout.setLayoutParams(lp);

		mMapView.setSatellite(false);
		mMapView.setBuiltInZoomControls(true);// 是否显示缩放控件,true:显示,false:不显示

	}

	/**
	 * 播放视频
	 * 
	 * @param videoUrl
	 */
	public void playVideo(String videoUrl) {
		STAT.Statistics(STAT.ID_PLAY);
		logger.debug("videoUrl=" + videoUrl);
		try {
			Intent intent = new Intent(this, ActivityPlay.class);
			Bundle bundle = new Bundle();
			bundle.putString("url", videoUrl);
			intent.putExtras(bundle);
			startActivity(intent);
		} catch (Exception e) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			String type = "video/*";
			Uri url = Uri.parse(videoUrl);
			intent.setDataAndType(url, type);
			startActivity(intent);
		}
	}

	/* Item点击事件处理 */
	public void onItemClick(AdapterView<?> parent, View view, int postion,
			long id) {

		// The chosen video is left in shared temp data for the info screen, which is then shown
		// with FLAG_ACTIVITY_CLEAR_TOP.
		TempData.ListDataTemp.SHOWING_LPVIDEO = mListVideos.get(postion)
				.getLpVideo();
		ScreenService.getInstance().show(ActivityVideoInfo.class,
				Intent.FLAG_ACTIVITY_CLEAR_TOP);

	}

	/**
	 * 更新自身位置信息
	 * 
	 * @param geoPoint
	 */
	private void updateMyLocation(LPGeoPoint geoPoint) {
		try {

			// Clearing also drops the previous video markers; the load result started right after
			// this call adds new ones.
			mOverlays.clear();
			// The title -1 tells onFocusChanged that this is the own-position marker rather than a
			// list index.
			OverlayItem overlayItem = new OverlayItem(geoPoint, "-1", null);
			lpItemizedOverlay.setOverlay(overlayItem);
			lpItemizedOverlay.setOnFocusChangeListener(ActivityAround.this);
			mOverlays.add(lpItemizedOverlay);
			mMapController.animateTo(geoPoint);

			// A compass overlay is added after the own-position marker on each location update;
			// the previous one's compass is turned off first.
			if (mMyLocationOverlay != null) {
				mMyLocationOverlay.disableCompass();
			}
			mMyLocationOverlay = new MyLocationOverlay(this, mMapView);
			mMyLocationOverlay.enableCompass();
			mOverlays.add(mMyLocationOverlay);

		} catch (Exception e) {

		}
	}

	/**
	 * 在地图上添加周边视频的位置图标
	 */
	private void updateOtherLocation() {

		// The five letter images match the badges getView gives to the gallery items at the same
		// index, linking each marker to its gallery item.
		int resource = R.drawable.ic_location;
		int listSize = mListVideos.size();

		for (int i = 0; i < listSize; i++) {

			LPVideo lpVideo = mListVideos.get(i).getLpVideo();
			switch (i) {
			case 0:
				resource = R.drawable.ic_location_a;
				break;
			case 1:
				resource = R.drawable.ic_location_b;
				break;
			case 2:
				resource = R.drawable.ic_location_c;
				break;
			case 3:
				resource = R.drawable.ic_location_d;
				break;
			case 4:
				resource = R.drawable.ic_location_e;
				break;
			}

			// Same shift as the own marker: a video at 31.23 degrees gets latitude 31230000 - 2500
			// = 31227500.
			LPGeoPoint geoPoint = new LPGeoPoint(
					(int) (lpVideo.getLatitude() * 1E6) - 2500,
					(int) (lpVideo.getLongitude() * 1E6) + 4500);

			// 标题保存列表位置，供onFocusChanged使用
			OverlayItem overlayItem = new OverlayItem(geoPoint,
					String.valueOf(i), lpVideo.getUserId());

			// Each video gets its own overlay with its own drawable; all of them report focus to
			// this screen.
			LPItemizedOverlay lpItemizedOverlay = new LPItemizedOverlay(
					getResources().getDrawable(resource));
			lpItemizedOverlay.setOverlay(overlayItem);
			lpItemizedOverlay.setOnFocusChangeListener(ActivityAround.this);
			mOverlays.add(lpItemizedOverlay);

		}

	}

	/**
	 * 刷新GPS视频列表
	 * 
	 * @param latitude
	 *            纬度
	 * @param longitude
	 *            经度
	 */
	private void renewAroundData(final double latitude, final double longitude) {

		// Only one request runs at a time; the flag is set here, before the worker starts, and
		// cleared in the finally block whether parsing succeeds or fails.
		if (mIsLoading) {
			return;
		}
		// The flag stays set until the worker's finally block clears it, so location updates
		// arriving meanwhile start no second request.
		mIsLoading = true;

		new Thread(new Runnable() {

			public void run() {

				// The running image loader holds the old list, so it is stopped before the handler
				// replaces mListVideos with the list built below.
				if (ImageLoadManager.getInstance() != null) {
					ImageLoadManager.getInstance().stop();
				}

				// 清空阻塞队列中的信息
				mAroundHandler.removeMessages(WHAT_LOAD_DATA_FAILED);
				mAroundHandler.removeMessages(WHAT_LOAD_DATA_SUCCESS);
				mAroundHandler.removeMessages(WHAT_LOAD_IMAGE_SUCCESS);

				List<LPListVideo> listVideos = new ArrayList<LPListVideo>();
				// The coordinates go out as decimal degrees, for example
				// x=31.23&y=121.47&m=100000.
				String params = "x=" + latitude + "&y=" + longitude + "&m="
						+ DISTANCE_AROUND;

				String response = HttpRequest.sendGetRequest(
						"http://video-api.example/api/gps_video.php", params);

				try {

					// A null response is routed to the failure path with the still-empty list.
					if (response == null) {
						throw new JSONException("");
					}

					JSONArray jArray = new JSONArray(response);
					int arrayLength = jArray.length();

					for (int index = 0; index < arrayLength; index++) {

						LPListVideo lpListVideo = new LPListVideo();

						LPVideo lpVideo = OtherUtil
								.parseLPVideoJsonData(jArray
										.getJSONObject(index));

						// Entries that fail to parse are skipped and do not count toward the cap.
						if (lpVideo == null) {
							logger.error("lpVideo is null, i=" + index);
							continue;
						}

						logger.debug("lpVideo.getLatitude()="
								+ lpVideo.getLatitude()
								+ ",lpVideo.getLongitude()="
								+ lpVideo.getLongitude());

						lpListVideo.setLpVideo(lpVideo);
						listVideos.add(lpListVideo);
						// Stops after five valid entries even when the array is longer.
						if (listVideos.size() >= MAX_SUM_GALLERY) {
							break;
						}
					}

					// Sends the list to the main-thread handler, which does every view update.
					mAroundHandler.obtainMessage(WHAT_LOAD_DATA_SUCCESS, listVideos).sendToTarget();

				} catch (JSONException e) {
					mAroundHandler.obtainMessage(WHAT_LOAD_DATA_FAILED, listVideos).sendToTarget();
				} finally {
					mIsLoading = false;
				}

			}
		}).start();

	}

	/*
	 * 地图图标焦点改变后的响应函数
	 * @see
	 * com.google.android.maps.ItemizedOverlay.OnFocusChangeListener#onFocusChanged
	 * (com.google.android.maps.ItemizedOverlay,
	 * com.google.android.maps.OverlayItem)
	 */
	public void onFocusChanged(ItemizedOverlay overlay, OverlayItem newFocus) {
		logger.debug("onFocusChanged");
		if (newFocus != null) {
			try {
				// Titles are -1 for the own marker or the list index set in updateOtherLocation; a
				// title that is not a number is ignored.
				int position = Integer.valueOf(newFocus.getTitle());
				if (position == -1) {
					// Shows the stored place name in a toast instead of moving the map.
					LPLocation lpLocation = DataPreferenceHelp
							.getLocation(this);
					String location = lpLocation.getLocation();
					logger.debug("location=" + location);
					NotifyUtil.Toasts.showSingleToast(getParent(), "我在"
							+ location);
				} else {
					logger.debug("position=" + position);
					LPVideo lpVideo = mListVideos.get(position).getLpVideo();
					// Uses the unshifted coordinates, so the map centers on the video's own
					// position rather than the offset marker point.
					LPGeoPoint geoPoint = new LPGeoPoint(
							(int) (lpVideo.getLatitude() * 1E6),
							(int) (lpVideo.getLongitude() * 1E6));
					mMapController.animateTo(geoPoint);
				}
			} catch (NumberFormatException e) {
			} catch (Exception e) {
			}
		}
	}

	/* 滑动轮项目被选中的响应函数 */
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {

		// Only the dots next to the new position are reset to normal; the first and last positions
		// have just one such neighbor.
		mSerialLayout.getChildAt(position).setBackgroundResource(
				R.drawable.ic_switch_focus);

		if (position == 0) {// 选中第一个

			if (mGalleryAdapter.getCount() > 0) {
				mSerialLayout.getChildAt(1).setBackgroundResource(
						R.drawable.ic_switch_normal);
			}

		} else if (position == mGalleryAdapter.getCount() - 1) {// 选中最后一个
			mSerialLayout.getChildAt(position - 1).setBackgroundResource(
					R.drawable.ic_switch_normal);
		} else {
			mSerialLayout.getChildAt(position - 1).setBackgroundResource(
					R.drawable.ic_switch_normal);
			mSerialLayout.getChildAt(position + 1).setBackgroundResource(
					R.drawable.ic_switch_normal);

		}

		try {
			logger.debug("position=" + position);
			// Moves the map to the selected video's unshifted position, as a marker focus does.
			LPVideo lpVideo = mListVideos.get(position).getLpVideo();
			LPGeoPoint geoPoint = new LPGeoPoint(
					(int) (lpVideo.getLatitude() * 1E6),
					(int) (lpVideo.getLongitude() * 1E6));
			mMapController.animateTo(geoPoint);
		} catch (NumberFormatException e) {
		} catch (Exception e) {
		}
	}

	/* ItemNull */
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	protected void onPause() {
		// onResume's location message enables a new compass.
		if (mMyLocationOverlay != null) {
			mMyLocationOverlay.disableCompass();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		// A new handler and UI reset on every resume; the worker below posts to this new handler.
		initHandler();

		// Cleared so that a request still marked as running cannot block the load this resume
		// starts.
		mIsLoading = false;
		initUI();

		// 初始化【当前位置】，从当前位置信息中取值
		new Thread(new Runnable() {

			public void run() {
				try {
					// These fields are set on the worker thread before the message is sent, and
					// the handler's updateMyLocation relies on them being set.
					lpItemizedOverlay = new LPItemizedOverlay(getResources()
							.getDrawable(R.drawable.ic_location_my));
					mOverlays = mMapView.getOverlays();
					mMapController = mMapView.getController();
					// Starts three levels below the map's maximum zoom.
					mMapController.setZoom(mMapView.getMaxZoomLevel() - 3);

					final LPLocation lpLocation = DataPreferenceHelp
							.getLocation(ActivityAround.this);
					final double latitude = lpLocation.getLatitude();
					final double longitude = lpLocation.getLongitude();
					logger.debug("latitude=" + latitude + ",longitude="
							+ longitude);

					// The cast truncates, for example 31.2345678 degrees becomes 31234567.
					final int latitudeE6 = (int) (latitude * 1E6);
					final int longitudeE6 = (int) (longitude * 1E6);

					Message msg = new Message();
					Bundle bundle = new Bundle();
					bundle.putInt("latitudeE6", latitudeE6);
					bundle.putInt("longitudeE6", longitudeE6);
					msg.setData(bundle);
					msg.what = LocationSynManager.WHAT_LOCATION_CHANGE;
					// A stored position of zero reaches the handler as no position and shows the
					// empty-state text.
					mAroundHandler.sendMessage(msg);

				} catch (Exception e) {
				}
			}

		}).start();

		super.onResume();
	}

	/**
	 * Its count follows mListVideos; getItem and getItemId return fixed values, so the click and
	 * selection callbacks use the position alone.
	 */
	class AroundScreenGalleryAdapter extends BaseAdapter {

		private Gallery.LayoutParams itemLp;
		private LayoutInflater inflater;

		public AroundScreenGalleryAdapter() {
			itemLp = new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT,
					Gallery.LayoutParams.WRAP_CONTENT);
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return mListVideos.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {

			ViewHolder holder;

			// A new row is inflated only when no recycled view is passed in; its child views are
			// cached in a ViewHolder tag.
			if (convertView == null) {

				convertView = inflater
						.inflate(R.layout.item_gallery_around, null);

				holder = new ViewHolder();

				holder.thumbnailImageView = (ImageView) convertView
						.findViewById(R.id.ImageView_AroundItem_Thumbnail);
				holder.playButotn = (Button) convertView
						.findViewById(R.id.Button_AroundItem_Play);

				holder.distanceTextView = (TextView) convertView
						.findViewById(R.id.TextView_AroundItem_Less);
				holder.locationImageView = (ImageView) convertView
						.findViewById(R.id.ImageView_AroundItem_Location);
				holder.lessImageView = (ImageView) convertView
						.findViewById(R.id.ImageView_AroundItem_Less);
				holder.locationTextView = (TextView) convertView
						.findViewById(R.id.TextView_AroundItem_Location);
				holder.titleTextView = (TextView) convertView
						.findViewById(R.id.TextView_AroundItem_Title);
				holder.UsernameAndUploadtimeTextView = (TextView) convertView
						.findViewById(R.id.TextView_AroundItem_UsernameAndUploadtime);

				convertView.setTag(holder);
				convertView.setLayoutParams(itemLp);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The letter badge is set before the bounds check, so even an out-of-range row shows a
			// badge.
			holder.lessImageView.setImageResource(R.drawable.ic_less);

			int resId = R.drawable.ic_location;
			switch (position) {
			case 0:
				resId = R.drawable.ic_location_a;
				break;
			case 1:
				resId = R.drawable.ic_location_b;
				break;
			case 2:
				resId = R.drawable.ic_location_c;
				break;
			case 3:
				resId = R.drawable.ic_location_d;
				break;
			case 4:
				resId = R.drawable.ic_location_e;
				break;
			}
			holder.locationImageView.setBackgroundResource(resId);

			if (mListVideos.size() <= position) {
				return convertView;
			}

			final LPVideo lpVideo = mListVideos.get(position).getLpVideo();
			if (lpVideo == null) {
				return convertView;
			}

			String title = lpVideo.getTitle();
			String location = lpVideo.getLocation();

			String username = lpVideo.getUserId();
			long uploadtime = lpVideo.getUploadTime();

			double videoLatitude = lpVideo.getLatitude();
			double videoLongitude = lpVideo.getLongitude();

			// Rows show a default thumbnail until their list item has a bitmap; the gallery
			// refresh on WHAT_LOAD_IMAGE_SUCCESS swaps it in.
			if (mListVideos.get(position).getBitmap() != null) {
				holder.thumbnailImageView.setImageBitmap(mListVideos.get(
						position).getBitmap());
			} else {
				holder.thumbnailImageView
						.setImageBitmap(TempData.ImageTemp.AROUND_GALLERY_DEFAULT_THUMBNAIL);
			}

			// The listener is rebound on each bind, so a recycled row plays the video for its
			// current position.
			holder.playButotn.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					playVideo(lpVideo.getRemotePathVideo());
				}
			});

			// Distance runs from the position kept in TempData.LocationTemp to the video's own
			// coordinates.
			holder.distanceTextView
					.setText(StringUtil.formatDistance(
							TempData.LocationTemp.getMyLatitude(),
							TempData.LocationTemp.getMyLongitude(),
							videoLatitude, videoLongitude));
			holder.locationTextView.setText(location);
			holder.titleTextView.setText(title);
			holder.UsernameAndUploadtimeTextView.setText(username + " "
					+ StringUtil.formatUploadTime(uploadtime));

			return convertView;
		}

		/**
		 * Holds the child views of one inflated row so recycled rows skip the findViewById
		 * lookups.
		 */
		class ViewHolder {
			ImageView thumbnailImageView;
			Button playButotn;
			TextView distanceTextView;
			ImageView lessImageView;
			ImageView locationImageView;
			TextView locationTextView;
			TextView titleTextView;
			TextView UsernameAndUploadtimeTextView;
		}
	}
}
