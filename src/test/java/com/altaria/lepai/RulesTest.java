/*
 * Tests rules that need no running app: OtherUtil's parsing of video, comment and geocoder JSON,
 * the DataBaseHelper column constants against the tables it creates, and HandlerUtil's handling of
 * a missing handler. Each test builds its own input. video() parses its text again on every call,
 * so a node removed in one loop round is back in the next.
 */
package com.altaria.lepai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.altaria.lepai.data.DataBaseHelper;
import com.altaria.lepai.data.DataBaseHelper.TableHotWord;
import com.altaria.lepai.data.DataBaseHelper.TableUpload;
import com.altaria.lepai.object.LPComment;
import com.altaria.lepai.object.LPLocation;
import com.altaria.lepai.object.LPVideo;
import com.altaria.lepai.utils.HandlerUtil;
import com.altaria.lepai.utils.OtherUtil;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	/**
	 * Every field the parser reads, with a nested video_file object carrying duration and size.
	 */
	private static JSONObject video() throws JSONException {
		return new JSONObject("{\"vid\":7,\"user_id\":\"alice\",\"subject\":\"西单夜市\",\"content\":\"夜里\","
				+ "\"city\":\"北京市\",\"location\":\"西单北大街\",\"latitude\":39.909,\"longitude\":116.3742,"
				+ "\"public\":\"y\",\"upload_time\":1312360000,\"comment_count\":2,\"video_tags\":\"美食,原创\","
				+ "\"cover_url\":\"http://img.videosite.example/cover/7.jpg\","
				+ "\"flv_url\":\"http://flv.videosite.example/flv/7.flv\","
				+ "\"video_file\":{\"duration\":10000,\"filesize\":120000}}");
	}

	@Test
	public void videoParsesWithItsFieldsAndTagsOrIsDroppedWithoutRequiredNodes() throws Exception {
		LPVideo v = OtherUtil.parseLPVideoJsonData(video());
		assertEquals("西单夜市", v.getTitle());
		assertEquals("北京市", v.getCity());
		// "美食,原创" is split on the comma into the first two tags, and the missing third is the
		// empty string, not null.
		assertEquals("美食", v.getTag1());
		assertEquals("原创", v.getTag2());
		assertEquals("", v.getTag3());
		assertEquals(2, v.getCommentCount());
		assertEquals(120000, v.getSize());
		assertEquals(10000, v.getDuration());
		assertEquals("alice", v.getUserId());
		assertEquals(7, v.getVideoId());
		assertEquals("http://flv.videosite.example/flv/7.flv", v.getRemotePathVideo());
		assertEquals("http://img.videosite.example/cover/7.jpg", v.getRemoteThumbnailVideo());
		// Compared with zero tolerance: the double must be kept exactly as parsed.
		assertEquals(116.3742, v.getLongitude(), 0);
		assertEquals("夜里", v.getContent());
		assertEquals(1312360000L, v.getUploadTime());
		assertEquals("西单北大街", v.getLocation());
		assertEquals("y", v.getPublic());
		// Any one of these five nodes missing makes the parser return null instead of a partial
		// video.
		for (String node : new String[] { "vid", "user_id", "subject", "cover_url", "flv_url" }) {
			JSONObject o = video();
			o.remove(node);
			assertNull(node, OtherUtil.parseLPVideoJsonData(o));
		}
	}

	@Test
	public void commentContentDecodes() throws Exception {
		LPComment c = OtherUtil.parseLPCommentDataFromJson(new JSONObject(
				"{\"content\":\"%E5%A5%BD%E5%90%83+100%25\",\"userid\":\"bob\",\"dateTime\":1312301000}"));
		// The content is form-encoded: '+' becomes a space and %25 a percent sign.
		assertEquals("好吃 100%", c.getComment());
		assertEquals("bob", c.getCommentUserid());
	}

	@Test
	public void geocodeYieldsCityAndPlaceAndRefusesAFailedStatus() throws Exception {
		String answer = "{\"Status\":{\"code\":200},\"Placemark\":[{\"address\":\"中国北京市西城区后海\","
				+ "\"AddressDetails\":{\"Country\":{\"AdministrativeArea\":{\"Locality\":{\"LocalityName\":\"北京市\"}}}}}]}";
		// The city comes from LocalityName deep in AddressDetails, the place from the full
		// address, and the coordinates are the ones passed in.
		LPLocation l = OtherUtil.parseLocationFromJson(answer, 39.94, 116.386);
		assertEquals("北京市", l.getCity());
		assertEquals("中国北京市西城区后海", l.getLocation());
		assertEquals(116.386, l.getLongitude(), 0);
		try {
			// Only the status code contains "200", so the replace changes nothing else, and the
			// changed status must throw.
			OtherUtil.parseLocationFromJson(answer.replace("200", "602"), 39.94, 116.386);
			fail("a failed status gives a place");
		} catch (JSONException expected) {
		}
	}

	@Test
	public void tableConstantsNameAndPlaceTheCreatedColumns() {
		SQLiteDatabase db = DataBaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
		ContentValues row = new ContentValues();
		row.put(TableUpload.COLUMN_TIME_RECORD, 1L);
		row.put(TableUpload.COLUMN_TIME_UPLOAD, 2L);
		// Only the two time columns are set, so the insert succeeding shows the other columns
		// accept a missing value.
		long id = db.insertOrThrow(TableUpload.TABLE_NAME, null, row);
		// A null projection returns every column in table order, so the ID_ constants must equal
		// the created column positions.
		Cursor c = db.query(TableUpload.TABLE_NAME, null, "_id=" + id, null, null, null, null);
		c.moveToFirst();
		assertEquals(1L, c.getLong(TableUpload.ID_COLUMN_TIME_RECORD));
		assertEquals(2L, c.getLong(TableUpload.ID_COLUMN_TIME_UPLOAD));
		row = new ContentValues();
		row.put(TableHotWord.COLUMN_DATA, "后海");
		row.put(TableHotWord.COLUMN_DATE_BUILD, 1L);
		row.put(TableHotWord.COLUMN_DATE_MODIFY, 2L);
		row.put(TableHotWord.COLUMN_DATE_LAST_SEARCH, 3L);
		id = db.insertOrThrow(TableHotWord.TABLE_NAME, null, row);
		c = db.query(TableHotWord.TABLE_NAME, null, TableHotWord.COLUMN_ID + "=" + id, null, null, null, null);
		c.moveToFirst();
		// The hot-word table names its id column through COLUMN_ID, and the matching index
		// constant is checked too.
		assertEquals(id, c.getLong(TableHotWord.ID_COLUMN_ID));
		assertEquals("后海", c.getString(TableHotWord.ID_COLUMN_DATA));
		assertEquals(1L, c.getLong(TableHotWord.ID_COLUMN_DATE_BUILD));
		assertEquals(2L, c.getLong(TableHotWord.ID_COLUMN_DATE_MODIFY));
		assertEquals(3L, c.getLong(TableHotWord.ID_COLUMN_DATE_LAST_SEARCH));
		c.close();
	}

	@Test
	public void messageToAMissingHandlerIsDropped() {
		// Both calls with a null handler must return without throwing.
		HandlerUtil.sendMessage(Message.obtain(), null);
		HandlerUtil.sendMessage(101, null);
		final int[] got = { 0 };
		HandlerUtil.sendMessage(101, new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				got[0] = msg.what;
			}
		});
		// The message waits on the paused main looper and is handled only when it is idled.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(101, got[0]);
	}
}
