/*
 * Keeps the app's local SQLite store of four tables: finished uploads, uploads still waiting, hot
 * words, and a cache of image paths. One shared helper comes from getInstance. onCreate builds the
 * tables, and onUpgrade drops and rebuilds all of them. Each of the two upsert methods copies an
 * LPVideo's fields into ContentValues, tries an update keyed on one column, and inserts only when
 * no row changed. The nested classes hold the table and column names used in the SQL here, plus
 * cursor positions that match the column order in onCreate, with _id at position 0.
 */
package com.altaria.lepai.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.altaria.lepai.logger.Logger;
import com.altaria.lepai.object.LPVideo;

public class DataBaseHelper extends SQLiteOpenHelper {

	/**
	 * File name passed to SQLiteOpenHelper, so every call through getInstance opens this same
	 * database file.
	 */
	public static final String DATABASE_NAME = "db.android56";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which here
	 * drops every table and its rows before recreating them.
	 */
	public static final int DATABASE_VERSION = 2;
	
	private Logger logger = Logger.getLogger(DataBaseHelper.class.getName());
	
	/**
	 * Names for the table of finished uploads; the ID_ constants are cursor positions that follow
	 * the column order in onCreate, where _id sits at 0 and vid at 1.
	 */
	public class TableUpload {
		
		public static final String TABLE_NAME = "table_upload";
		
		public static final String COLUMN_VID 			= "vid";
		public static final String COLUMN_TITLE 		= "title";
		public static final String COLUMN_FILEPATH 		= "filepath";
		public static final String COLUMN_SIZE 			= "size";
		public static final String COLUMN_SIZE_UPLOAD 	= "uploadsize";
		public static final String COLUMN_STATUS 		= "status";
		public static final String COLUMN_CONTENT 		= "content";
		public static final String COLUMN_TIME_UPLOAD 	= "upload_time";
		public static final String COLUMN_TIME_RECORD 	= "record_time";
		public static final String COLUMN_URL 			= "url";
		public static final String COLUMN_LATITUDE 		= "latitude";
		public static final String COLUMN_LONGITUDE 	= "longitude";
		public static final String COLUMN_CITY 			= "city";
		public static final String COLUMN_TAG_1 		= "tag1";
		public static final String COLUMN_TAG_2 		= "tag2";
		public static final String COLUMN_TAG_3 		= "tag3";
		public static final String COLUMN_LOCATION 		= "location";
		public static final String COLUMN_PUBLIC 		= "public";
		public static final String COLUMN_SERVER 		= "server";
		public static final String COLUMN_FLV 			= "flv";
		
		public static final int ID_COLUMN_VID 			= 1;
		public static final int ID_COLUMN_TITLE 		= 2;
		public static final int ID_COLUMN_FILEPATH 		= 3;
		public static final int ID_COLUMN_SIZE 			= 4;
		public static final int ID_COLUMN_SIZE_UPLOAD 	= 5;
		public static final int ID_COLUMN_STATUS 		= 6;
		public static final int ID_COLUMN_CONTENT 		= 7;
		/**
		 * Upload time follows record time in the CREATE statement, so its position is 9 and record
		 * time's is 8, even though upload time is declared first here.
		 */
		public static final int ID_COLUMN_TIME_UPLOAD 	= 9;
		public static final int ID_COLUMN_TIME_RECORD 	= 8;
		public static final int ID_COLUMN_URL 			= 10;
		public static final int ID_COLUMN_SERVER 		= 11;
		public static final int ID_COLUMN_LATITUDE 		= 12;
		public static final int ID_COLUMN_LONGITUDE 	= 13;
		public static final int ID_COLUMN_CITY 			= 14;
		public static final int ID_COLUMN_TAG_1 		= 15;
		public static final int ID_COLUMN_TAG_2 		= 16;
		public static final int ID_COLUMN_TAG_3 		= 17;
		public static final int ID_COLUMN_LOCATION 		= 18;
		public static final int ID_COLUMN_PUBLIC 		= 19;
		public static final int ID_COLUMN_FLV 			= 20;
	}
	
	/**
	 * Names and positions for uploads still waiting. It has one time column instead of two and
	 * remote_file_name instead of flv, so every position from url onward is one lower than in
	 * TableUpload.
	 */
	public class TableUploadTemp {
		
		public static final String TABLE_NAME = "table_upload_temp";
		
