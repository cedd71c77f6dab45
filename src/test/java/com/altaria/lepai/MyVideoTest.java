/*
 * Tests the My videos tab: the not-logged-in prompts, paging with thumbnails, multi-select delete
 * through the menu and sharing a video to Sina. Users are made straight over HTTP against
 * ServerStub (register, login, upload records) and saved into DataPreferenceHelp as a login would
 * save them, before startApp runs. The list's data lives in TempData.ListDataTemp, which
 * openMyVideos clears, and rows are found by video id through listVideo and item. Worker threads
 * change that list, so afterThreads waits for them without running the looper before waitFor
 * allows a layout pass. The static helpers are also used by VideoInfoTest.
 */
package com.altaria.lepai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.altaria.lepai.data.DataBaseHelper;
import com.altaria.lepai.data.DataPreferenceHelp;
import com.altaria.lepai.data.TempData;
import com.altaria.lepai.net.threads.DeleteVideoThread;
import com.altaria.lepai.object.LPListVideo;
import com.altaria.lepai.object.LPVideo;
import com.altaria.lepai.object.ShareDialog;
import com.altaria.lepai.stub.ServerStub;

import weibo4andriod.Weibo;

/** Job 6: My videos. Its helpers serve VideoInfoTest too. */
public class MyVideoTest extends AppTestBase {

	static HttpURLConnection http(String url, String body, String cookie) throws Exception {
		// Redirects are not followed, so the login's Set-Cookie headers stay readable; a non-null
		// body makes the request a POST.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setInstanceFollowRedirects(false);
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		if (body != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(body.getBytes("UTF-8"));
		}
		// getResponseCode sends the request; any status of 400 or more fails the calling test.
		assertTrue(c.getResponseCode() < 400);
		return c;
	}

	/** The account saved as ActivityAccount saves it after a login. */
	static void saveAccount(String name, String cookie) {
		DataPreferenceHelp.saveCookie(RuntimeEnvironment.getApplication(), cookie);
		DataPreferenceHelp.saveUsername(RuntimeEnvironment.getApplication(), name);
	}

	/** A new saved account (registered and logged in over HTTP) with n private videos saved as the upload saves them. */
	static String newUser(int videos) throws Exception {
		String name = "t" + Long.toString(System.nanoTime(), 36);
		http("http://reg.videosite.example/newreg/register/index.php", "action=register&do=regForP2v&username=" + name
				+ "&password=pass123&regstyle=phone", null);
		// The login answer is read only for its cookies.
		HttpURLConnection login = http("http://space.portal.example/php/urs.php", "username=" + name
				+ "&password=pass123&ourl=ok&errurl=err", null);
		String cookie = "";
		// Header index 0 is the status line with a null key, so the loop starts at 1 and stops at
		// the first null key. Each Set-Cookie adds its part before the first ';' plus a ';'. For
		// example, a=1; path=/ and b=2 give "a=1;b=2;".
		for (int i = 1; login.getHeaderFieldKey(i) != null; i++) {
			cookie += login.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie") ? login.getHeaderField(i).split(";")[0] + ";" : "";
		}
		// One 1-byte file in the stub's FTP home backs every upload record of this user.
		File file = new File(ServerStub.ftpHome(), name + ".mp4");
		Files.write(file.toPath(), new byte[1]);
		for (int i = 1; i <= videos; i++) {
			// Each record names that file, uses the user name as fileMD5, is private (public 0)
			// and is titled name + "v" + i.
			http("http://v1.videosite.example/2011/lepai.php", "jsondata=" + new JSONObject().put("filename", file.getName())
					.put("fileMD5", name).put("title", name + "v" + i).put("public", 0), cookie);
		}
		saveAccount(name, cookie);
		return name;
	}

	static void bindSina(String name) throws Exception {
		// The token "tk" bound here is what the share test later expects to be saved.
		http("http://app.videosite.example/cooperate/index.php?action=Weibo&do=AddWeiBoInfo&uid=" + name
				+ "&token=tk&secret=sc&fr=sina&wbid=wb", null, null);
	}

	/** The user's video id at index, newest first. */
	static int vid(String name, int index) throws Exception {
		return ServerStub.userVideos(name).getJSONObject(index).getInt("vid");
	}

