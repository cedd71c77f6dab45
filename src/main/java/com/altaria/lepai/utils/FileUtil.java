/*
 * Loads list thumbnails through a disk cache indexed by table_image_cache, and writes scaled JPEG
 * thumbnails.
 */
package com.altaria.lepai.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.altaria.lepai.data.DataBaseHelper;
import com.altaria.lepai.data.TempData;
import com.altaria.lepai.logger.Logger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileUtil {
	private static Logger logger = Logger.getLogger(FileUtil.class.getName());

	/**
	 * The thumbnail at url, from its local copy when table_image_cache records one, else fetched
	 * and recorded there. Null when it can be had neither way. The database helper must already
	 * exist (TempData.initLocal creates it).
	 */
	public static Bitmap loadCacheListThumbnail(String url) {
		SQLiteDatabase db = DataBaseHelper.getInstance(null)
				.getWritableDatabase();
		Cursor cursor = db.query(DataBaseHelper.TableImageCache.TABLE_NAME,
				null, DataBaseHelper.TableImageCache.COLUMN_PATH_REMOTE + "=?",
				new String[] { url }, null, null, null);
		boolean isRecorded = cursor.moveToFirst();
		String localPath = isRecorded ? cursor
				.getString(DataBaseHelper.TableImageCache.ID_COLUMN_PATH_LOCAL)
				: TempData.DiskTemp.PATH_CACHE + "/"
						+ url.replaceAll("\\W", "_");
		cursor.close();

		// A recorded path whose file is missing or cannot be decoded falls through to a fresh
		// download into the same path.
		Bitmap bitmap = BitmapFactory.decodeFile(localPath);
		if (bitmap != null) {
			return bitmap;
		}
		// 本地没有，从网络获取并保存
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url)
					.openConnection();
			// Connecting and reading each time out after 5 seconds; any IOException returns null
			// and records nothing.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(localPath);
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
			out.close();
			in.close();
			conn.disconnect();
		} catch (IOException e) {
			logger.error("load thumbnail failed, url=" + url);
			return null;
		}
		bitmap = BitmapFactory.decodeFile(localPath);
		// The row is added only for a new URL and only after the downloaded file decodes, so a
		// recorded path never gets a second row.
		if (bitmap != null && !isRecorded) {
			ContentValues values = new ContentValues();
			values.put(DataBaseHelper.TableImageCache.COLUMN_PATH_REMOTE, url);
			values.put(DataBaseHelper.TableImageCache.COLUMN_PATH_LOCAL,
					localPath);
			db.insert(DataBaseHelper.TableImageCache.TABLE_NAME, null, values);
		}
		return bitmap;
	}

	/**
	 * Writes the bitmap scaled to width x height as PATH_THUMBNAIL + "/" + name + ".jpg".
	 */
	public static void saveBitmap2File(String name, Bitmap bitmap,
			Context context, int width, int height) throws IOException {
		// Scaling uses filtering. The JPEG is written at quality 80 into PATH_THUMBNAIL, which
		// must already exist for FileOutputStream to open the file.
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
		FileOutputStream out = new FileOutputStream(
				TempData.DiskTemp.PATH_THUMBNAIL + "/" + name + ".jpg");
		scaled.compress(Bitmap.CompressFormat.JPEG, 80, out);
		out.flush();
		out.close();
	}
}
