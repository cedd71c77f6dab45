/*
 * Assorted helpers: network and SD-card checks, keyboard hiding, launching mail and SMS apps, and
 * drawing a striped background. It also turns server JSON into LPVideo, LPComment and LPLocation
 * objects. Each method stands alone and keeps no state apart from the logger.
 */
package com.altaria.lepai.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.altaria.lepai.logger.Logger;
import com.altaria.lepai.net.Servers;
import com.altaria.lepai.object.LPComment;
import com.altaria.lepai.object.LPLocation;
import com.altaria.lepai.object.LPVideo;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class OtherUtil {
	private static Logger logger = Logger.getLogger(OtherUtil.class.getName());

	// 录制视频所需的最小SD卡剩余空间
	private static final long MIN_SDCARD_SPACE = 10 * 1024 * 1024;

	// 是否有可用的网络
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo gives null when no network is active, which yields false.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isAvailable();
	}

	// WiFi 或 3G 是否已连接
	public static boolean isWiFiAnd3GAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobileInfo = cm
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// True when either Wi-Fi or the mobile network is connected; a missing network type counts
		// as not connected.
		return (wifiInfo != null && wifiInfo.isConnected())
				|| (mobileInfo != null && mobileInfo.isConnected());
	}

	public static boolean isSdcardMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	// SD卡已挂载且剩余空间足够录制
	public static boolean isSDcardSpaceEnough() {
		if (!isSdcardMounted()) {
			return false;
		}
		StatFs statFs = new StatFs(Environment.getExternalStorageDirectory()
				.getAbsolutePath());
		// Widened to long before multiplying: 2,000,000 free blocks of 4096 bytes give
		// 8,192,000,000, which is beyond int range.
		long available = (long) statFs.getAvailableBlocks()
				* statFs.getBlockSize();
		logger.debug("sdcard available=" + available);
		// MIN_SDCARD_SPACE is 10 × 1024 × 1024 = 10,485,760 bytes.
		return available >= MIN_SDCARD_SPACE;
	}

	public static void hideKeyboard(Context context, EditText editText) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	/**
	 * Answers whether the soft keyboard is active, and hides it from the focused view when it is.
	 */
	public static boolean isKeyboardActive(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// isActive is read before hiding, so the answer describes the keyboard as it was; with no
		// focused view nothing is hidden.
		boolean isActive = imm.isActive();
		if (isActive && activity.getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(activity.getCurrentFocus()
					.getWindowToken(), 0);
		}
		return isActive;
	}

	// 调用邮件程序
	public static void callSendEmailActivity(String to, String body,
			Context context) {
		// startActivity throws ActivityNotFoundException when no installed app handles the mailto
		// URI.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"
				+ to));
		intent.putExtra(Intent.EXTRA_TEXT, body);
		context.startActivity(intent);
	}

	// 调用短信程序
	public static void callSendMessageActivity(String number, String body,
			Context context) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"
				+ number));
		// sms_body is the extra that messaging apps read as the message text.
		intent.putExtra("sms_body", body);
		context.startActivity(intent);
	}

	// 生成斜条纹背景
	public static Drawable createTiltedStripesBackground(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(0xFFF4F4F4);
		Paint paint = new Paint();
		paint.setColor(0xFFE6E6E6);
		paint.setStrokeWidth(4);
		paint.setAntiAlias(true);
		// Lines run from the bottom edge up and to the right at 45 degrees, 12 px apart. Starting
		// at -height makes the first lines fill the bottom-left corner. For 100 x 40 px, x goes
		// -40, -28, … 92, drawing 12 lines.
		for (int x = -height; x < width; x += 12) {
			canvas.drawLine(x, height, x + height, 0, paint);
		}
		return new BitmapDrawable(bitmap);
	}

	/**
	 * One video of a search answer. Returns null when vid, user id, title, thumbnail or play URL is
	 * missing.
	 */
	public static LPVideo parseLPVideoJsonData(JSONObject jsonObject) {
		// For the tags, split with limit -1 keeps trailing empty parts, and the two added commas
		// guarantee at least three entries. For example, a,b gives a, b and an empty third tag;
		// tags after the third are ignored.
		try {
			// 标签以逗号分隔，最多三个，缺少的为空串
			String[] tags = (jsonObject.optString(
					Servers.SearchServer.NODE_VIDEO_TAGS) + ",,").split(",", -1);
			JSONObject videoFile = jsonObject
					.optJSONObject(Servers.SearchServer.NODE_VIDEO_FILE);
			long size = 0;
			long duration = 0;
			// Size and duration stay 0 when the file object is absent; the coordinates below also
			// default to 0.
			if (videoFile != null) {
				size = videoFile
						.optLong(Servers.SearchServer._NODE_VIDEO_FILE_FILESIZE);
				duration = videoFile
						.optLong(Servers.SearchServer._NODE_VIDEO_FILE_DURATION);
			}
			// flvUrl is read once and passed twice, as the tenth and as the last constructor
			// argument.
			String flvUrl = jsonObject
					.getString(Servers.SearchServer.NODE_FLV_URL);
			LPVideo lpVideo = new LPVideo(
					jsonObject.getString(Servers.SearchServer.NODE_TITLE),
					jsonObject.optString(Servers.SearchServer.NODE_CITY),
					tags[0], tags[1], tags[2],
					jsonObject.optInt(Servers.SearchServer.NODE_COMMENT_COUNT),
					size,
					jsonObject.getString(Servers.SearchServer.NODE_USERID),
					jsonObject.getInt(Servers.SearchServer.NODE_VID),
					flvUrl,
					jsonObject.getString(Servers.SearchServer.NODE_COVER_URL),
					jsonObject.optDouble(Servers.SearchServer.NODE_LATITUDE, 0),
					jsonObject.optDouble(Servers.SearchServer.NODE_LONGITUDE, 0),
					jsonObject.optString(Servers.SearchServer.NODE_CONTENT),
					jsonObject.optLong(Servers.SearchServer.NODE_TIME_UPLOAD),
					jsonObject.optString(Servers.SearchServer.NODE_LOCATION),
					jsonObject.optString(Servers.SearchServer.NODE_PUBLIC),
					flvUrl);
			lpVideo.setDuration(duration);
			return lpVideo;
		} catch (JSONException e) {
			logger.error("parseLPVideoJsonData " + e.getMessage());
			return null;
		}
	}

	// 评论内容为 URL 编码的 UTF-8 文本
	public static LPComment parseLPCommentDataFromJson(JSONObject jsonObject)
			throws JSONException, UnsupportedEncodingException {
		// URLDecoder also turns + into a space, and an invalid % escape makes it throw
		// IllegalArgumentException.
		return new LPComment(URLDecoder.decode(
				jsonObject.getString(Servers.CommentServer.PARAM_CONTENT),
				"UTF-8"),
				jsonObject.getString(Servers.CommentServer.PARAM_USERID),
				jsonObject.getLong(Servers.CommentServer.PARAM_TIME));
	}

	/**
	 * The geocode answer: city from the first placemark's locality, place from its address.
	 */
	public static LPLocation parseLocationFromJson(String json,
			double latitude, double longitude) throws JSONException {
		JSONObject jsonObject = new JSONObject(json);
		// A status code other than 200 is raised as a JSONException, so callers handle it like a
		// malformed answer.
		if (jsonObject.getJSONObject("Status").getInt("code") != 200) {
			throw new JSONException("geocode status");
		}
		// Only the first placemark is used; an empty array, or any missing level in the address
		// path, throws JSONException.
		JSONObject placemark = jsonObject.getJSONArray("Placemark")
				.getJSONObject(0);
		String city = placemark.getJSONObject("AddressDetails")
				.getJSONObject("Country").getJSONObject("AdministrativeArea")
				.getJSONObject("Locality").getString("LocalityName");
		return new LPLocation(city, placemark.getString("address"), latitude,
				longitude);
	}
}
