/*
 * Keeps media rows in a list in which a row's id is its position plus one. insert copies the
 * values and returns the given Uri with that id appended; query parses the id back from the Uri
 * and builds a one-row cursor from the stored values. query answers by id alone, and update and
 * delete change no row.
 */
package com.altaria.lepai.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Device part for Robolectric, not app code: the media store (authority "media") as a list of rows
 * in memory. insert keeps a row (a recorded video, its _data the file) and answers its Uri; a query
 * of that Uri gives the row. Register it with
 * Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY).
 */
public class MediaStoreProvider extends ContentProvider {

	private final List<ContentValues> rows = new ArrayList<ContentValues>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The copy keeps later changes to the caller's values out of the row; the id is the new
		// size, so the first row gets 1.
		rows.add(new ContentValues(values));
		return ContentUris.withAppendedId(uri, rows.size());
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		long id = ContentUris.parseId(uri);
		MatrixCursor cursor = new MatrixCursor(projection);
		Object[] row = new Object[projection.length];
		for (int i = 0; i < projection.length; i++) {
			// _id is answered from the Uri and any other column from the row at id minus one, e.g.
			// id 2 reads rows.get(1); a column never inserted gives null.
			row[i] = "_id".equals(projection[i]) ? id : rows.get((int) id - 1).get(projection[i]);
		}
		cursor.addRow(row);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return "video/mp4";
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}
}
