package com.altaria.lepai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import android.widget.FrameLayout;

import org.junit.Test;

import com.altaria.lepai.data.TempData;
import com.altaria.lepai.stub.ServerStub;

public class StartTest extends AppTestBase {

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