	/**
	 * Waits without running the main looper until no thread of the class runs: the delete changes
	 * the list off the UI thread, and a layout pass in between throws.
	 */
	static void afterThreads(Class<?> c) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		// getAllStackTraces lists the live threads; c::isInstance matches thread subclasses such
		// as GetData, and the wait fails after 20 s of wall time.
		while (Thread.getAllStackTraces().keySet().stream().anyMatch(c::isInstance)) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/** The My tab once its list holds count videos. */
	static ActivityMyVideo openMyVideos(ActivityMain main, final int count) throws InterruptedException {
		// Clearing first means the awaited count comes from this load, not from rows left by an
		// earlier one.
		TempData.ListDataTemp.clearMyVideoList();
		main.findViewById(R.id.ImageView_BottomBar_My).performClick();
		// The loader thread must end before waitFor runs the looper and lays the list out.
		afterThreads(ActivityMyVideo.GetData.class);
		waitFor("my videos", () -> screen() instanceof ActivityMyVideo
				&& ((ListView) screen().findViewById(R.id.ListView_MyVideo)).getCount() == count);
		return (ActivityMyVideo) screen();
	}

	static LPListVideo listVideo(int vid) {
		for (LPListVideo v : TempData.ListDataTemp.getMyVideoList()) {
			if (v.getLpVideo().getVideoId() == vid) {
				return v;
			}
		}
		throw new AssertionError("no video " + vid);
	}

	/** The video's row, scrolled into view. */
	static View item(int vid) {
		final ListView list = (ListView) screen().findViewById(R.id.ListView_MyVideo);
		// indexOf finds the same object listVideo returned, so the position matches the adapter's
		// order.
		final int pos = TempData.ListDataTemp.getMyVideoList().indexOf(listVideo(vid));
		list.setSelection(pos);
		waitFor("row " + pos, () -> list.getFirstVisiblePosition() <= pos && pos <= list.getLastVisiblePosition());
		// Children are counted from the first visible row, so the position is made relative to it.
		return list.getChildAt(pos - list.getFirstVisiblePosition());
	}

