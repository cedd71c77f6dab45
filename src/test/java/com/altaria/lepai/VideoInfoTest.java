/*
 * Tests the video info screen, using MyVideoTest's helpers for accounts, new users and HTTP. open
 * lists a user's videos in My videos and clicks the row with the given vid, so the count passed
 * must match how many videos the server lists for that user. toastAfterClick clears the toast
 * record, clicks, and waits for a new toast; menu fills an in-memory menu through
 * onCreateOptionsMenu. Tests read the server's state back through ServerStub or plain HTTP to
 * check what the screens sent.
 */
package com.altaria.lepai;

import static com.altaria.lepai.MyVideoTest.alert;
import static com.altaria.lepai.MyVideoTest.http;
import static com.altaria.lepai.MyVideoTest.item;
import static com.altaria.lepai.MyVideoTest.newUser;
import static com.altaria.lepai.MyVideoTest.openMyVideos;
import static com.altaria.lepai.MyVideoTest.saveAccount;
import static com.altaria.lepai.MyVideoTest.vid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;

import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.altaria.lepai.data.DataPreferenceHelp;
import com.altaria.lepai.data.TempData;
import com.altaria.lepai.object.ShareDialog;
import com.altaria.lepai.stub.ServerStub;
import com.google.android.maps.MyLocationOverlay;

import weibo4andriod.Weibo;

/** Jobs 8 and 9: video info (details, comments, share) and, for the author, edit and delete. */
public class VideoInfoTest extends AppTestBase {

	/** The video's row in My videos (count rows): its info screen as the author. */
	private static ActivityVideoInfo open(ActivityMain main, int count, int vid) throws Exception {
		openMyVideos(main, count);
		item(vid).performClick();
		return (ActivityVideoInfo) screen();
	}

	private static String text(int id) {
		return ((TextView) screen().findViewById(id)).getText().toString();
	}

