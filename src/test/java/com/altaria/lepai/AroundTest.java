/*
 * Tests the Around screen against the stub server: nearby videos in the gallery and as map
 * markers, the own-place marker, the play and info links, the compass overlay and relocation.
 * Tests start the app through AppTestBase, which places the device at LATITUDE/LONGITUDE, and wait
 * in loaded until the gallery has items and a reverse-geocoded place is saved. Expected lists are
 * fetched straight from the stub with HttpRequest, so the screen is compared with what the server
 * answers. Some checks reach private state (mIsLoading, renewAroundData) and HandlerUtil's Around
 * handler to watch the step from the worker thread to the UI thread.
 */
package com.altaria.lepai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.Gallery;
import android.widget.TextView;
import android.widget.VideoView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.altaria.lepai.data.DataPreferenceHelp;
import com.altaria.lepai.data.TempData;
import com.altaria.lepai.location.LocationSynManager;
import com.altaria.lepai.location.OnLocationListener;
import com.altaria.lepai.net.HttpRequest;
import com.altaria.lepai.object.LPItemizedOverlay;
import com.altaria.lepai.utils.HandlerUtil;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;

public class AroundTest extends AppTestBase {

	/** The Around screen once its gallery holds the nearby videos and the place is saved. */
	private static ActivityAround loaded(final ActivityMain main) {
		waitFor("the nearby videos and the place", new BooleanSupplier() {
			public boolean getAsBoolean() {
				Gallery g = (Gallery) screen().findViewById(R.id.Gallery_ActivityAround);
				// The place counts as saved only once it differs from the default text
				// DataPreferenceHelp returns before the reverse geocode answers.
				return screen() instanceof ActivityAround && g != null && g.getCount() > 0
						&& !"未知".equals(DataPreferenceHelp.getLocation(main).getLocation());
			}
		});
		return (ActivityAround) screen();
	}

	/** The marker whose item has this title. */
	private static LPItemizedOverlay marker(ActivityAround around, String title) {
		// Each LPItemizedOverlay holds one item, and its title tells the markers apart: the tests
		// use "-1" for the own place and a list index for a video.
		for (Overlay o : ((MapView) around.findViewById(R.id.MapView_ActivityAround)).getOverlays()) {
			if (o instanceof LPItemizedOverlay && title.equals(((LPItemizedOverlay) o).getItem(0).getTitle())) {
				return (LPItemizedOverlay) o;
			}
		}
		throw new AssertionError("no marker " + title);
	}

	private static MyLocationOverlay compass() {
		// Returns the first MyLocationOverlay on the map, or null when there is none.
		for (Overlay o : ((MapView) screen().findViewById(R.id.MapView_ActivityAround)).getOverlays()) {
			if (o instanceof MyLocationOverlay) {
				return (MyLocationOverlay) o;
			}
		}
		return null;
	}

	@Test
	public void resumeTurnsOffTheReplacedCompass() {
		ActivityMain main = startApp();
		loaded(main);
		// Going to News and back makes the Around screen add a new MyLocationOverlay; the old one
		// must have its compass off and the new one on.
		final MyLocationOverlay old = compass();
		main.findViewById(R.id.ImageView_BottomBar_News).performClick();
		main.findViewById(R.id.ImageView_BottomBar_Around).performClick();
		waitFor("a new compass", () -> screen() instanceof ActivityAround && compass() != null && compass() != old);
		assertFalse(old.isCompassEnabled());
		assertTrue(compass().isCompassEnabled());
	}

	@Test
	public void reloadChangesTheGalleryListOnTheUiThreadOnly() throws Exception {
		ActivityAround around = loaded(startApp());
		Gallery gallery = (Gallery) around.findViewById(R.id.Gallery_ActivityAround);
		// Polls mIsLoading for up to 2000 × 10 ms, about 20 s, so the first load is over before
		// another starts.
		for (int i = 0; i < 2000 && (Boolean) ReflectionHelpers.getField(around, "mIsLoading"); i++) {
			Thread.sleep(10);
		}
		// a reload far away: the gallery keeps its five until the handler takes the worker's list
		ReflectionHelpers.callInstanceMethod(around, "renewAroundData",
				ClassParameter.from(double.class, -45.0), ClassParameter.from(double.class, 170.0));
		// The worker's list arrives as message 0 on the Around handler. Polling without running
		// the looper leaves that message queued.
		for (int i = 0; i < 2000 && !HandlerUtil.getAroundHandler().hasMessages(0); i++) {
			Thread.sleep(10);
		}
		// While the message waits, the gallery still shows the first load's five, so the worker
		// has not touched the adapter's list.
		assertEquals(5, gallery.getAdapter().getCount());
		// idle delivers the message; the far place has no videos, so the list empties.
		idle();
		assertEquals(0, gallery.getAdapter().getCount());
	}

