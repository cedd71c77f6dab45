/*
 * Keeps app-wide state in static fields grouped by nested holder classes: storage directories, the
 * upload queue inside the video list, preloaded bitmaps, location, UI strings and a screen flag.
 * The outer initLocal fills most of them in a fixed order: directories, bitmaps, hot words read
 * from the database, then the upload queue restored from the database, and finally the saved
 * current-upload path is cleared. The outer initRemote starts a background thread that may replace
 * the tag labels later. Until the init methods run, the paths are empty strings and the lists are
 * null or empty.
 */
package com.altaria.lepai.data;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.os.Environment;

import com.altaria.lepai.R;
import com.altaria.lepai.ctrl.PublishManager;
import com.altaria.lepai.logger.Logger;
import com.altaria.lepai.net.HttpRequest;
import com.altaria.lepai.object.LPListVideo;
import com.altaria.lepai.object.LPVideo;
import com.altaria.lepai.utils.OtherUtil;
import com.altaria.lepai.utils.ScaleUtil;
import com.altaria.lepai.utils.StringUtil;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class TempData {

	private static Logger logger = Logger.getLogger(TempData.class.getName());

	/**
	 * Resolves the cache, update and thumbnail directories once and exposes their absolute paths
	 * through the public static fields.
	 */
	public static class DiskTemp {
		private static final String PATH_SUBDIR_CACHE = "wole/ipai/cache";
		private static final String PATH_SUBDIR_UPDATE = "wole/ipai/update";
		private static final String PATH_SUBDIR_THUMBNAIL = "wole/ipai/thumbnail";

		/**
		 * Stays empty until init runs, so callers building file paths before that get paths
		 * relative to the working directory.
		 */
		public static String PATH_CACHE = "";
		public static String PATH_UPDATE = "";
		public static String PATH_THUMBNAIL = "";

		public static void init(Context context) {

			File dirCache;
			File dirUpdate;
			File dirThumbnail;

			// if sd is mounted, then use sd,else cache dir is in data dir
			if (Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState())) {
				File dirSdcard = Environment.getExternalStorageDirectory();
				// Under the LEPHONE publish version the same three subdirectories sit inside a
				// hidden folder on external storage instead of at its root.
				if(PublishManager.getCurrentPublishVersion()!=PublishManager.LEPHONE)
				{
				dirCache = new File(dirSdcard.getAbsolutePath() + "/"
						+ PATH_SUBDIR_CACHE);

				dirUpdate = new File(dirSdcard.getAbsolutePath() + "/"
						+ PATH_SUBDIR_UPDATE);

				dirThumbnail = new File(dirSdcard.getAbsolutePath() + "/"
						+ PATH_SUBDIR_THUMBNAIL);
				}
				else
				{
					String dirLocal = dirSdcard.getAbsolutePath() + "/"
							+ ".lenovodata/";
					dirCache = new File(dirLocal + "/" + PATH_SUBDIR_CACHE);

					dirUpdate = new File(dirLocal + "/" + PATH_SUBDIR_UPDATE);

					dirThumbnail = new File(dirLocal + "/"
							+ PATH_SUBDIR_THUMBNAIL);
				}

			} else {
				// Without mounted external storage the app's own cache directory is used, so files
				// there can be removed by the system.
				File dirDataCache = context.getCacheDir();
				dirCache = new File(dirDataCache.getAbsolutePath() + "/"
						+ PATH_SUBDIR_CACHE);
				dirUpdate = new File(dirDataCache.getAbsolutePath() + "/"
						+ PATH_SUBDIR_UPDATE);
				dirThumbnail = new File(dirDataCache.getAbsolutePath() + "/"
						+ PATH_SUBDIR_THUMBNAIL);
			}

			// when any of the dirs does not exist, the dirs must be created
			if (!dirCache.isDirectory() || !dirUpdate.isDirectory() || !dirThumbnail.isDirectory()) {
				// mkdirs on a directory that already exists just returns false, so creating all
				// three is harmless when only one is missing.
				dirCache.mkdirs();
				dirUpdate.mkdirs();
				dirThumbnail.mkdirs();
			}

			// assign cache, update and thumbnail dir paths
			PATH_CACHE = dirCache.getAbsolutePath();
			PATH_UPDATE = dirUpdate.getAbsolutePath();
			PATH_THUMBNAIL = dirThumbnail.getAbsolutePath();
		}

		/**
		 * Recursively deletes everything below the given folder, but not the folder itself, so it
		 * can be reused as an empty directory.
		 */
		private static void deleteFolder(File file) {
			File[] children;

			children = file.listFiles();

			for (int i = 0, len = children.length; i < len; i++) {
				if (children[i].isDirectory()) {
					deleteFolder(children[i]);
				}

				children[i].delete();
			}
		}

	}

	/**
	 * The first mUploadSize entries of the video list form the upload queue, and entry 0 is the
	 * one being uploaded; later entries are other videos.
	 */
	public static class ListDataTemp {
		public static LPVideo SHOWING_LPVIDEO = null;
		/**
		 * Created lazily by getMyVideoList and replaced with a fresh list by init.
		 */
		private static ArrayList<LPListVideo> mMyVideoList = null; // temp
		/**
		 * Counts the queued uploads at the front of the list and must move in step with every
		 * insert or removal there.
		 */
		private static int mUploadSize = 0;

		/**
		 * 获取上传视频数量
		 */
		public static int getUploadSize() {
			return mUploadSize;
		}

		/**
		 * 新增视频到上传列表
		 */
		public static void addUploadTemp(LPVideo lpVideo) {
			LPListVideo lpListVideo = new LPListVideo();
			lpListVideo.setLpVideo(lpVideo);
			// Inserts right after the pending uploads, so the one being uploaded keeps index 0.
			// Example: with mUploadSize 3 the new video goes to index 3. When entry 0 is not
			// uploading (paused, or restored by init), the new video takes index 0 instead.
			int index = mUploadSize;
			if (index > 0 && getMyVideoList().get(0).getLpVideo().getStatus()
					!= LPVideo.LPVideoStatus.STATUS_UPLOAD_ING) {
				index = 0;
			}
			if (index < 0) {
				index = 0;
			}
			getMyVideoList().add(index, lpListVideo);
			mUploadSize++;
		}

		/**
		 * 从视频列表中获取最后一条上传视频
		 * 
		 */
		public static LPVideo getLastUploadVideoOfMyVideoList() {
			// With mUploadSize 3 this returns entry 2, the tail of the queue; with mUploadSize 0
			// it falls back to entry 0.
			int index = mUploadSize - 1;
			if (index == -1) {
				index = 0;
			} else if (index < -1) {
				return null;
			}

			return getMyVideoList().get(index).getLpVideo();
		}

		/**
		 * 获取视频列表
		 */
		public static ArrayList<LPListVideo> getMyVideoList() {
			if (mMyVideoList == null) {
				mMyVideoList = new ArrayList<LPListVideo>();
			}
			return mMyVideoList;
		}

		/**
		 * 清空视屏列表
		 */
		public static void clearMyVideoList() {
			// Only empties the list; mUploadSize keeps its value, so callers that clear the list
			// must account for the counter themselves.
			if (mMyVideoList != null) {
				mMyVideoList.clear();
			}
		}

		/**
		 * 移除第一条上传的视频，并把它移到剩余上传视频之后
		 */
		public static void removeUploadTempVideo() {
			// 移除正在上传的视频
			LPListVideo lpListVideo = getMyVideoList().remove(0);
			// 上传数量减1
			mUploadSize--;

			// The reinsert index is computed after the decrement. Example: pending A,B,C gives B,C
			// after the removal and mUploadSize 2, so A is reinserted at 2, giving B,C,A.
			int index = mUploadSize;
			if (index < 0) {
				index = 0;
			}

			// 把上传完成的视频移到上传视频到最后一个
			getMyVideoList().add(index, lpListVideo);
			logger.debug("mUploadSize=" + mUploadSize);
			for (int i = 0; i < getMyVideoList().size(); i++) {
				logger.debug("------------------ i=" + i + ",status="
						+ getMyVideoList().get(i).getLpVideo().getStatus());
			}
		}

		/**
		 * 更新第一条正在上传的视频状态
		 */
		public static void updateUploadingVideoStatus(int status) {
			// Always targets entry 0, the current upload; an empty list makes this a no-op rather
			// than an error.
			if (getMyVideoList().size() > 0) {
				getMyVideoList().get(0).getLpVideo().setStatus(status);
			}
		}

		/**
		 * 更新第一条上传视频进度
		 */
		public static void updateUploadingVideoProgress(long uploadSize) {
			if (getMyVideoList().size() > 0) {
				getMyVideoList().get(0).getLpVideo().setUploadSize(uploadSize);
			}
		}

		/**
		 * 从数据库读取之前的正在上传的视频
		 * 
		 */
		public static void init(Context context) {
			// Resetting the counter and list here means any in-memory queue is discarded and
			// rebuilt only from stored rows.
			mUploadSize = 0;
			mMyVideoList = new ArrayList<LPListVideo>();
			DataBaseHelper dbHelper = DataBaseHelper.getInstance(context);
			SQLiteDatabase sqLeDatabase = dbHelper.getReadableDatabase();// 得到数据库
			// Reads every row of the upload table in cursor order; each row becomes one queued
			// upload.
			Cursor cursorTemp = sqLeDatabase.query(
					DataBaseHelper.TableUploadTemp.TABLE_NAME, null, null, null, null,
					null, null);
			while (cursorTemp.moveToNext()) {
				LPListVideo mInitVideo = new LPListVideo();
				LPVideo lpVideo = new LPVideo(cursorTemp.getString(DataBaseHelper.TableUploadTemp.ID_COLUMN_TITLE),
						cursorTemp.getString(DataBaseHelper.TableUploadTemp.ID_COLUMN_CITY), cursorTemp.getString(DataBaseHelper.TableUploadTemp.ID_COLUMN_TAG_1),
						cursorTemp.getString(DataBaseHelper.TableUploadTemp.ID_COLUMN_TAG_2), cursorTemp.getString(DataBaseHelper.TableUploadTemp.ID_COLUMN_TAG_3), 0,
						cursorTemp.getLong(DataBaseHelper.TableUploadTemp.ID_COLUMN_SIZE),
						"", cursorTemp.getString(DataBaseHelper.TableUploadTemp.ID_COLUMN_FILEPATH),
						cursorTemp.getLong(DataBaseHelper.TableUploadTemp.ID_COLUMN_SIZE_UPLOAD), cursorTemp.getInt(DataBaseHelper.TableUploadTemp.ID_COLUMN_STATUS),
						cursorTemp.getString(DataBaseHelper.TableUploadTemp.ID_COLUMN_SERVER), cursorTemp.getDouble(DataBaseHelper.TableUploadTemp.ID_COLUMN_LATITUDE),
						cursorTemp.getDouble(DataBaseHelper.TableUploadTemp.ID_COLUMN_LONGITUDE), cursorTemp.getString(DataBaseHelper.TableUploadTemp.ID_COLUMN_CONTENT),
						cursorTemp.getLong(DataBaseHelper.TableUploadTemp.ID_COLUMN_TIME), cursorTemp.getString(DataBaseHelper.TableUploadTemp.ID_COLUMN_LOCATION),
						cursorTemp.getString(DataBaseHelper.TableUploadTemp.ID_COLUMN_PUBLIC),
						cursorTemp.getString(DataBaseHelper.TableUploadTemp.ID_COLUMN_REMOTE_FILE_NAME))
				;
				mInitVideo.setLpVideo(lpVideo);// 初始化视频信息
				// Only the first restored row, which becomes entry 0, is forced to the stopped
				// status, so a restored queue starts paused and addUploadTemp will then insert new
				// videos at index 0.
				if (mUploadSize == 0) {
					lpVideo.setStatus(LPVideo.LPVideoStatus.STATUS_UPLOAD_STOP);
				}
				logger.debug("lpvideo.status=" + lpVideo.getStatus());
				mMyVideoList.add(mInitVideo);// 初始化
				mUploadSize++;
				logger.debug("temp lpvideo,lpVideo'title=" + lpVideo.getTitle()
						+ ",mUploadSize=" + mUploadSize);
			}

			// Only the cursor is closed; the database handle stays with the helper.
			cursorTemp.close();// cursor close
		}
	}

	/**
	 * Decodes and scales shared bitmaps once so views reuse them instead of decoding resources
	 * each time.
	 */
	public static class ImageTemp {

		// top bar, all
		public static Bitmap NEWS_TOP_ALL_NORMAL = null;
		public static Bitmap NEWS_TOP_ALL_PRESSED = null;

		// top bar, hot point one
		public static Bitmap NEWS_TOP_HOT_POINT_ONE_NORMAL = null;
		public static Bitmap NEWS_TOP_HOT_POINT_ONE_PRESSED = null;

		// top bar, hot point two
		public static Bitmap NEWS_TOP_HOT_POINT_TWO_NORMAL = null;
		public static Bitmap NEWS_TOP_HOT_POINT_TWO_PRESSED = null;

		// top bar, hot point three
		public static Bitmap NEWS_TOP_HOT_POINT_THREE_NORMAL = null;
		public static Bitmap NEWS_TOP_HOT_POINT_THREE_PRESSED = null;

		// top bar, search button
		public static Bitmap NEWS_TOP_SEARCH_NORMAL = null;
		public static Bitmap NEWS_TOP_SEARCH_PRESSED = null;

		// video info, share button
		public static Bitmap VIDEO_INFO_SHARE_EMAIL = null;
		public static Bitmap VIDEO_INFO_SHARE_SMS = null;
		public static Bitmap VIDEO_INFO_SHARE_T_SINA = null;
		public static Bitmap VIDEO_INFO_SHARE_T_QQ = null;

		// location icon
		public static Bitmap ICON_LOCATION = null;

		// around gallery
		public static Bitmap AROUND_GALLERY_LESS = null;
		public static Bitmap AROUND_GALLERY_DEFAULT_THUMBNAIL = null;

		public static Drawable BACKGROUND_TILTED_STRIPES = null;

		public static Bitmap LIST_ITEM_THUMBNAIL_DEFAULT = null;

		// Local bitmap
		public static void initLocal(Context context) {
			logger.debug("init tempdata");

			Resources res = context.getResources();

			// ScaleUtil sizes are cast to int, truncating fractions, e.g. 47.8 becomes 47 pixels.
			int videoInfoShareIconWidth = (int) ScaleUtil.VIDEO_INFO_SHARE_ICON_WIDTH;
			int videoInfoShareIconHeight = (int) ScaleUtil.VIDEO_INFO_SHARE_ICON_HEIGHT;

			// video info, share button
			VIDEO_INFO_SHARE_EMAIL = decodeBitmap(res, R.drawable.ic_email,
					videoInfoShareIconWidth, videoInfoShareIconHeight);

			VIDEO_INFO_SHARE_SMS = decodeBitmap(res, R.drawable.ic_sms,
					videoInfoShareIconWidth, videoInfoShareIconHeight);

			VIDEO_INFO_SHARE_T_SINA = decodeBitmap(res,
					R.drawable.ic_t_sina_2, videoInfoShareIconWidth,
					videoInfoShareIconHeight);

			VIDEO_INFO_SHARE_T_QQ = decodeBitmap(res,
					R.drawable.ic_t_tencent_2, videoInfoShareIconWidth,
					videoInfoShareIconHeight);

			// around gallery default thumbnail
			AROUND_GALLERY_DEFAULT_THUMBNAIL = BitmapFactory.decodeResource(
					res, R.drawable.bg_no_image_big);
			// The default thumbnail is decoded, scaled to the gallery size, then given rounded
			// corners with radius 6, each step replacing the previous bitmap.
			AROUND_GALLERY_DEFAULT_THUMBNAIL = Bitmap.createScaledBitmap(
					AROUND_GALLERY_DEFAULT_THUMBNAIL,
					(int) ScaleUtil.IMAGE_AROUND_THUMBNAIL_WIDTH,
					(int) ScaleUtil.IMAGE_AROUND_THUMBNAIL_HEIGHT, true);
			AROUND_GALLERY_DEFAULT_THUMBNAIL = ScaleUtil
					.createCornerBitmap(AROUND_GALLERY_DEFAULT_THUMBNAIL, 6.0F);

			// around gallery less
			AROUND_GALLERY_LESS = BitmapFactory.decodeResource(res,
					R.drawable.ic_less);
			AROUND_GALLERY_LESS = Bitmap.createScaledBitmap(
					AROUND_GALLERY_LESS, (int) ScaleUtil.IMAGE_LESS_WIDTH,
					(int) ScaleUtil.IMAGE_LESS_HEIGHT, true);

			// Scaled from the already rounded gallery thumbnail, so the list-item default also has
			// rounded corners.
			LIST_ITEM_THUMBNAIL_DEFAULT = Bitmap.createScaledBitmap(
					AROUND_GALLERY_DEFAULT_THUMBNAIL,
					(int) ScaleUtil.IMAGE_LIST_ITEM_WIDTH,
					(int) ScaleUtil.IMAGE_LIST_ITEM_HEIGHT, true);

			// location icon
			ICON_LOCATION = BitmapFactory.decodeResource(res,
					R.drawable.ic_location);
			ICON_LOCATION = Bitmap.createScaledBitmap(ICON_LOCATION,
					(int) ScaleUtil.IMAGE_LOCATION_ICON_WIDTH,
					(int) ScaleUtil.IMAGE_LOCATION_ICON_HEIGHT, true);

			// background
			BACKGROUND_TILTED_STRIPES = OtherUtil.createTiltedStripesBackground(
					(int) ScaleUtil.get_screen_width(),
					(int) ScaleUtil.get_screen_width());
		}

		// Remote bitmap
		public static void initRemote(Context context) {

		}

		/**
		 * Thumbnails for the video list, stored by position; null until the first add.
		 */
		private static ArrayList<Bitmap> LIST_MY_VIDEO;

		public static void addListMyVideoBitmap(Bitmap bitmap, int index) {
			if (LIST_MY_VIDEO == null) {
				LIST_MY_VIDEO = new ArrayList<Bitmap>();
			}
			// Inserting shifts later bitmaps up by one; an index above the current size throws
			// IndexOutOfBoundsException.
			LIST_MY_VIDEO.add(index, bitmap);
		}

		public static Bitmap getListMyVideoBitmap(int index) {
			Bitmap bitmap = null;
			try {
				// A null list or an out-of-range index lands in the catch, so the method returns
				// null instead of throwing.
				bitmap = LIST_MY_VIDEO.get(index);
			} catch (Exception e) {

			}
			return bitmap;
		}

		private static Bitmap decodeBitmap(Resources res, int resId, int width,
				int height) {
			// The decoded resource is copied to a mutable ARGB_8888 bitmap before scaling.
			Bitmap bitmap = BitmapFactory.decodeResource(res, resId).copy(
					Bitmap.Config.ARGB_8888, true);
			return Bitmap.createScaledBitmap(bitmap, width, height, true);
		}
	}

	public static class LocationTemp {
		/**
		 * Both coordinates read 0.0 until setLocation is called.
		 */
		private static double MY_LATITUDE = 0.0;
		private static double MY_LONGITUDE = 0.0;
		private static Address MY_ADDRESS = null;

		public static void setLocation(double latitude, double longitude) {
			MY_LATITUDE = latitude;
			MY_LONGITUDE = longitude;
		}

		public static Address getMyAddress() {
			return MY_ADDRESS;
		}

		public static double getMyLatitude() {
			return MY_LATITUDE;
		}

		public static double getMyLongitude() {
			return MY_LONGITUDE;
		}
	}

	/**
	 * Holds UI strings and build data; the three tag labels start with built-in defaults that
	 * loadTags may overwrite.
	 */
	public static class StringTemp {

		/**
		 * Grows by plain concatenation in addStatistics, with no separator between entries.
		 */
		public static String STATISTICS = "";

		public static String TEXT_ALL = "全部";

		public static String TEXT_HOT_POINT_ONE = "原创";
		public static String TEXT_HOT_POINT_TWO = "美女";
		public static String TEXT_HOT_POINT_THREE = "美食";

		public static String TEXT_SEARCH = "搜索";

		public static String BUILD_INFO = "";

		public static int VERSION_CODE = 0;

		/**
		 * Null until init runs; after that it holds every non-null word from the hot-word table,
		 * in cursor order.
		 */
		public static ArrayList<String> LIST_HOT_WORDS;// 保存所有的热词

		public static String CURRENT_UPLOAD_FILENAME = null;// 当前正在上传的文件

		public static void addStatistics(String statistics) {
			STATISTICS += statistics;
		}

		public static void init(Context context) {
			BUILD_INFO = StringUtil.getBuildInfo().toString();

			//从数据库中获取热词
			// 初始化热词
			LIST_HOT_WORDS = new ArrayList<String>();
			DataBaseHelper dbHelper = DataBaseHelper.getInstance(context);
			SQLiteDatabase sqLeDatabase = dbHelper.getReadableDatabase();// 得到数据库
			Cursor cursorTemp = sqLeDatabase.query(
					DataBaseHelper.TableHotWord.TABLE_NAME, null, null, null, null,
					null, null);

			while (cursorTemp.moveToNext()) {
				// The column index is looked up by name on each row.
				String word = cursorTemp.getString(cursorTemp
						.getColumnIndex(DataBaseHelper.TableHotWord.COLUMN_DATA));
				if (word != null) {
					LIST_HOT_WORDS.add(word);
				}

			}
			cursorTemp.close();
			// The database is closed here, after the cursor; ListDataTemp.init runs later in
			// initLocal and opens it again through the helper.
			sqLeDatabase.close();
		}

		public static void initRemote(Context context) {
			// Runs the network request off the calling thread, so the labels may change after
			// screens have already read the defaults.
			new Thread(new Runnable() {
				@Override
				public void run() {
					loadTags();
				}
			}).start();
		}

		/*
		 * load the hot point tags from the lepai server
		 */
		private static void loadTags() {

			try {

				// A null response leaves all three labels unchanged.
				String json = HttpRequest
						.sendGetRequest("http://api.example/lepai/api/lepai_tags.php");
				if (json != null) {
					JSONObject jsonObject = new JSONObject(json);
					// Keys "1", "2" and "3" map to the three labels in order; a missing key throws
					// after earlier assignments, so e.g. only TEXT_HOT_POINT_ONE may be updated.
					TEXT_HOT_POINT_ONE = jsonObject.getString("1");
					TEXT_HOT_POINT_TWO = jsonObject.getString("2");
					TEXT_HOT_POINT_THREE = jsonObject.getString("3");
				}

			} catch (Exception e) {
				// ignore
			}

		}

	}

	public static class CacheData {
		/**
		 * Starts true; this class only sets the default.
		 */
		public static boolean ACTIVITY_ACOUNT_SHOW_LOGIN_TAB=true;
		
	}

	/**
	 * ImageTemp must come after DiskTemp, and ListDataTemp restores the queue before the stored
	 * current-upload path is cleared, so no stale path survives startup.
	 */
	public static void initLocal(Context context) {
		DiskTemp.init(context);
		ImageTemp.initLocal(context);
		StringTemp.init(context);
		ListDataTemp.init(context);
		DataPreferenceHelp.saveUploadCurrentFilePath(context, null);
	}

	/**
	 * ImageTemp.initRemote does nothing, so only the tag download actually runs, on its own
	 * thread.
	 */
	public static void initRemote(Context context) {
		ImageTemp.initRemote(context);
		StringTemp.initRemote(context);
	}
}
