/*
 * Exercises the Hot screen and two helpers it relies on: a pull-to-refresh StretchLayout driven by
 * synthetic touches, keyword highlighting, and the video grid. The grid is checked against the
 * search endpoint queried directly, so the expected count is whatever array length the same query
 * returns. Grid updates happen off the test thread, so every check on them goes through waitFor,
 * which polls a condition under a description until it holds.
 */
package com.altaria.lepai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.altaria.lepai.data.TempData;
import com.altaria.lepai.net.HttpRequest;
import com.altaria.lepai.object.LPVideo;
import com.altaria.lepai.object.StretchLayout;
import com.altaria.lepai.utils.StringUtil;

public class NewsTest extends AppTestBase {

	private static final String SEARCH = "http://video-api.example/api/search_video.php";

	/**
	 * Matches the count exactly, so a grid still showing an earlier list of a different length
	 * keeps the wait going.
	 */
	private static void waitForGrid(final GridView grid, final int count) {
		waitFor("a grid of " + count, new BooleanSupplier() {
			public boolean getAsBoolean() {
				return grid.getCount() == count;
			}
		});
	}

	/**
	 * Sends one event at x = 10 with the given y and no meta state, with its down and event times
	 * both now; it is recycled right after, because dispatchTouchEvent handles it synchronously.
	 */
	private static void touch(View v, int action, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, 10, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void tapAfterAPullReachesTheChild() {
		StretchLayout stretch = new StretchLayout(RuntimeEnvironment.getApplication());
		stretch.setOrientation(LinearLayout.VERTICAL);
		View child = new View(RuntimeEnvironment.getApplication());
		final List<Integer> got = new ArrayList<Integer>();
		// The listener returns the result of List.add, which is true, so the child consumes the
		// down; a view must do that for the rest of the gesture, including the up checked below,
		// to reach it.
		child.setOnTouchListener((v, e) -> got.add(e.getAction()));
		stretch.addView(child, new LinearLayout.LayoutParams(100, 100));
		stretch.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		// A 100 by 300 layout, so the y values used below (150 and 200) fall inside it.
		stretch.layout(0, 0, 100, 300);
		// a short pull, released before it refreshes
		stretch.setMode(StretchLayout.MODE_PULL_DOWN);
		touch(stretch, MotionEvent.ACTION_DOWN, 150);
		touch(stretch, MotionEvent.ACTION_MOVE, 200);
		touch(stretch, MotionEvent.ACTION_UP, 200);
		stretch.setMode(StretchLayout.MODE_NORMAL);
		// Only the events of the tap made after the mode change are kept for the assertion.
		got.clear();
		touch(stretch, MotionEvent.ACTION_DOWN, 150);
		touch(stretch, MotionEvent.ACTION_UP, 150);
		assertTrue(got.contains(MotionEvent.ACTION_UP));
	}

	@Test
	public void keywordIsHighlightedAsPlainText() {
		// The keyword is made of regex metacharacters, and the text must still come back unchanged
		// with exactly one coloured span.
		CharSequence text = StringUtil.highLightKeyWords("后海 (5$)", "(5$)", "#ff0000");
		assertEquals("后海 (5$)", text.toString());
		ForegroundColorSpan[] spans = ((Spanned) text).getSpans(0, text.length(), ForegroundColorSpan.class);
		assertEquals(1, spans.length);
		// The match starts at index 3, after the two characters and the space that come before
		// "(5$)".
		assertEquals(3, ((Spanned) text).getSpanStart(spans[0]));
	}

	@Test
	public void hotTabShowsLatestVideosAndReloadsByTag() throws Exception {
		ActivityMain main = startApp();
		main.findViewById(R.id.ImageView_BottomBar_News).performClick();
		waitFor("the Hot screen", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return screen() instanceof ActivityNews;
			}
		});
		ActivityNews news = (ActivityNews) screen();
		GridView grid = (GridView) news.findViewById(R.id.GridView_ActivityNews);
		// The expected list is the same 21-row search the screen issues, fetched here directly.
		JSONArray latest = new JSONArray(HttpRequest.sendGetRequest(SEARCH, "rows=21&i=c"));
		waitForGrid(grid, latest.length());