		public static final String COLUMN_VID 			= "vid";
		public static final String COLUMN_TITLE 		= "title";
		public static final String COLUMN_FILEPATH 		= "filepath";
		public static final String COLUMN_SIZE 			= "size";
		public static final String COLUMN_SIZE_UPLOAD 	= "uploadsize";
		public static final String COLUMN_STATUS 		= "status";
		public static final String COLUMN_CONTENT 		= "content";
		public static final String COLUMN_TIME 			= "time";
		public static final String COLUMN_URL 			= "url";
		public static final String COLUMN_LATITUDE 		= "latitude";
		public static final String COLUMN_LONGITUDE 	= "longitude";
		public static final String COLUMN_CITY 			= "city";
		public static final String COLUMN_TAG_1 		= "tag1";
		public static final String COLUMN_TAG_2 		= "tag2";
		public static final String COLUMN_TAG_3 		= "tag3";
		public static final String COLUMN_LOCATION 		= "location";
		public static final String COLUMN_PUBLIC 		= "public";
		public static final String COLUMN_SERVER 		= "server";
		public static final String COLUMN_REMOTE_FILE_NAME 	= "remote_file_name";
		
		public static final int ID_COLUMN_VID 			= 1;
		public static final int ID_COLUMN_TITLE 		= 2;
		public static final int ID_COLUMN_FILEPATH 		= 3;
		public static final int ID_COLUMN_SIZE 			= 4;
		public static final int ID_COLUMN_SIZE_UPLOAD 	= 5;
		public static final int ID_COLUMN_STATUS 		= 6;
		public static final int ID_COLUMN_CONTENT 		= 7;
		public static final int ID_COLUMN_TIME 			= 8;
		public static final int ID_COLUMN_URL 			= 9;
		public static final int ID_COLUMN_SERVER 		= 10;
		public static final int ID_COLUMN_LATITUDE 		= 11;
		public static final int ID_COLUMN_LONGITUDE 	= 12;
		public static final int ID_COLUMN_CITY 			= 13;
		public static final int ID_COLUMN_TAG_1 		= 14;
		public static final int ID_COLUMN_TAG_2 		= 15;
		public static final int ID_COLUMN_TAG_3 		= 16;
		public static final int ID_COLUMN_LOCATION 		= 17;
		public static final int ID_COLUMN_PUBLIC 		= 18;
		public static final int ID_COLUMN_REMOTE_FILE_NAME 	= 19;
	}
	
	/**
	 * Positions run _id 0, data 1, date_build 2, date_modify 3, date_last_search 4, count_search
	 * 5; only the first five have position constants.
	 */
	public class TableHotWord {
		
		public static final String TABLE_NAME = "table_hot_word";
		
		public static final String COLUMN_ID 			= "_id";
		public static final String COLUMN_DATA 			= "data";
		public static final String COLUMN_DATE_BUILD 	= "date_build";
		public static final String COLUMN_DATE_MODIFY 	= "date_modify";
		public static final String COLUMN_DATE_LAST_SEARCH 	= "date_last_search";
		public static final String COLUMN_COUNT_SEARCH 	= "count_search";
		
		public static final int ID_COLUMN_ID 		= 0;
		public static final int ID_COLUMN_DATA 		= 1;
		public static final int ID_COLUMN_DATE_MODIFY	= 3;
		public static final int ID_COLUMN_DATE_BUILD 	= 2;
		public static final int ID_COLUMN_DATE_LAST_SEARCH 		= 4;
	}
	
	/**
	 * Each row pairs a remote path with a local path, at positions 1 and 2 after _id.
	 */
	public class TableImageCache {
		
		public static final String TABLE_NAME = "table_image_cache";
		
		public static final String COLUMN_PATH_REMOTE 	= "remote_path";
		/**
		 * This string is the stored column name exactly as written; changing it changes the
		 * schema, so existing databases would need a version bump before the new name exists.
		 */
		public static final String COLUMN_PATH_LOCAL 	= "locatl_path";
		
		public static final int ID_COLUMN_PATH_REMOTE 	= 1;
		public static final int ID_COLUMN_PATH_LOCAL 	= 2;
	}
	
	/**
	 * Shared helper, set by the first getInstance call and reused afterwards.
	 */
	private static DataBaseHelper instance = null;

	
	/**
	 * Private, so that callers go through getInstance; a null cursor factory makes SQLite use its
	 * default cursor.
	 */
	private DataBaseHelper(Context ctx) {
		super(ctx, DataBaseHelper.DATABASE_NAME, null, DataBaseHelper.DATABASE_VERSION);
	}

