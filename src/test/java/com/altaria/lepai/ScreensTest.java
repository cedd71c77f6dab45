/*
 * Robolectric tests of screen flow. Each test starts the app through startApp, moves between
 * screens with ScreenService, clicks and key events, then checks screen(), started activity
 * intents and dialogs. started drains the application's queue of started intents, so an intent it
 * passes over is gone for later calls, and tests call it right after the click they check. Tests
 * share TempData statics such as SHOWING_LPVIDEO, which the info screen reads, so these are set
 * before the screen is shown.
 */
package com.altaria.lepai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.VideoView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import com.altaria.lepai.data.TempData;
import com.altaria.lepai.object.LPVideo;
import com.altaria.lepai.screens.ScreenService;
import com.altaria.lepai.stub.ServerStub;
import com.altaria.lepai.utils.OtherUtil;

public class ScreensTest extends AppTestBase {

	/** The next activity of that class started since the last call, or null. */
	static Intent started(Class<?> cls) {
		Intent i;
		// Each getNextStartedActivity call takes the intent off the queue, so intents for other
		// classes met on the way are dropped; null means the queue is empty.
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
				return i;
			}
		}
		return null;
	}

	@Test
	public void squareShowsLatestVideosAndOpensInfo() throws Exception {
		startApp();
		ScreenService.getInstance().show(ActivitySquare.class);
		final GridView grid = (GridView) screen().findViewById(R.id.GridView_ActivitySquare);
		// the page joins the list on the UI thread
		MyVideoTest.afterThreads(ActivitySquare.GetDataThread.class);
		// Zero is expected here because the join has been posted to the UI thread but has not run
		// yet; the wait below gives it time and also needs the first cell's bitmap to be loaded.
		assertEquals(0, grid.getAdapter().getCount());
		waitFor("the first thumbnail", () -> grid.getCount() > 0
				&& ((BitmapDrawable) ((ImageView) grid.getAdapter().getView(0, null, grid)).getDrawable()).getBitmap() != null);
		// The same page the screen asks for is read straight from the server, so the expected
		// count and first vid follow the server's answer rather than fixed numbers.
		InputStream in = new URL("http://3g.video.example/lepai/api/lepai_search_video.php?page=1&rows=30&i=c").openStream();
		JSONArray latest = new JSONArray(new String(in.readAllBytes(), "UTF-8"));
		in.close();
		assertEquals(latest.length(), grid.getCount());
		// A click on row 0 must open the info screen with that row's video in SHOWING_LPVIDEO, as
		// the two asserts check.
		grid.performItemClick(null, 0, 0);
		assertTrue(screen() instanceof ActivityVideoInfo);
		assertEquals(latest.getJSONObject(0).getInt("vid"), TempData.ListDataTemp.SHOWING_LPVIDEO.getVideoId());
	}

	@Test
	public void guideOnFirstOpenClosesOnTouch() {
		startApp();
		// The guide is started only on the first start: once it has finished, a second startApp
		// must start no ActivityGuide.
		Intent intent = started(ActivityGuide.class);
		assertNotNull(intent);
		// The queued intent is not launched by the host, so the activity is built from it here to
		// run its own touch handling.
		ActivityGuide guide = Robolectric.buildActivity(ActivityGuide.class, intent).setup().get();
		guide.findViewById(R.id.Layout_ActivityGuide).dispatchTouchEvent(
				MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		waitFor("the guide to fade out", guide::isFinishing);
		startApp();
		assertNull(started(ActivityGuide.class));
	}

	@Test
	public void videoInfoPlayOpensPlayerWithAddress() throws Exception {
		startApp();
		LPVideo video = OtherUtil.parseLPVideoJsonData(ServerStub.userVideos("bob").getJSONObject(0));
		TempData.ListDataTemp.SHOWING_LPVIDEO = video;
		ScreenService.getInstance().show(ActivityVideoInfo.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
		screen().findViewById(R.id.Button_ActivityVideoInfo_Play).performClick();
		Intent intent = started(ActivityPlay.class);
		assertEquals(video.getRemotePathVideo(), intent.getStringExtra("url"));

		// The player's shadow records the path, state and listeners it was given, so the test
		// fires onPrepared and onCompletion by hand: the loading dialog shows until prepared, and
		// completion finishes the activity.
		ActivityPlay play = Robolectric.buildActivity(ActivityPlay.class, intent).setup().get();
		ShadowVideoView player = shadowOf((VideoView) play.findViewById(R.id.VideoView01));
		assertEquals(video.getRemotePathVideo(), player.getVideoPath());
		assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		player.getOnPreparedListener().onPrepared(null);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		player.getOnCompletionListener().onCompletion(null);
		assertTrue(play.isFinishing());

		// a video kept on this device plays from its file
		File local = File.createTempFile("own", ".mp4");
		// With a local path set, Play must send that path instead of the remote one; screen() is
		// still the info screen because the player was built apart from ScreenService.
		video.setLocalVideoPath(local.getPath());
		screen().findViewById(R.id.Button_ActivityVideoInfo_Play).performClick();
		assertEquals(local.getPath(), started(ActivityPlay.class).getStringExtra("url"));
	}

	@Test
	public void removedLastViewShowsAgain() {
		ActivityMain main = startApp();
		// Publish shows ActivityPublishPop over Around; after two removeLastView calls Around
		// still shows, and showScreenOverlay must then bring PublishPop back rather than answer
		// null.
		main.findViewById(R.id.ImageView_BottomBar_Publish).performClick();
		ScreenService.getInstance().removeLastView();
		ScreenService.getInstance().removeLastView();
		assertTrue(screen() instanceof ActivityAround);
		assertNotNull(ScreenService.getInstance().showScreenOverlay(ActivityPublishPop.class));
		assertTrue(screen() instanceof ActivityPublishPop);
	}

	/**
	 * withDown false sends a key-up with no key-down before it, which must leave the screen
	 * unchanged; idle lets posted work run before the caller checks.
	 */
	private static void back(ActivityMain main, boolean withDown) {
		if (withDown) {
			main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		}
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	@Test
	public void backReturnsFromSecondScreenAndAsksToExitAtRoot() {
		ActivityMain main = startApp();
		main.findViewById(R.id.ImageView_BottomBar_Publish).performClick();
		assertTrue(screen() instanceof ActivityPublishPop);
		back(main, false);
		assertTrue(screen() instanceof ActivityPublishPop);
		back(main, true);
		assertTrue(screen() instanceof ActivityAround);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// At the root screen Back shows the exit dialog instead of leaving; its negative button
		// closes it and Around stays.
		back(main, true);
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(exit.isShowing());
		assertEquals(main.getString(R.string.Exit_Dialog_Title), shadowOf(exit).getTitle());
		exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(exit.isShowing());
		assertTrue(screen() instanceof ActivityAround);
	}
}
