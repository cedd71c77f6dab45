/*
 * Tests the update flow against ServerStub: the advertised version code is raised to 2, then
 * startup, a second startup and UpdateService each download, check or offer the apk at TempData's
 * update path. The expected md5 is read from the same version page the app reads. The code is set
 * back to 1 in finally, so later tests and the last check here see no newer version.
 */
package com.altaria.lepai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.function.BooleanSupplier;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.altaria.lepai.data.TempData;
import com.altaria.lepai.service.UpdateService;
import com.altaria.lepai.stub.ServerStub;
import com.altaria.lepai.utils.StringUtil;

public class UpdateTest extends AppTestBase {

	/**
	 * A newer version: UpdateThread at start downloads the apk and checks it, the next start offers
	 * to install it; UpdateService offers a good apk without a download and downloads a bad one again.
	 */
	@Test
	public void newerVersionIsDownloadedCheckedAndOffered() throws Exception {
		ServerStub.setUpdateVersionCode(2);
		try {
			startApp();
			final File apk = new File(TempData.DiskTemp.PATH_UPDATE, "Update.apk");
			InputStream in = new URL("http://v26.videosite.example/ipai/update/version_MARKET.html").openStream();
			String version = new String(in.readAllBytes(), "UTF-8");
			in.close();
			// indexOf gives the key's start and +4 skips the four characters of md5=, so
			// everything after the key to the end of the text is taken; a page ending in md5=ab12
			// gives ab12.
			final String md5 = version.substring(version.indexOf("md5=") + 4);
			waitFor("the apk", () -> md5.equals(StringUtil.getMd5FromFile(apk)));

			startApp();
			waitFor("the install offer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(shadowOf(offer).getMessage().toString().contains("2.0"));
			offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Each call takes the next started intent off the queue and passes only on ACTION_VIEW
			// with the apk's file Uri as data.
			BooleanSupplier installer = () -> {
				Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				return i != null && Intent.ACTION_VIEW.equals(i.getAction()) && Uri.fromFile(apk).equals(i.getData());
			};
			waitFor("the installer", installer);

			Robolectric.buildService(UpdateService.class).create();
			waitFor("the offer again", () -> ShadowAlertDialog.getLatestAlertDialog() != offer);
			final AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(again.isShowing());

			// Overwriting the apk with other bytes breaks its md5, so UpdateService must download
			// it again, after which the md5 matches once more.
			FileOutputStream out = new FileOutputStream(apk);
			out.write("broken".getBytes());
			out.close();
			Robolectric.buildService(UpdateService.class).create();
			waitFor("the offer after a new download", () -> ShadowAlertDialog.getLatestAlertDialog() != again);
			assertEquals(md5, StringUtil.getMd5FromFile(apk));
			// the offer made after the download answers its button
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitFor("the installer after a new download", installer);
		} finally {
			ServerStub.setUpdateVersionCode(1);
		}
		// With the code back at 1 the service finds nothing newer and stops itself.
		UpdateService service = Robolectric.buildService(UpdateService.class).create().get();
		waitFor("the service to stop", () -> shadowOf(service).isStoppedBySelf());
	}

	/** The check leaves the main thread: a server that has not answered holds up no start. */
	@Test
	public void updateCheckLeavesTheMainThread() {
		UpdateService service;
		// While this thread holds ServerStub.class, a server handler that synchronizes on it
		// cannot answer; create must still return with the service not yet stopped, showing that
		// the check runs off the main thread.
		synchronized (ServerStub.class) {
			service = Robolectric.buildService(UpdateService.class).create().get();
			assertFalse(shadowOf(service).isStoppedBySelf());
		}
		waitFor("the check", () -> shadowOf(service).isStoppedBySelf());
	}
}