	@Test
	public void locatedDeviceSeesNearbyVideosOnGalleryAndMap() throws Exception {
		ActivityMain main = startApp();
		final ActivityAround around = loaded(main);
		// the five nearest of what the server answers for the device's place, nearest first
		JSONArray near = new JSONArray(HttpRequest.sendGetRequest("http://video-api.example/api/gps_video.php",
				"x=" + LATITUDE + "&y=" + LONGITUDE + "&m=100000"));
		// More than five come back, so a gallery count of 5 shows the cap rather than everything.
		assertTrue(near.length() > 5);
		Gallery gallery = (Gallery) around.findViewById(R.id.Gallery_ActivityAround);
		assertEquals(5, gallery.getCount());
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < 5; i++) {
			// A null convertView builds a fresh row each time; titles must follow the server's
			// order exactly.
			titles.add(((TextView) gallery.getAdapter().getView(i, null, gallery)
					.findViewById(R.id.TextView_AroundItem_Title)).getText().toString());
			assertEquals(near.getJSONObject(i).getString("subject"), titles.get(i));
		}
		// One of the seed videos near the device's place must be among the five.
		assertTrue(titles.contains("天安门升旗"));
		assertEquals(View.VISIBLE, around.findViewById(R.id.Layout_ActivityAround_Serial).getVisibility());
		assertEquals(View.GONE, around.findViewById(R.id.TextView_ActivityAround_NoVideo).getVisibility());

		// own marker: the place the reverse geocode saved
		marker(around, "-1").onTap(0);
		assertEquals("我在中国北京市东城区天安门广场", ShadowToast.getTextOfLatestToast());
		// video marker: the map centres on that video
		JSONObject second = near.getJSONObject(1);
		// Marker "1" belongs to the second nearest video; tapping it centres the map there,
		// compared in microdegrees with the same (int) truncation on both sides.
		marker(around, "1").onTap(0);
		GeoPoint center = ((MapView) around.findViewById(R.id.MapView_ActivityAround)).getController().getCenter();
		assertEquals((int) (second.getDouble("latitude") * 1E6), center.getLatitudeE6());
		assertEquals((int) (second.getDouble("longitude") * 1E6), center.getLongitudeE6());

		// play: ActivityPlay gets the video's address
		View item = gallery.getAdapter().getView(0, null, gallery);
		item.findViewById(R.id.Button_AroundItem_Play).performClick();
		Intent play = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivityPlay.class.getName(), play.getComponent().getClassName());
		String url = near.getJSONObject(0).getString("flv_url");
		assertEquals(url, play.getStringExtra("url"));
		ActivityPlay player = Robolectric.buildActivity(ActivityPlay.class, play).setup().get();
		assertEquals(url, shadowOf((VideoView) player.findViewById(R.id.VideoView01)).getVideoPath());

		// item: the video's info screen
		gallery.performItemClick(item, 0, 0);
		waitFor("the video info", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return screen() instanceof ActivityVideoInfo;
			}
		});
		assertEquals(titles.get(0), TempData.ListDataTemp.SHOWING_LPVIDEO.getTitle());
	}

	@Test
	public void locateKeepsTheNetworkFixOrReportsNoneAndLetsGo() {
		// Only the device is set up; no activity runs, so the locator is driven directly.
		setUpDevice();
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// With no GPS fix, the first locate can only answer with the network fix.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		final List<Object> got = new ArrayList<Object>();
		LocationSynManager locator = LocationSynManager.getInstance(RuntimeEnvironment.getApplication());
		locator.setOnLocationListener(new OnLocationListener() {
			public void onLocationStateChange(Location location) {
				got.add(location);
			}
			public void onProviderStateChange(String providerState) {
			}
			public void onLocateStart() {
			}
			public void onLocateError(String error) {
				got.add("error");
			}
		});
		locator.startLocate();
		// Exactly one event is expected per locate, so the size is counted as 1, then 2.
		waitFor("the network fix", () -> got.size() == 1);
		assertEquals(LATITUDE, ((Location) got.get(0)).getLatitude(), 0);
		// With no last fix on either provider, the second locate must end in onLocateError.
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
		locator.startLocate();
		waitFor("no fix", () -> got.size() == 2);
		assertEquals("error", got.get(1));
		// the locate threads end, and the first new fix ends the updates
		waitFor("the locate threads to end", () -> Thread.getAllStackTraces().values().stream().noneMatch(
				s -> Arrays.stream(s).anyMatch(f -> f.getClassName().startsWith(LocationSynManager.class.getName()))));
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(LATITUDE);
		fix.setLongitude(LONGITUDE);
		shadowOf(lm).simulateLocation(fix);
		idle();
		// After the new fix is delivered, no location update listener may stay registered.
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void relocatedFarAwayShowsNoVideoNotice() {
		ActivityMain main = startApp();
		final ActivityAround around = loaded(main);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(
				android.content.Context.LOCATION_SERVICE);
		// Both providers move together, so any provider the locate asks reports the far place.
		for (String provider : new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER }) {
			Location far = new Location(provider);
			far.setLatitude(-45.0);
			far.setLongitude(170.0);
			far.setTime(System.currentTimeMillis());
			shadowOf(lm).simulateLocation(far);
		}
		// a wifi change makes the app locate again
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		waitFor("the no video notice", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return around.findViewById(R.id.TextView_ActivityAround_NoVideo).getVisibility() == View.VISIBLE;
			}
		});
		// With no videos the serial layout is hidden and the gallery is empty.
		assertEquals(View.GONE, around.findViewById(R.id.Layout_ActivityAround_Serial).getVisibility());
		assertEquals(0, ((Gallery) around.findViewById(R.id.Gallery_ActivityAround)).getCount());
		// the own marker moved there
		assertEquals(-45000000 - 2500, marker(around, "-1").getItem(0).getPoint().getLatitudeE6());
	}
}
