/*
 * Checks the app's broadcast handling: a network change closing the no-network dialog and starting
 * a new location fix, that dialog being built on the newest ActivityMain, and a card unmount
 * stopping a recording. network() rewrites the ConnectivityManager shadow so that wifi, up or
 * down, is the only network. Broadcasts are delivered after idle, or awaited with waitFor when the
 * reaction runs on other threads.
 */
package com.altaria.lepai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.view.SurfaceView;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import com.altaria.lepai.data.TempData;

public class ReceiversTest extends AppTestBase {

	/** Wifi connected or no network at all. */
	private static void network(boolean up) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The mobile entry is cleared and the active network is wifi only when up, so no other
		// network can make the app see a connection.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, up,
				up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setActiveNetworkInfo(up ? wifi : null);
	}

	/** With no network a tab shows the no-network dialog; the change that brings it up closes it. */
	private static void networkComesUp(ActivityMain main, int tab, String action) {
		network(false);
		main.findViewById(tab).performClick();
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(action));
		// A broadcast while still offline must leave the dialog open.
		idle();
		assertTrue(dialog.isShowing());
		network(true);
		// Resetting the location to 0, 0 means reaching LATITUDE again proves a new fix after the
		// network came up.
		TempData.LocationTemp.setLocation(0, 0);
		app.sendBroadcast(new Intent(action));
		waitFor("the dialog closed and a new location", () -> !dialog.isShowing()
				&& TempData.LocationTemp.getMyLatitude() == LATITUDE);
	}

	@Test
	public void networkUpClosesNoNetworkDialogAndLocatesAgain() {
		TempData.LocationTemp.setLocation(0, 0);
		ActivityMain main = startApp();
		// Zeroing the location first makes this wait observe the launch's own fix.
		waitFor("the first location", () -> TempData.LocationTemp.getMyLatitude() == LATITUDE);
		networkComesUp(main, R.id.ImageView_BottomBar_News, ConnectivityManager.CONNECTIVITY_ACTION);
		// Each tab is checked with a different action: the connectivity change and the wifi
		// supplicant change.
		networkComesUp(main, R.id.ImageView_BottomBar_Around, WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
	}

	@Test
	public void noNetworkDialogOfANewLaunchIsBuiltOnIt() {
		network(false);
		startApp();
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		ActivityMain main = startApp();
		// A dialog wraps its activity in a theme wrapper, so its base context must be the second
		// launch's ActivityMain, not the first.
		assertSame(main, ((ContextWrapper) ShadowAlertDialog.getLatestAlertDialog().getContext()).getBaseContext());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
	}

	@Test
	public void mediaUnmountWhileRecordingClosesRecordScreen() {
		startApp();
		ActivityVideoRecord recorder = Robolectric.buildActivity(ActivityVideoRecord.class).setup().get();
		recorder.surfaceCreated(((SurfaceView) recorder.findViewById(R.id.SurfaceView_ActivityVideoRecord)).getHolder());
		View button = recorder.findViewById(R.id.ImageView_ActivityVideoRecord_Record);
		button.performClick();
		assertEquals("开始录制", ShadowToast.getTextOfLatestToast());
		// Robolectric keeps no data scheme in manifest filters, so the intents go without the card's uri
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED));
		idle();
		// A mount does not end the recording; only the unmount does, with the saving toast.
		assertFalse(recorder.isFinishing());
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED));
		idle();
		assertEquals("SD卡被占用>_<保存视频中...", ShadowToast.getTextOfLatestToast());
		assertTrue(recorder.isFinishing());
	}
}