		// a hot tag: only the videos with that tag
		Button hot = (Button) news.findViewById(R.id.Button_ActivityNews_HotPoint_1);
		String tag = hot.getText().toString();
		assertEquals(TempData.StringTemp.TEXT_HOT_POINT_ONE, tag);
		JSONArray tagged = new JSONArray(HttpRequest.sendGetRequest(SEARCH,
				"rows=21&tags=" + URLEncoder.encode(tag, "UTF-8") + "&i=c"));
		// The tagged list must be non-empty and shorter than the latest one, or the reload below
		// could not be told apart from the first load.
		assertTrue(tagged.length() > 0 && tagged.length() < latest.length());
		hot.performClick();
		// the new list replaces the shown one on the UI thread
		MyVideoTest.afterThreads(ActivityNews.GetDataThread.class);
		// The count checked just after the loader threads end is still the latest list's;
		// waitForGrid then sees it change to the tagged one.
		assertEquals(latest.length(), grid.getAdapter().getCount());
		waitForGrid(grid, tagged.length());

		// pull down and release: the same tag again
		StretchLayout stretch = (StretchLayout) news.findViewById(R.id.Layout_Stretch);
		final View refreshBox = stretch.getChildAt(1);
		// A 400 px drag from the top: the refresh box shows at once and hides when the reload
		// ends, which must bring back the same tagged count.
		touch(stretch, MotionEvent.ACTION_DOWN, 0);
		touch(stretch, MotionEvent.ACTION_MOVE, 400);
		touch(stretch, MotionEvent.ACTION_UP, 400);
		assertEquals(View.VISIBLE, refreshBox.getVisibility());
		waitFor("the refresh to end", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return refreshBox.getVisibility() == View.GONE;
			}
		});
		assertEquals(tagged.length(), grid.getCount());

		// an empty search is refused
		news.findViewById(R.id.Button_ActivityNews_Search).performClick();
		news.findViewById(R.id.Button_ActivityNews_Enter).performClick();
		assertEquals("关键词不能为空!", ShadowToast.getTextOfLatestToast());
		// The refused search leaves the tagged list in place.
		assertEquals(tagged.length(), grid.getCount());

		// item: its info screen
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		waitFor("the video info", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return screen() instanceof ActivityVideoInfo;
			}
		});
		LPVideo shown = TempData.ListDataTemp.SHOWING_LPVIDEO;
		// The info screen holds the first tagged video: the same id, with the tag in one of its
		// three tag slots.
		assertEquals(tagged.getJSONObject(0).getInt("vid"), shown.getVideoId());
		assertTrue(tag.equals(shown.getTag1()) || tag.equals(shown.getTag2()) || tag.equals(shown.getTag3()));
	}

	@Test
	public void searchKeywordWithSpaceAndAmpersandFindsItsVideo() throws Exception {
		// A fresh user from MyVideoTest's helpers; its first video, vid(name, 0), is retagged with
		// the keyword through the edit endpoint.
		String name = MyVideoTest.newUser(1);
		String keyword = "夜市 & 小吃";
		MyVideoTest.http("http://3g.video.example/lepai/api/lepai_edit_video.php?subject=s&content=c&public=y&vid="
				+ MyVideoTest.vid(name, 0) + "&tags=" + URLEncoder.encode(keyword, "UTF-8"), null, null);
		startApp().findViewById(R.id.ImageView_BottomBar_News).performClick();
		waitFor("the Hot screen", () -> screen() instanceof ActivityNews);
		final GridView grid = (GridView) screen().findViewById(R.id.GridView_ActivityNews);
		// Waiting for more than one item lets the initial load finish first, so the single item
		// awaited after the search comes from the search.
		waitFor("the latest videos", () -> grid.getCount() > 1);
		((EditText) screen().findViewById(R.id.EditText_ActivityNews_Input)).setText(keyword);
		screen().findViewById(R.id.Button_ActivityNews_Enter).performClick();
		// Exactly one item means the keyword, space and ampersand included, reached the search
		// whole and matched only the retagged video.
		waitForGrid(grid, 1);
	}
}
