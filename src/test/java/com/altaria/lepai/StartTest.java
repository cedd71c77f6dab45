/*
 * Startup tests: scaling applied on a large screen must not be applied again by a second start,
 * and the launcher flow must end in ActivityMain with ActivityAround's window as the only child of
 * its container. The second test also waits until startup has read the hot tags from ServerStub,
 * made the cache directory and left a stat entry on the server.
 */
package com.altaria.lepai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import android.widget.FrameLayout;

import org.junit.Test;
import org.robolectric.annotation.Config;

import com.altaria.lepai.data.TempData;
import com.altaria.lepai.stub.ServerStub;
import com.altaria.lepai.utils.ScaleUtil;

public class StartTest extends AppTestBase {

	@Test
	@Config(qualifiers = "w640dp-h960dp")
	public void largeScreenScalesOnce() {
		// as a new process has them
		ScaleUtil.scaleFactorX = ScaleUtil.scaleFactorY = 1.0f;
		startApp();
		// If a second start scaled the static height again it would differ from this saved value;
		// a delta of 0 needs an exact match.
		float height = ScaleUtil.BOTTON_BOTTOM_BAR_HEIGHT;
		startApp();
		assertEquals(height, ScaleUtil.BOTTON_BOTTOM_BAR_HEIGHT, 0);
	}

	@Test
	public void launcherEndsInMainWithAroundInContainer() {
		final ActivityMain main = startApp();
		waitFor("the Around screen", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return screen() instanceof ActivityAround;
			}
		});
		FrameLayout container = (FrameLayout) main.findViewById(R.id.Layout_ActivityMain_Container);
		assertEquals(1, container.getChildCount());
		assertSame(screen().getWindow().getDecorView(), container.getChildAt(0));
		// init read the hot tags from the server and made the disk dirs
		waitFor("the hot tags", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return "美食".equals(TempData.StringTemp.TEXT_HOT_POINT_ONE);
			}
		});
		assertTrue(new java.io.File(TempData.DiskTemp.PATH_CACHE).isDirectory());
		assertTrue(ServerStub.stats().contains("ipai_1"));
	}
}