	/**
	 * Creates the helper on the first call and returns that same object afterwards, so only the
	 * first call's Context is kept and later ones are ignored. The write methods below reach the
	 * database through this field, so getInstance must have run before them.
	 */
	public static DataBaseHelper getInstance(Context ctx) {
		if (instance == null) {
			instance = new DataBaseHelper(ctx);
		}
		return instance;
	}

	/**
	 * Runs when the database is first created, and again from onUpgrade after the drops. SQLite
	 * accepts type names such as long and double and maps them to its own storage affinities.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// This column order fixes the TableUpload positions, so both must change together;
		// record_time comes before upload_time here.
		String sqlUpload = "CREATE TABLE IF NOT EXISTS " + 
				TableUpload.TABLE_NAME + " ("
				+ "_id integer primary key autoincrement, "
				+ TableUpload.COLUMN_VID + " integer, "
				+ TableUpload.COLUMN_TITLE + " text, "
				+ TableUpload.COLUMN_FILEPATH + " text, "
				+ TableUpload.COLUMN_SIZE + " long, "
				+ TableUpload.COLUMN_SIZE_UPLOAD + " long, "
				+ TableUpload.COLUMN_STATUS + " integer, "
				+ TableUpload.COLUMN_CONTENT + " text, "
				+ TableUpload.COLUMN_TIME_RECORD + " long, "
				+ TableUpload.COLUMN_TIME_UPLOAD + " long, "
				+ TableUpload.COLUMN_URL + " text, "
				+ TableUpload.COLUMN_SERVER + " text, "
				+ TableUpload.COLUMN_LATITUDE + " double, "
				+ TableUpload.COLUMN_LONGITUDE + " double, "
				+ TableUpload.COLUMN_CITY + " text, "
				+ TableUpload.COLUMN_TAG_1 + " text, "
				+ TableUpload.COLUMN_TAG_2 + " text, "
				+ TableUpload.COLUMN_TAG_3 + " text, "
				+ TableUpload.COLUMN_LOCATION + " text, "
				+ TableUpload.COLUMN_PUBLIC + " text, "
				+ TableUpload.COLUMN_FLV + " text"
				+ ");";
		db.execSQL(sqlUpload);
		
		// Same layout as the uploads table except for a single time column and remote_file_name in
		// place of flv, which keeps TableUploadTemp's positions in step.
		String sqlUploadTemp = "CREATE TABLE IF NOT EXISTS " + 
				TableUploadTemp.TABLE_NAME + " ("
				+ "_id integer primary key autoincrement, "
				+ TableUploadTemp.COLUMN_VID + " integer, "
				+ TableUploadTemp.COLUMN_TITLE + " text, "
				+ TableUploadTemp.COLUMN_FILEPATH + " text, "
				+ TableUploadTemp.COLUMN_SIZE + " long, "
				+ TableUploadTemp.COLUMN_SIZE_UPLOAD + " long, "
				+ TableUploadTemp.COLUMN_STATUS + " integer, "
				+ TableUploadTemp.COLUMN_CONTENT + " text, "
				+ TableUploadTemp.COLUMN_TIME + " long, "
				+ TableUploadTemp.COLUMN_URL + " text, "
				+ TableUploadTemp.COLUMN_SERVER + " text, "
				+ TableUploadTemp.COLUMN_LATITUDE + " double, "
				+ TableUploadTemp.COLUMN_LONGITUDE + " double, "
				+ TableUploadTemp.COLUMN_CITY + " text, "
				+ TableUploadTemp.COLUMN_TAG_1 + " text, "
				+ TableUploadTemp.COLUMN_TAG_2 + " text, "
				+ TableUploadTemp.COLUMN_TAG_3 + " text, "
				+ TableUploadTemp.COLUMN_LOCATION + " text, "
				+ TableUploadTemp.COLUMN_PUBLIC + " text, "
				+ TableUploadTemp.COLUMN_REMOTE_FILE_NAME + " text"
				+ ");";
		db.execSQL(sqlUploadTemp);
		
		String sqlHotWord = "CREATE TABLE IF NOT EXISTS " + 
				TableHotWord.TABLE_NAME + " ("
				+ "_id integer primary key autoincrement, "
				+ TableHotWord.COLUMN_DATA + " text, "
				+ TableHotWord.COLUMN_DATE_BUILD + " long, "
				+ TableHotWord.COLUMN_DATE_MODIFY + " long, "
				+ TableHotWord.COLUMN_DATE_LAST_SEARCH + " long, "
				+ TableHotWord.COLUMN_COUNT_SEARCH + " integer"
				+ ");";
		db.execSQL(sqlHotWord);
		
		String sqlImageCache = "CREATE TABLE IF NOT EXISTS " + 
				TableImageCache.TABLE_NAME + " ("
				+ "_id integer primary key autoincrement, "
				+ TableImageCache.COLUMN_PATH_REMOTE + " text, "
				+ TableImageCache.COLUMN_PATH_LOCAL + " text"
				+ ");";
		db.execSQL(sqlImageCache);
	}

	/**
	 * Runs when DATABASE_VERSION is higher than the stored version. Rather than migrating rows, it
	 * drops all four tables, losing every upload, hot word and cache entry, and then lets onCreate
	 * rebuild them empty.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		String sqlDropUpload = "DROP TABLE IF EXISTS " + TableUpload.TABLE_NAME;
		db.execSQL(sqlDropUpload);
		
		String sqlDropUploadTemp = "DROP TABLE IF EXISTS " + TableUploadTemp.TABLE_NAME;
		db.execSQL(sqlDropUploadTemp);
		
		String sqlDropHotWord = "DROP TABLE IF EXISTS " + TableHotWord.TABLE_NAME;
		db.execSQL(sqlDropHotWord);
		
		String sqlDropImageCache = "DROP TABLE IF EXISTS " + TableImageCache.TABLE_NAME;
		db.execSQL(sqlDropImageCache);
		
		// Must follow the drops; otherwise IF NOT EXISTS in onCreate would keep the old table
		// layouts in place.
		onCreate(db);
	}
	
	/**
	 * Saves a pending upload keyed by its local file path. Returns -1 for a null video, the number
	 * of rows updated when that path is already stored, or otherwise the new row id from insert,
	 * which is -1 if the insert fails. Example: a path stored once before returns 1; a new path,
	 * when the highest id used so far is 6, returns 7.
	 */
	public long updateOrInsertUploadTemp(LPVideo lpVideo) {
		
		long id = -1;
		
		if (lpVideo != null) {
			// Goes through the shared instance rather than this; the two are the same object when
			// the helper came from getInstance.
			SQLiteDatabase db = instance.getWritableDatabase();
			
			ContentValues values = new ContentValues();
			values.put(DataBaseHelper.TableUploadTemp.COLUMN_CITY, 			lpVideo.getCity());
			values.put(DataBaseHelper.TableUploadTemp.COLUMN_CONTENT, 		lpVideo.getContent());
			values.put(DataBaseHelper.TableUploadTemp.COLUMN_FILEPATH, 		lpVideo.getLocalPathVideo());
			values.put(DataBaseHelper.TableUploadTemp.COLUMN_LATITUDE, 		lpVideo.getLatitude());
			values.put(DataBaseHelper.TableUploadTemp.COLUMN_LONGITUDE, 	lpVideo.getLongitude());
			values.put(DataBaseHelper.TableUploadTemp.COLUMN_LOCATION, 		lpVideo.getLocation());
			values.put(DataBaseHelper.TableUploadTemp.COLUMN_PUBLIC, 		lpVideo.getPublic());
			values.put(DataBaseHelper.TableUploadTemp.COLUMN_SERVER, 		lpVideo.getServer());
			values.put(DataBaseHelper.TableUploadTemp.COLUMN_SIZE, 			lpVideo.getSize());
			values.put(DataBaseHelper.TableUploadTemp.COLUMN_SIZE_UPLOAD, 	lpVideo.getUploadSize());
			// The status is not taken from lpVideo, so every call leaves the row marked as
			// waiting.
			values.put(DataBaseHelper.TableUploadTemp.COLUMN_STATUS, 		LPVideo.LPVideoStatus.STATUS_UPLOAD_WAIT);
			values.put(DataBaseHelper.TableUploadTemp.COLUMN_TAG_1, 		lpVideo.getTag1());
			values.put(DataBaseHelper.TableUploadTemp.COLUMN_TAG_2, 		lpVideo.getTag2());
			values.put(DataBaseHelper.TableUploadTemp.COLUMN_TAG_3, 		lpVideo.getTag3());
			values.put(DataBaseHelper.TableUploadTemp.COLUMN_TIME, 			lpVideo.getUploadTime());
			values.put(DataBaseHelper.TableUploadTemp.COLUMN_TITLE, 		lpVideo.getTitle());
			values.put(DataBaseHelper.TableUploadTemp.COLUMN_REMOTE_FILE_NAME, lpVideo.getRemoteFilename());
			
			// The path is a bound argument, so quotes or other SQL characters in it need no
			// escaping.
			int rows = db.update(DataBaseHelper.TableUploadTemp.TABLE_NAME, values,
					DataBaseHelper.TableUploadTemp.COLUMN_FILEPATH + "=?",
					new String[] { String.valueOf(lpVideo.getLocalPathVideo()) });
			// Zero updated rows means no row has this path yet, so the same values are inserted as
			// a new row.
			if (rows <= 0) {
				id = db.insert(DataBaseHelper.TableUploadTemp.TABLE_NAME, null, values);
			} else {
				id = rows;
			}
		}
		
		return id;
	}
	
