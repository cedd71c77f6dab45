/*
 * Static helpers that turn raw values into display text and check input. They format file sizes,
 * relative times, distances and durations, test registration fields and email addresses against
 * patterns, split comma and space lists, and compute a file's MD5 as hex. The methods share no
 * mutable state, only constant tables and a logger. toHexString is the one helper that
 * getMd5FromFile calls.
 */
package com.altaria.lepai.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import com.altaria.lepai.logger.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {
	private static Logger logger = Logger.getLogger(StringUtil.class.getName());

	/**
	 * These three pieces wrap a keyword as <font color='C'>keyword</font> in highLightKeyWords.
	 */
	private static final String mHighLightReplacePreStr = "<font color='";

	private static final String mHighLightReplacePreStr2 = "'>";

	private static final String mHighLightReplaceLastStr = "</font>";

	/**
	 * The upper-case digits make toHexString emit upper-case hex, so getMd5FromFile lower-cases
	 * its result afterwards.
	 */
	private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	// 判断点是否在圆内
	public static boolean isInTheCircle(Point pointCenter, Point newPoint,
			int radius) {
		// 判断点(x1,y1)在圆（(x0,y0)，r）内
		double distance = Math.sqrt((pointCenter.x - newPoint.x)
				* (pointCenter.x - newPoint.x) + (pointCenter.y - newPoint.y)
				* (pointCenter.y - newPoint.y));
		logger.debug("isInTheCircle, distance=" + distance + ",radius="
				+ radius);
		// The test is strict, so a point exactly radius away counts as outside. The coordinate
		// products are computed in int before sqrt.
		if (distance < radius) {
			return true;
		}
		return false;
	}

	/**
	 * getFormatFileSize indexes this table by how many times it divided the size by 1024.
	 */
	private static final String[] mSizeStrings = { "B", "KB", "MB", "GB" };

	public static String getFormatFileSize(long size) {
		String ret = "0B";
		float sizeTmp = size;
		int pos = 0;
		long secondsize = 1024;
		// The size is divided until it is at most 1024, e.g. 1536000 becomes 1500.0 and then about
		// 1.46, so pos is 2 and the result is "1.5MB".
		while (sizeTmp > 1024) {
			sizeTmp = sizeTmp / secondsize;
			pos++;
		}
		final DecimalFormat formater = new DecimalFormat("0.0");
		try {
			ret = formater.format(sizeTmp) + mSizeStrings[pos];
		} catch (Exception e) {
		}
		return ret;
	}

	public static String getVideoFilePathFromUri(Context context, Uri uri)
			throws Exception {
		// Only column index 1, "_data", is read below; the other columns are still requested in
		// the query.
		final String[] filePathColumn = { "_id", "_data", "_display_name" };
		Cursor cursor = context.getContentResolver().query(uri, filePathColumn,
				null, null, null);

		String filepath;
		try {
			cursor.moveToFirst();
			filepath = cursor.getString(1);
		} finally {
			// The cursor is closed even when moveToFirst or getString throws, and that exception
			// then reaches the caller.
			cursor.close();
		}

		// Only paths ending in 3gp or mp4 (any case) are returned; other extensions give null.
		String exName = getExtName(filepath);
		if (exName == null) {
			filepath = null;
		} else if (exName.equalsIgnoreCase("3gp")
				|| exName.equalsIgnoreCase("mp4")) {
			logger.info("filepath=" + filepath);
		} else {
			filepath = null;
		}
		return filepath;
	}

	public static String getExtName(String filePath) {
		String extName = null;
		try {
			// Without a dot, lastIndexOf gives -1, so the whole path is returned. A null path
			// throws inside the try and leaves extName null.
			extName = filePath.substring(filePath.lastIndexOf(".") + 1);
		} catch (Exception e) {
		}
		return extName;
	}

	public static Spanned highLightKeyWords(final String originStr, String keyWord,
			String color) {
		// keyWord is matched and inserted as plain text, so regular expression and replacement
		// characters such as '(' and '$' in it stand for themselves.
		String newStr = originStr
				.replaceAll(
						Pattern.quote(keyWord),
						Matcher.quoteReplacement(mHighLightReplacePreStr + color + mHighLightReplacePreStr2
								+ keyWord + mHighLightReplaceLastStr));
		return Html.fromHtml(newStr);
	}

	// 匹配用户名正则表达式
	// 5-20位，字母开头，英文和数字
	public static boolean isRegisterUsernameRight(String usernameStr) {
		Pattern pattern = Pattern.compile("[a-zA-Z][a-zA-Z0-9]{4,19}");
		return pattern.matcher(usernameStr).matches();
	}

	public static boolean isRegisterPasswdRight(String passwordStr) {
		// Only 6 to 20 ASCII letters or digits match, so any symbol fails.
		Pattern pattern = Pattern.compile("[a-zA-Z0-9]{6,20}");
		return pattern.matcher(passwordStr).matches();
	}

	public static boolean isEmailRight(String emailStr) {
		Pattern pattern = Pattern.compile("\\w+(\\.\\w+)*@\\w+(\\.\\w+)+");
		return pattern.matcher(emailStr).matches();
	}

	public static String formatCommentTime(long time) {
		SimpleDateFormat simpleDateFormat;
		// time is in seconds. distance below counts whole days elapsed, so anything under 24
		// hours, and anything up to a day in the future, takes case 0.
		time = time * 1000;
		long absTime = System.currentTimeMillis() - time;
		logger.debug("absTime=" + absTime);
		String strTime = null;
		int distance = (int) (absTime / (24 * 3600 * 1000));
		logger.debug("time=" + time + ",absDate=" + distance);
		switch (distance) {
		case 0: {
			Date date;
			int hour;
			long distanceDate = absTime % (24 * 3600 * 1000);
			// Within a day, the remainder is first shown in whole hours, e.g. 2 h 10 min gives "2
			// 小时前". Under 6 s, or a future time whose remainder is negative, gives "刚刚".
			if (distanceDate > 60 * 60 * 1000) {
				hour = (int) (distanceDate / (60 * 60 * 1000));
				strTime = hour + " 小时前";
			} else if (distanceDate < 6 * 1000) {
				strTime = "刚刚";
			} else {
				// Formatting the elapsed milliseconds as a Date in UTC with pattern "m" prints its
				// minute-of-hour, e.g. 150000 ms gives "2 分钟前".
				simpleDateFormat = new SimpleDateFormat("m 分钟前");
				simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				date = new Date(distanceDate);
				strTime = simpleDateFormat.format(date);
			}
			break;
		}
		default: {
			Date date;
			// Times one day or more old are shown as an absolute date in the device's default time
			// zone, unlike the UTC minute format above.
			simpleDateFormat = new SimpleDateFormat("M 月 dd 日 HH:mm");
			date = new Date(time);
			strTime = simpleDateFormat.format(date);
			break;
		}
		}
		return strTime;
	}

	public static String formatUploadTime(long time) {
		SimpleDateFormat simpleDateFormat;
		String strTime = null;
		// A negative timestamp is shown as "刚刚" without any arithmetic.
		if (time < 0) {
			strTime = "刚刚";
			return strTime;
		}
		time = time * 1000;
		long absTime = System.currentTimeMillis() - time;
		logger.debug("absTime=" + absTime);
		int distance = (int) (absTime / (24 * 3600 * 1000));
		logger.debug("time=" + time + ",absDate=" + distance);
		switch (distance) {
		case 0: {
			Date date;
			int hour;
			long distanceDate = absTime % (24 * 3600 * 1000);
			if (distanceDate > 60 * 60 * 1000) {
				hour = (int) (distanceDate / (60 * 60 * 1000));
				strTime = hour + " 小时前上传";
			} else if (absTime < 0) {
				strTime = "刚刚";
			} else {
				simpleDateFormat = new SimpleDateFormat("m 分钟前上传");
				simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				date = new Date(distanceDate);
				strTime = simpleDateFormat.format(date);
			}
			break;
		}
		default: {
			Date date;
			simpleDateFormat = new SimpleDateFormat("M 月 dd 日 HH:mm 上传");
			date = new Date(time);
			strTime = simpleDateFormat.format(date);
			break;
		}
		}
		return strTime;
	}

	public static String formatDistance(double latitude, double longitude,
			double videoLatitude, double videoLongitude) {
		String strDistance = "100m";
		try {
			float[] f = new float[2];
			// distanceBetween writes the distance in metres into f[0] and the initial bearing into
			// f[1]. If it throws, the catch returns the initial "100m".
			Location.distanceBetween(latitude, longitude, videoLatitude,
					videoLongitude, f);
			for (float tmp : f) {
				logger.debug("f=" + tmp);
			}

			float distance = f[0]; // m
			// The metre distance is bucketed by upper bound, e.g. 320 m gives "500m".
			if (distance < 100.0f) {
				strDistance = "100m";
			} else if (distance < 500.0f) {
				strDistance = "500m";
			} else if (distance < 1000.0f) {
				strDistance = "1 km";
			} else if (distance < 5000.0f) {
				strDistance = "5 km";
			} else {
				strDistance = "5 km";
			}
			return strDistance;
		} catch (Exception e) {
			return strDistance;
		}
	}

	public static String toHexString(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (int i = 0; i < b.length; i++) {
			// Each byte becomes two digits, high nibble first, so 0x3A gives "3A". Masking with
			// 0xf0 before the unsigned shift keeps negative bytes in range 0 to 15.
			sb.append(HEX_DIGITS[(b[i] & 0xf0) >>> 4]);
			sb.append(HEX_DIGITS[b[i] & 0x0f]);
		}
		return sb.toString();
	}

	public static String getMIMEType(File f) {
		String type = "";
		String fName = f.getName();
		/* 取得扩展名 */
		String end = fName.substring(fName.lastIndexOf(".") + 1, fName.length())
				.toLowerCase();
		/* 依扩展名的类型决定MimeType */
		if (end.equals("m4a") || end.equals("mp3") || end.equals("mid")
				|| end.equals("xmf") || end.equals("ogg") || end.equals("wav")) {
			type = "audio";
		} else if (end.equals("3gp") || end.equals("mp4")) {
			type = "video";
		} else if (end.equals("jpg") || end.equals("gif") || end.equals("png")
				|| end.equals("jpeg") || end.equals("bmp")) {
			type = "image";
		} else if (end.equals("apk")) {
			type = "application/vnd.android.package-archive";
		} else {
			type = "*";
		}

		if (!end.equals("apk")) {
			type += "/*";
		}
		return type;
	}

	public static ArrayList<String> parseFormatList2String(String formatlist) {
		ArrayList<String> result = new ArrayList<String>();
		try {
			int length = formatlist.length();
			int start = 0;
			int end = 0;
			// Each comma ends one item, and adjacent commas give an empty string, so "a,,b"
			// becomes ["a", "", "b"]. A null input throws inside the try and returns the empty
			// list.
			while (end != -1) {
				end = formatlist.indexOf(",", end);
				if (end == -1) { // 后面没有，
					String tag = formatlist.substring(start, length);
					if (tag != null) {
						result.add(tag);
					}

				} else {
					String tag = formatlist.substring(start, end);
					if (tag != null) {
						result.add(tag);
					}
					start = end + 1;
					// end is moved past the comma just found, so the next indexOf starts on the
					// following item.
					end += 1;
				}
			}
		} catch (Exception e) {
			return result;
		}
		return result;
	}

	public static ArrayList<Integer> parseServerList2int(String serverlist) {
		ArrayList<Integer> result = new ArrayList<Integer>();

		try {
			int length = serverlist.length();
			int start = 0;
			int end = 0;
			while (end != -1) {
				end = serverlist.indexOf(",", end);
				int tag;
				if (end == -1) { // 后面没有，
					tag = Integer.parseInt(serverlist.substring(start, length));
					result.add(tag);
				} else {
					tag = Integer.parseInt(serverlist.substring(start, end));
					result.add(tag);
					start = end + 1;
					end += 1;
				}
			}
		} catch (NumberFormatException ne) {
			return result;
		}

		return result;
	}

	public static String getMd5FromFile(final File f) {
		String strMd5 = null;
		if (f.exists()) {
			try {
				final MessageDigest md = MessageDigest.getInstance("MD5");
				final FileInputStream in = new FileInputStream(f);
				byte[] buffer = new byte[1024];
				int read = 0;
				try {
					// The file is hashed in 1024-byte chunks, so the whole file is never held in
					// memory at once.
					while ((read = in.read(buffer)) > 0) {
						md.update(buffer, 0, read);
					}
				} finally {
					in.close();
				}
				// The 16 digest bytes become 32 lower-case hex characters. On any caught exception
				// strMd5 stays null.
				strMd5 = StringUtil.toHexString(md.digest()).toLowerCase();
				logger.debug("strMd5=" + strMd5);
			} catch (final NoSuchAlgorithmException nse) {

			} catch (final FileNotFoundException fe) {
				return strMd5;
			} catch (final IOException ioe) {

			}
		} else {
			logger.debug("file not exist,filepath=" + f.getAbsolutePath());
		}
		return strMd5;
	}

	public static ArrayList<String> parseSpaceFromString(String str, int minSize) {
		ArrayList<String> result = new ArrayList<String>();

		int length = str.length();
		int start = 0;
		int end = 0;
		while (start < length) {
			end = str.indexOf(" ", start);
			if (end < 0) { // 后面没有，
				String tag = str.substring(start);
				logger.debug("tag=" + tag);
				result.add(tag);
				break;
			} else {
				// When end equals start, the piece is empty because of a leading or repeated
				// space, so it is skipped. A trailing space ends the loop with no empty item.
				if (end == start) {
					// 两个连续空格, 不符合要求,去掉
				} else {
					String tag = str.substring(start, end);
					logger.debug("tag=" + tag);
					result.add(tag);
				}
				start = end + 1;
			}
		}
		// The list is padded with empty strings up to minSize, e.g. "a  b" with minSize 3 gives
		// ["a", "b", ""]. A longer list is left as is.
		int absSize = minSize - result.size();
		if (absSize > 0) {
			for (int i = 0; i < absSize; i++) {
				result.add("");
				logger.debug("tag=empty...");
			}
		}
		return result;
	}

	public static String formatDuration(long duration) {
		String strDuration = "";
		// 格式化为 mm:ss
		duration = duration / 1000;
		// Durations of an hour or more are capped at "59:59", since the format has no hour field.
		if (duration >= 60 * 60) { // 超过1小时
			strDuration = "59:59";
		} else {
			if (duration >= 60) { // 超过1分钟
				int min = ((int) duration) / 60;
				if (min < 10) {
					strDuration += "0";
				}
				strDuration += min + ":";

				int sec = ((int) duration) % 60;
				if (sec < 10) {
					strDuration += "0";
				}
				strDuration += sec;
			} else {
				strDuration += "00:";
				int sec = ((int) duration) % 60;
				if (sec < 10) {
					strDuration += "0";
				}
				strDuration += sec;
			}
		}
		return strDuration;
	}

	public static String getBuildInfo() {
		String info = "";

		// The fields are joined with commas, and the string keeps a trailing comma after the last
		// field.
		info += Build.MODEL + ",";
		info += Build.VERSION.SDK + ",";
		info += Build.VERSION.RELEASE + ",";
		info += Build.CPU_ABI + ",";

		return info;
	}
}
