/*
 * Shared base for the app's Robolectric tests. ServerStub.start runs before each test. startApp
 * sets up the simulated device through setUpDevice, builds the launcher ActivityWelcome, waits
 * until it finishes and starts ActivityMain with the intent welcome started. screen reads the last
 * Screen from ScreenService. waitFor and idle advance the main looper so posted work and handler
 * messages run, while background threads are reached only by polling in real time.
 */
package com.altaria.lepai;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import com.altaria.lepai.location.LocationSynManager;
import com.altaria.lepai.net.ParseLocationManager;
import com.altaria.lepai.screens.Screen;
import com.altaria.lepai.screens.ScreenService;
import com.altaria.lepai.stub.ServerStub;

/**
 * Runs the app the way its host does: the server stand-in on loopback, a device location near the
 * seed videos, the launcher activity and then ActivityMain, and helpers to wait for background work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/**
	 * Both providers report these coordinates; AroundTest compares video positions and the own
	 * marker against them.
	 */
	public static final double LATITUDE = 39.9087;
	public static final double LONGITUDE = 116.3975;

	@Before
	public void startServer() throws Exception {
		ServerStub.start();
	}

	/** The device: location from network and GPS, a mounted card with free space. */
	public static void setUpDevice() {
		// The locators keep the first app's context; a new app gets new ones, as a new process would.
		ReflectionHelpers.setStaticField(LocationSynManager.class, "instance", null);
		ReflectionHelpers.setStaticField(ParseLocationManager.class, "instance", null);
		// Robolectric reports external storage as mounted so the app treats a card as present.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Both providers get the same enabled fix, so whichever one the app asks gives these
		// coordinates; the fix time is set to now.
		for (String provider : new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER }) {
			shadowOf(lm).setProviderEnabled(provider, true);
			Location location = new Location(provider);
			location.setLatitude(LATITUDE);
			location.setLongitude(LONGITUDE);
			location.setTime(System.currentTimeMillis());
			shadowOf(lm).simulateLocation(location);
		}
		// The external storage directory gets 100000 blocks, of which 50000 are free and 50000
		// available.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
	}

	/** Launcher activity to ActivityMain, as the welcome screen hands on. */
	public static ActivityMain startApp() {
		setUpDevice();
		// setup runs create, start and resume; welcome then finishes on its own through posted
		// work, which waitFor runs.
		final Activity welcome = Robolectric.buildActivity(ActivityWelcome.class).setup().get();
		waitFor("welcome to finish", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return welcome.isFinishing();
			}
		});
		// The intent welcome started is passed on so ActivityMain sees whatever extras welcome put
		// in it.
		Intent next = shadowOf(welcome).getNextStartedActivity();
		return Robolectric.buildActivity(ActivityMain.class, next).setup().get();
	}

	public static Screen screen() {
		return ScreenService.getInstance().getLastScreen();
	}

	/** Runs the main looper (and its clock) until the condition holds, failing after 20 s. */
	public static void waitFor(String what, BooleanSupplier condition) {
		// Each pass moves the looper's clock on 100 ms, then sleeps 20 ms so worker threads can
		// run. The 20 s limit is wall time, so simulated time runs well ahead of it.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out waiting for " + what);
	}

	public static void idle() {
		// Runs only the tasks already due on the main looper; unlike waitFor it does not move the
		// clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The first view under root whose text is the given text, or null. */
	public static View findByText(View root, String text) {
		// The search is depth-first with children in index order, so the first match in layout
		// order wins; only an exact match of the whole text counts.
		if (root instanceof android.widget.TextView
				&& text.equals(((android.widget.TextView) root).getText().toString())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = findByText(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