	/**
	 * Saves a finished upload keyed by video id, always with status STATUS_UPLOAD_SUCCESS, and
	 * returns -1, an update count or a new row id in the same way as updateOrInsertUploadTemp.
	 * Unlike the temp table it stores vid, url and flv. It never writes record_time, so an update
	 * leaves that column as it was and an insert leaves it empty.
	 */
	public long updateOrInsertUpload(LPVideo lpVideo) {
		
		long id = -1;
		
		if (lpVideo != null) {
			SQLiteDatabase db = instance.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put(DataBaseHelper.TableUpload.COLUMN_CITY,		lpVideo.getCity());
			values.put(DataBaseHelper.TableUpload.COLUMN_CONTENT, 	lpVideo.getContent());
			values.put(DataBaseHelper.TableUpload.COLUMN_FILEPATH, 	lpVideo.getLocalPathVideo());
			values.put(DataBaseHelper.TableUpload.COLUMN_FLV,		lpVideo.getRemoteFlvVideo());
			values.put(DataBaseHelper.TableUpload.COLUMN_LATITUDE, 		lpVideo.getLatitude());
			values.put(DataBaseHelper.TableUpload.COLUMN_LOCATION, 	lpVideo.getLocation());
			values.put(DataBaseHelper.TableUpload.COLUMN_LONGITUDE, 	lpVideo.getLongitude());
			values.put(DataBaseHelper.TableUpload.COLUMN_PUBLIC, 		lpVideo.getPublic());
			values.put(DataBaseHelper.TableUpload.COLUMN_SERVER, 		lpVideo.getServer());
			values.put(DataBaseHelper.TableUpload.COLUMN_SIZE,		lpVideo.getSize());
			values.put(DataBaseHelper.TableUpload.COLUMN_SIZE_UPLOAD, lpVideo.getUploadSize());
			values.put(DataBaseHelper.TableUpload.COLUMN_STATUS, 	LPVideo.LPVideoStatus.STATUS_UPLOAD_SUCCESS);
			values.put(DataBaseHelper.TableUpload.COLUMN_TAG_1, 	lpVideo.getTag1());
			values.put(DataBaseHelper.TableUpload.COLUMN_TAG_2, 	lpVideo.getTag2());
			values.put(DataBaseHelper.TableUpload.COLUMN_TAG_3, 	lpVideo.getTag3());
			values.put(DataBaseHelper.TableUpload.COLUMN_TIME_UPLOAD, lpVideo.getUploadTime());
			values.put(DataBaseHelper.TableUpload.COLUMN_TITLE,		lpVideo.getTitle());
			values.put(DataBaseHelper.TableUpload.COLUMN_URL, 		lpVideo.getRemotePathVideo());
			values.put(DataBaseHelper.TableUpload.COLUMN_VID, 		lpVideo.getVideoId());
			
			// The id is concatenated into the WHERE text rather than bound; for a video id of 42
			// the clause becomes vid=42.
			int rows = db.update(DataBaseHelper.TableUpload.TABLE_NAME, values,
					DataBaseHelper.TableUpload.COLUMN_VID + "=" + lpVideo.getVideoId(), null);
			logger.debug("vid=" + lpVideo.getVideoId() + ",title=" + lpVideo.getTitle() + ",updateResult=" + rows);
			// No row has this vid yet, so the values are inserted as a new row.
			if (rows <= 0) {
				id = db.insert(DataBaseHelper.TableUpload.TABLE_NAME, null, values);
				logger.debug("insertUploadTempResult=" + id);
			} else {
				id = rows;
			}
		}
		
		return id;
	}
	
	/**
	 * Deletes the rows of the given table that match the raw where clause and returns how many
	 * were removed. There are no bound arguments, so the caller must supply any quoting inside the
	 * clause. A null where deletes every row in the table.
	 */
	public int removeRow(String where, String table) {

		SQLiteDatabase db = instance.getWritableDatabase();
		
		// Goes through the shared instance, like the upsert methods.
		return db.delete(table, where, null);
	}
}