	static AlertDialog alert(final String message) {
		waitFor(message, () -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// String.valueOf turns a null message into the text "null", which never equals a real
			// message.
			return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void notLoggedInPromptsOpenTheAccountTabs() throws Exception {
		ActivityMain main = startApp();
		ActivityMyVideo my = openMyVideos(main, 0);
		assertEquals(View.VISIBLE, my.findViewById(R.id.Layout_MyVideo_NoLogin).getVisibility());
		// The register prompt opens the account screen on its register tab; the login prompt,
		// after the tab is reopened, opens the login tab.
		my.findViewById(R.id.Button_MyVideo_Register).performClick();
		assertEquals(View.VISIBLE, screen().findViewById(R.id.Layout_ActivityAccount_Register).getVisibility());
		openMyVideos(main, 0).findViewById(R.id.Button_MyVideo_Login).performClick();
		assertEquals(View.VISIBLE, screen().findViewById(R.id.Layout_ActivityAccount_Login).getVisibility());
	}

	@Test
	public void ownVideosPagedWithThumbnailsThenMenuDeletesChosen() throws Exception {
		// 21 videos fill one page of 20 and leave one for the second page.
		String name = newUser(21);
		ActivityMain main = startApp();
		ActivityMyVideo my = openMyVideos(main, 20);
		int first = vid(name, 0), second = vid(name, 1);
		// Row 19 is the last of page 1, so its bitmap marks the thumbnail loading as done.
		waitFor("thumbnails", () -> TempData.ListDataTemp.getMyVideoList().get(19).getBitmap() != null);
		ImageView thumb = (ImageView) item(first).findViewById(R.id.ImageView_MyVideo_Item_Thumbnail);
		waitFor("the thumbnail shown", () -> ((BitmapDrawable) thumb.getDrawable()).getBitmap() == listVideo(first).getBitmap());
		// the next page once scrolled to the end
		final ListView list = (ListView) my.findViewById(R.id.ListView_MyVideo);
		list.setSelection(19);
		waitFor("the end row", () -> list.getLastVisiblePosition() == 19);
		// Calling onScrollStateChanged with SCROLL_STATE_IDLE at the last row is what asks for the
		// next page.
		my.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		afterThreads(ActivityMyVideo.GetData.class);
		// the page joins the list on the UI thread
		assertEquals(20, list.getAdapter().getCount());
		waitFor("page 2", () -> list.getCount() == 21);

		// A menu key release shows the bottom bar with the delete button.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		idle();
		Button delete = (Button) main.findViewById(R.id.Button_BottomBar_Delete);
		View box = item(first).findViewById(R.id.CheckBox_MyVideo_Item);
		box.performClick();
		idle();
		assertEquals("删除(1)", delete.getText().toString());
		// a tap on the checked row unchooses it
		item(first).performClick();
		idle();
		// The grey text colour shows that nothing is chosen.
		assertEquals(main.getResources().getColor(R.color.gray_777777), delete.getCurrentTextColor());
		box.performClick();
		idle();
		// A second click on the box unchooses the row again, leaving the delete button grey.
		box.performClick();
		idle();
		assertEquals(main.getResources().getColor(R.color.gray_777777), delete.getCurrentTextColor());
		box.performClick();
		item(second).findViewById(R.id.CheckBox_MyVideo_Item).performClick();
		idle();
		delete.performClick();
		// The confirm message counts the two chosen videos.
		alert("确定删除 2 个视频?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		afterThreads(DeleteVideoThread.class);
		waitFor("the delete", () -> list.getCount() == 19);
		assertEquals(19, ServerStub.userVideos(name).length());
		// The newest remaining video is older than both deleted ones, and the list's first row
		// shows it.
		assertTrue(vid(name, 0) < second);
		assertEquals(vid(name, 0), TempData.ListDataTemp.getMyVideoList().get(0).getLpVideo().getVideoId());
		// Upload table rows go with the deleted videos, while the remaining newest keeps its one
		// row.
		assertEquals(0, uploadRows(first) + uploadRows(second));
		assertEquals(1, uploadRows(vid(name, 0)));
		assertEquals(View.GONE, main.findViewById(R.id.Layout_ActivityMain_Bottom_Operator).getVisibility());
	}

	private static long uploadRows(int vid) {
		// Counts rows in the upload table whose vid column equals vid.
		return DatabaseUtils.queryNumEntries(DataBaseHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase(),
				DataBaseHelper.TableUpload.TABLE_NAME, DataBaseHelper.TableUpload.COLUMN_VID + "=" + vid);
	}

	@Test
	public void itemShareToSinaChecksBindThenPosts() throws Exception {
		String name = newUser(1);
		final ActivityMain main = startApp();
		openMyVideos(main, 1);
		int vid = vid(name, 0);
		// a row reused from a failed upload's row still shows the share button
		LPVideo own = listVideo(vid).getLpVideo();
		int status = own.getStatus();
		ListView list = (ListView) screen().findViewById(R.id.ListView_MyVideo);
		own.setStatus(LPVideo.LPVideoStatus.STATUS_UPLOAD_FAILED);
		View row = list.getAdapter().getView(0, null, list);
		own.setStatus(status);
		assertEquals(View.VISIBLE, list.getAdapter().getView(0, row, list).findViewById(R.id.Button_MyVideo_Item_Contrl).getVisibility());
		ShareDialog share = shareToSina(vid);
		// Without a bind, the alert's positive button closes the share dialog and opens the
		// account manager.
		alert("您还没有绑定微博>_<").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(share.isShowing());
		assertTrue(screen() instanceof ActivityAccountManager);

		bindSina(name);
		openMyVideos(main, 1);
		// The post text includes the saved place, so the reverse geocode must answer first.
		waitFor("the place", () -> !"未知".equals(DataPreferenceHelp.getLocation(main).getLocation()));
		final ShareDialog again = shareToSina(vid);
		waitFor("the post", () -> !again.isShowing());
		assertEquals("成功将此视频分享至新浪微博", ShadowToast.getTextOfLatestToast());
		// The last status posted holds the place, the title name + "v1" and the video's flv
		// address.
		assertEquals("sina:我在" + DataPreferenceHelp.getLocation(main).getLocation() + "用i拍分享视频《" + name
				+ "v1》 http://flv.videosite.example/flv/" + vid + ".flv", Weibo.getStatuses().get(Weibo.getStatuses().size() - 1));
		assertEquals("tk", DataPreferenceHelp.getSinaLPAccessToken(main).getToken());
	}

	private static ShareDialog shareToSina(int vid) {
		// The row's control button opens a ShareDialog with four rows; the first row is the one
		// these tests use for Sina.
		item(vid).findViewById(R.id.Button_MyVideo_Item_Contrl).performClick();
		final ShareDialog dialog = (ShareDialog) ShadowDialog.getLatestDialog();
		final ListView rows = (ListView) dialog.findViewById(R.id.ListView_DialogShare);
		waitFor("the share rows", () -> rows.getChildCount() == 4);
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		return dialog;
	}
}