	private static String toastAfterClick(int id) {
		// Reset first so that a toast from an earlier step cannot end the wait.
		ShadowToast.reset();
		screen().findViewById(id).performClick();
		waitFor("a toast", () -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	private static Menu menu(ActivityVideoInfo info) {
		// Items land in the order onCreateOptionsMenu adds them; the author's menu is indexed
		// below as 0 edit, 1 share dialog, 2 delete.
		RoboMenu menu = new RoboMenu(info);
		info.onCreateOptionsMenu(menu);
		return menu;
	}

	@Test
	public void detailsThumbnailAndCommentsFromServer() throws Exception {
		saveAccount("alice", "member_id=alice");
		ActivityMain main = startApp();
		// from Around, not as the author: no menu
		waitFor("the nearby videos", () -> screen() instanceof ActivityAround
				&& ((Gallery) screen().findViewById(R.id.Gallery_ActivityAround)).getCount() > 0);
		((Gallery) screen().findViewById(R.id.Gallery_ActivityAround)).performItemClick(null, 0, 0);
		assertEquals(0, menu((ActivityVideoInfo) screen()).size());

		// Vid 1 is in alice's list on ServerStub, and the texts checked next are the fields the
		// server holds for it.
		ActivityVideoInfo info = open(main, ServerStub.userVideos("alice").length(), 1);
		assertEquals("王府井小吃街", text(R.id.TextView_ActivityVideoInfo_Title));
		assertEquals("王府井大街", text(R.id.TextView_ActivityVideoInfo_Location));
		assertTrue(text(R.id.TextView_ActivityVideoInfo_UserNameAndUploadTime).startsWith("alice "));
		// The count text is set only once the comments are fetched, so it is waited for rather
		// than read at once.
		waitFor("the comments", () -> "2条评论".equals(text(R.id.TextView_ActivityVideoInfo_CommentCount)));
		ViewGroup comments = (ViewGroup) info.findViewById(R.id.Layout_ActivityVideoInfo_Comment);
		// newest first, decoded
		assertEquals("下次一起去", ((TextView) comments.getChildAt(0).findViewById(R.id.TextView_CommentList_CommentContent)).getText().toString());
		final ImageView thumb = (ImageView) info.findViewById(R.id.ImageView_ActivityVideoInfo_Thumbnail_Video);
		// The image starts as the shared default thumbnail bitmap; the wait ends when a different,
		// downloaded bitmap replaces it.
		waitFor("the thumbnail", () -> ((BitmapDrawable) thumb.getDrawable()).getBitmap() != TempData.ImageTemp.LIST_ITEM_THUMBNAIL_DEFAULT);
		// the map's compass is off again once the map is closed
		info.findViewById(R.id.ImageView_ActivityVideoInfo_Map).performClick();
		// The overlay is read from the private field after the map opens, so the same object can
		// be checked once Close is clicked.
		MyLocationOverlay compass = ReflectionHelpers.getField(info, "mMyLocationOverlay");
		info.findViewById(R.id.ImageView_ActivityVideoInfo_Close).performClick();
		assertFalse(compass.isCompassEnabled());
	}

	@Test
	public void commentPostedWithItsChecks() throws Exception {
		String name = newUser(1);
		int vid = vid(name, 0);
		ActivityVideoInfo info = open(startApp(), 1, vid);
		// A new user's single video has no comments yet, so the wait matches the empty-count text.
		waitFor("no comments", () -> "暂无评论".equals(text(R.id.TextView_ActivityVideoInfo_CommentCount)));
		EditText edit = (EditText) info.findViewById(R.id.EditText_ActivityVideoInfo_Comment);
		int submit = R.id.Button_ActivityVideoInfo_Comment;
		// Text of only spaces must keep the submit button disabled, so blank input sends nothing.
		edit.setText("  ");
		assertFalse(info.findViewById(submit).isEnabled());
		edit.setText("好看");
		assertEquals("评论成功!", toastAfterClick(submit));
		assertEquals("1条评论", text(R.id.TextView_ActivityVideoInfo_CommentCount));
		// A repeat of the same text and then 141 letters (141 NUL chars each replaced by 'a') both
		// give warnings and post nothing, as the later total of 2 shows.
		edit.setText("好看");
		assertEquals("请不要重复评论相同内容!", toastAfterClick(submit));
		edit.setText(new String(new char[141]).replace('\0', 'a'));
		assertEquals("评论字数必须少于140个", toastAfterClick(submit));
		// logged out: posted as the guest
		DataPreferenceHelp.clearAccountValues(info);
		edit.setText("赞");
		assertEquals("评论成功!", toastAfterClick(submit));
		// The server lists comments newest first: index 0 is the guest's post, index 1 the first
		// one posted under the user's name.
		JSONArray posted = new JSONArray(new String(http("http://m.videoshare.example/lepai/api/lepai_comment.php?do=get&vid="
				+ vid, null, null).getInputStream().readAllBytes(), "UTF-8"));
		assertEquals(2, posted.length());
		assertEquals("56网友", posted.getJSONObject(0).getString("userid"));
		assertEquals(name, posted.getJSONObject(1).getString("userid"));
		// the text goes as typed; a post that the server refuses (the video gone) is reported
		edit.setText("猫&userid=bob");
		assertEquals("评论成功!", toastAfterClick(submit));
		posted = new JSONArray(new String(http("http://m.videoshare.example/lepai/api/lepai_comment.php?do=get&vid="
				+ vid, null, null).getInputStream().readAllBytes(), "UTF-8"));
		// The content comes back URL-encoded and decodes to the typed text with & and = intact, so
		// they were encoded when sent and not read as extra parameters.
		assertEquals("猫&userid=bob", URLDecoder.decode(posted.getJSONObject(0).getString("content"), "UTF-8"));
		http("http://m.videoshare.example/lepai/api/lepai_del_video.php?vid=" + vid + "&userid=" + name, null, null).getInputStream().close();
		edit.setText("再看");
		assertEquals("评论失败!", toastAfterClick(submit));
	}

	@Test
	public void shareToSinaChecksBindThenPosts() throws Exception {
		String name = newUser(1);
		int vid = vid(name, 0);
		open(startApp(), 1, vid);
		int sina = R.id.ImageView_ActivityVideoInfo_Share_T_Sina;
		screen().findViewById(sina).performClick();
		// With no Sina binding the share asks first; the negative button declines, and only then
		// does the test bind.
		alert("您还没有绑定微博>_<").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		MyVideoTest.bindSina(name);
		// The index taken before sharing points at the new status, which must end with the video's
		// title in book-title marks and its flv link.
		int before = Weibo.getStatuses().size();
		assertEquals("成功将此视频分享至新浪微博", toastAfterClick(sina));
		assertTrue(Weibo.getStatuses().get(before).endsWith("《" + name + "v1》 http://flv.videosite.example/flv/" + vid + ".flv"));
		assertEquals("tk", DataPreferenceHelp.getSinaLPAccessToken(screen()).getToken());
	}

	@Test
	public void authorEditsThroughTheMenu() throws Exception {
		saveAccount("carol", "member_id=carol");
		// Vid 6 is one of carol's videos on ServerStub, and the count passed is her full list
		// length.
		ActivityVideoInfo info = open(startApp(), ServerStub.userVideos("carol").length(), 6);
		Menu menu = menu(info);
		info.onOptionsItemSelected(menu.getItem(1));
		assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog);
		ShadowDialog.getLatestDialog().dismiss();
		assertEquals("编辑", menu.getItem(0).getTitle());
		info.onOptionsItemSelected(menu.getItem(0));
		EditText title = (EditText) screen().findViewById(R.id.EditText_ActivityVideoModify_Title);
		assertEquals("颐和园日落", title.getText().toString());
		title.setText("");
		assertEquals("标题不能为空>_<", toastAfterClick(R.id.Button_ActivityVideoModify_Modify));
		title.setText("颐和园的日落");
		((EditText) screen().findViewById(R.id.EditText_ActivityVideoModify_Tag)).setText("风景 夕阳");
		assertEquals("修改成功", toastAfterClick(R.id.Button_ActivityVideoModify_Modify));
		assertTrue(screen() instanceof ActivityMyVideo);
		String carol = ServerStub.userVideos("carol").toString();
		// The match is on the server's JSON text, so it relies on vid, user_id and subject coming
		// in that order.
		assertTrue(carol.contains("\"vid\":6,\"user_id\":\"carol\",\"subject\":\"颐和园的日落\""));
		assertTrue(carol.contains("\"video_tags\":\"风景,夕阳\""));
	}

	@Test
	public void authorDeletesThroughTheMenu() throws Exception {
		String name = newUser(1);
		ActivityVideoInfo info = open(startApp(), 1, vid(name, 0));
		Menu menu = menu(info);
		assertEquals("删除视频", menu.getItem(2).getTitle());
		info.onOptionsItemSelected(menu.getItem(2));
		// Reset before confirming, so that only the delete's own toast ends the wait.
		ShadowToast.reset();
		alert("确定要删除这个视频吗?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the delete", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertTrue(screen() instanceof ActivityMyVideo);
		assertEquals(0, ServerStub.userVideos(name).length());
	}
}
