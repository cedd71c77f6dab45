/*
 * Runs the publishing flow end to end: a video is recorded or chosen through the publish popup,
 * titled in the publish form, and uploaded by UploadService after a login through a dialog. The
 * outcome is checked in My videos, in ServerStub's records and in the file on its FTP home. setUp
 * gives each test a newly registered user, registers MediaStoreProvider for gallery picks and
 * empties the pending-upload table, so the server's video count for the user starts at zero.
 * Shadows that throw cover camera and recorder failures, and a last test checks the order of
 * TempData's upload queue without any UI.
 */
package com.altaria.lepai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ComponentCaller;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.Util;

import com.altaria.lepai.data.DataBaseHelper;
import com.altaria.lepai.data.DataPreferenceHelp;
import com.altaria.lepai.data.TempData;
import com.altaria.lepai.host.MediaStoreProvider;
import com.altaria.lepai.host.ShadowRecorder;
import com.altaria.lepai.net.HttpRequest;
import com.altaria.lepai.net.Servers;
import com.altaria.lepai.object.LPListVideo;
import com.altaria.lepai.object.LPVideo;
import com.altaria.lepai.service.UploadService;
import com.altaria.lepai.stub.ServerStub;
import com.altaria.lepai.utils.StringUtil;

public class PublishTest extends AppTestBase {

	/**
	 * Unique to each test; it also names both the local video file and the remote one.
	 */
	private String user;
	private ActivityMain main;

	/** A user of this test's own, registered on the server stand-in, and the app started logged out. */
	@Before
	public void setUp() {
		// The remainder keeps at most nine digits, so the name has at most twelve characters.
		user = "pub" + System.nanoTime() % 1000000000L;
		HttpRequest.sendPostRequest(Servers.RegisterServer.URL, "action=register&do=regForP2v&username=" + user
				+ "&password=pass123&email=a@b.cn&regstyle=phone");
		// Makes MediaStore.AUTHORITY resolve to MediaStoreProvider, which choose() inserts its row
		// into.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		// no pending uploads left by another test's user
		DataBaseHelper.getInstance(RuntimeEnvironment.getApplication()).removeRow(null,
				DataBaseHelper.TableUploadTemp.TABLE_NAME);
		main = startApp();
	}

	@Test
	public void recordedVideoIsPublishedAndUploaded() throws Exception {
		Intent record = openPopup(R.id.Button_ActivityPublishPop_Record);
		assertEquals(ActivityVideoRecord.class.getName(), record.getComponent().getClassName());
		ActivityVideoRecord recorder = Robolectric.buildActivity(ActivityVideoRecord.class, record).setup().get();
		// the preview surface, which a device creates when the window shows
		recorder.surfaceCreated(((SurfaceView) recorder.findViewById(R.id.SurfaceView_ActivityVideoRecord)).getHolder());
		View button = recorder.findViewById(R.id.ImageView_ActivityVideoRecord_Record);
		// The first click starts recording, as the toast confirms; the second stops it, and the
		// screen is finishing once the looper idles.
		button.performClick();
		assertEquals("开始录制", ShadowToast.getTextOfLatestToast());
		button.performClick();
		idle();
		assertTrue(recorder.isFinishing());
		// The recorder leaves the file's path in preferences, and the file must have content.
		File file = new File(DataPreferenceHelp.getUploadLastFilePath(main));
		assertTrue(file.length() > 0);
		result(ActivityPublishPop.ACTIVITY_RESULT_VIDEO_RECORD, null);

		ActivityPublish publish = loadedPublish();
		publish.findViewById(R.id.Button_ActivityPublish_Upload).performClick();
		// Clicking upload before any title is set must be refused with the empty-title toast;
		// queue() sets the title afterwards.
		assertEquals("标题不能为空>_<", ShadowToast.getTextOfLatestToast());
		queue(publish, "新录的视频");
		waitFor("the upload", listed(LPVideo.LPVideoStatus.STATUS_UPLOAD_SUCCESS));
		assertEquals("成功上传一个视频^0^", ShadowToast.getTextOfLatestToast());
		ListView list = (ListView) screen().findViewById(R.id.ListView_MyVideo);
		// populateItems lays out the rows so findByText can search them.
		shadowOf(list).populateItems();
		assertNotNull(findByText(list, "新录的视频"));
		assertNotNull(findByText(list, "分享"));
		JSONArray found = ServerStub.userVideos(user);
		assertEquals(1, found.length());
		assertEquals("新录的视频", found.getJSONObject(0).getString("subject"));
		// The copy on the FTP home must equal the recorded file byte for byte.
		assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(remote(file).toPath()));
	}

	@Test
	public void partialRemoteFileIsResumed() throws Exception {
		// 300000 random bytes; the remote file is seeded first with the first 100000 of them,
		// under the name the uploader uses.
		File file = video(300000);
		byte[] bytes = Files.readAllBytes(file.toPath());
		Files.write(remote(file).toPath(), Arrays.copyOf(bytes, 100000));
		queue(choose(file), "续传");
		waitFor("the upload", listed(LPVideo.LPVideoStatus.STATUS_UPLOAD_SUCCESS));
		// The remote copy must end equal to the whole local file, not to the seeded third.
		assertArrayEquals(bytes, Files.readAllBytes(remote(file).toPath()));
	}

	@Test
	public void pausedUploadFinishes() throws Exception {
		// 16 << 20 is 16777216 bytes, large enough for the upload to still be running when the
		// pause is clicked.
		File file = video(16 << 20);
		queue(choose(file), "暂停");
		File remote = remote(file);
		waitFor("the upload to start", listed(LPVideo.LPVideoStatus.STATUS_UPLOAD_ING));
		// the uploader reports its progress to the main looper's queue: holding the queue stops it
		// at its next report, so the pause lands in the middle of the upload
		synchronized (Looper.getMainLooper().getQueue()) {
			// Polls up to 2000 times at 10 ms, 20 seconds in all, for the remote file to appear.
			for (int i = 0; !remote.exists() && i < 2000; i++) {
				Thread.sleep(10);
			}
			// The test thread holds the queue's monitor, which Java lets it take again, so idling
			// here runs the click's messages while the uploader's posts stay blocked.
			itemButton().performClick();
			idle();
		}
		waitFor("the pause", listed(LPVideo.LPVideoStatus.STATUS_UPLOAD_STOP));
		assertEquals("视频暂停上传", ShadowToast.getTextOfLatestToast());
		// The pause must leave a remote file shorter than the local one.
		assertTrue(remote.length() < file.length());
		itemButton().performClick();
		waitFor("the upload", listed(LPVideo.LPVideoStatus.STATUS_UPLOAD_SUCCESS));
		// After the restart the remote MD5 matches the local file, and the server keeps a single
		// record, not one per start.
		assertEquals(StringUtil.getMd5FromFile(file), StringUtil.getMd5FromFile(remote));
		assertEquals(1, ServerStub.userVideos(user).length());
	}

	@Test
	public void refusedPushInfoIsReportedAsFailure() throws Exception {
		// ServerStub refuses the next push of video info; the file itself is only 1000 bytes.
		ServerStub.failNextPushInfo();
		queue(choose(video(1000)), "失败");
		waitFor("the failure", listed(LPVideo.LPVideoStatus.STATUS_UPLOAD_FAILED));
		assertEquals("视频上传失败>_<\n错误类型:push info refused", ShadowToast.getTextOfLatestToast());
		// The list row shows the failed state, and the server records no video for the user.
		assertNotNull(findByText(screen().getWindow().getDecorView(), "上传失败"));
		assertEquals(0, ServerStub.userVideos(user).length());
	}

	@Test
	public void publishWithoutPendingFileDoesNotCrash() throws Exception {
		// A temporary default handler catches uncaught exceptions from background threads into
		// crash[0], since those never reach the test runner.
		final Throwable[] crash = new Throwable[1];
		Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
		try {
			// With the upload path cleared, jumpToCenter runs with no pending file.
			DataPreferenceHelp.cleanUploadFilePath(main);
			main.jumpToCenter();
			// Polls up to 100 times at 20 ms, two seconds in all, stopping early on a crash.
			for (int i = 0; crash[0] == null && i < 100; i++) {
				Thread.sleep(20);
			}
		} finally {
			// The previous handler comes back even when the wait throws, so later tests keep it.
			Thread.setDefaultUncaughtExceptionHandler(old);
		}
		assertNull(crash[0]);
	}

	/** Device parts that fail: the camera's preview, the recorder's prepare. */
	@Implements(Camera.class)
	public static class FailingCamera extends ShadowCamera {
		@Implementation
		protected void startPreview() {
			throw new RuntimeException("startPreview failed");
		}
	}

	@Implements(MediaRecorder.class)
	public static class FailingRecorder extends ShadowRecorder {
		@Implementation
		protected void prepare() {
			// sneakyThrow lets the checked IOException out of a method that declares none, as the
			// real prepare reports its failure.
			throw Util.sneakyThrow(new IOException("prepare failed"));
		}
	}

	/** The timeout turns a hang in onCreate into a failure. */
	@Test(timeout = 20000)
	@Config(shadows = FailingCamera.class)
	public void failedCameraIsReported() {
		// Only create() runs, so the failure must be reported from onCreate.
		Robolectric.buildActivity(ActivityVideoRecord.class).create();
		assertEquals("打开摄像头失败>_<\n摄像头被占用", ShadowToast.getTextOfLatestToast());
	}

	@Test
	@Config(shadows = FailingRecorder.class)
	public void failedRecorderIsReported() {
		// Setup and the preview surface succeed; the failure comes only with the record click.
		ActivityVideoRecord recorder = Robolectric.buildActivity(ActivityVideoRecord.class).setup().get();
		recorder.surfaceCreated(((SurfaceView) recorder.findViewById(R.id.SurfaceView_ActivityVideoRecord)).getHolder());
		recorder.findViewById(R.id.ImageView_ActivityVideoRecord_Record).performClick();
		assertEquals("Failed to recorder >_<", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void queuedVideosWaitBehindTheUploadAndFinishedOnesLeaveTheQueue() {
		List<LPVideo> queued = new ArrayList<LPVideo>();
		// the first one is uploading when the others are queued
		for (String title : new String[] { "a", "b", "c" }) {
			// queued.isEmpty() is true only for the first video, which is marked uploading; b and
			// c are marked waiting.
			queued.add(new LPVideo(title, "", "", "", "", 0, 1, user, title, 0, queued.isEmpty()
					? LPVideo.LPVideoStatus.STATUS_UPLOAD_ING : LPVideo.LPVideoStatus.STATUS_UPLOAD_WAIT,
					"", 0, 0, "", 0, "", "y", null));
			TempData.ListDataTemp.addUploadTemp(queued.get(queued.size() - 1));
		}
		assertEquals(queued, myVideoList());
		TempData.ListDataTemp.removeUploadTempVideo();
		// Removing the finished upload moves a behind b and c in My videos and leaves two entries
		// in the upload queue.
		assertEquals(Arrays.asList(queued.get(1), queued.get(2), queued.get(0)), myVideoList());
		assertEquals(2, TempData.ListDataTemp.getUploadSize());
	}

	/**
	 * Unwraps the list rows so they compare with the LPVideo objects put in.
	 */
	private static List<LPVideo> myVideoList() {
		List<LPVideo> videos = new ArrayList<LPVideo>();
		for (LPListVideo v : TempData.ListDataTemp.getMyVideoList()) {
			videos.add(v.getLpVideo());
		}
		return videos;
	}

	/** Publish tab, then a button of the popup: the intent it started. */
	private Intent openPopup(int button) {
		main.findViewById(R.id.ImageView_BottomBar_Publish).performClick();
		screen().findViewById(button).performClick();
		Intent intent;
		// Started activities whose class name ends in "Guide" are skipped; the first other one, or
		// one with no component, is returned.
		do {
			intent = shadowOf(main).getNextStartedActivity();
		} while (intent.getComponent() != null && intent.getComponent().getClassName().endsWith("Guide"));
		return intent;
	}

	/** Chooses the file in the popup, as a gallery answers: a media store row naming it. */
	private ActivityPublish choose(File file) {
		openPopup(R.id.Button_ActivityPublishPop_Choose);
		// The row names the file by its path, as a gallery's media store row does; the returned
		// uri becomes the result's data.
		ContentValues row = new ContentValues();
		row.put(MediaStore.Video.Media.DATA, file.getAbsolutePath());
		row.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
		Uri uri = main.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
		result(ActivityPublishPop.ACTIVITY_RESULT_VIDEO_CHOOSE, new Intent().setData(uri));
		return loadedPublish();
	}

	/**
	 * The popup's result, delivered to ActivityMain for its embedded popup as ActivityThread does
	 * (Robolectric's receiveResult drops the child's id and misses ActivityGroup's dispatch on SDK 35).
	 */
	private void result(int requestCode, Intent data) {
		// The who string routes the result to the embedded popup, and "result" is the reason
		// argument.
		ReflectionHelpers.callInstanceMethod(main, "dispatchActivityResult",
				ClassParameter.from(String.class, ActivityPublishPop.class.getCanonicalName()),
				ClassParameter.from(int.class, requestCode), ClassParameter.from(int.class, Activity.RESULT_OK),
				ClassParameter.from(Intent.class, data), ClassParameter.from(ComponentCaller.class, null),
				ClassParameter.from(String.class, "result"));
	}

	private ActivityPublish loadedPublish() {
		final ActivityPublish publish = (ActivityPublish) screen();
		// The thumbnail appears once the form has read the chosen file, so later steps work on a
		// loaded form.
		waitFor("the thumbnail", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return ((ImageView) publish.findViewById(R.id.ImageView_ActivityPublish_Thumbnail)).getDrawable() != null;
			}
		});
		return publish;
	}

	/** Starts the upload service the form started, then uploads with a title, logging in through the dialog. */
	private void queue(ActivityPublish publish, String title) {
		// The form started UploadService; Robolectric only records started services, so the
		// service is built from that intent here and given start id 1.
		Robolectric.buildService(UploadService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
				.create().startCommand(0, 1);
		((EditText) publish.findViewById(R.id.EditText_ActivityPublish_Title)).setText(title);
		publish.findViewById(R.id.Button_ActivityPublish_Upload).performClick();
		// The app was started logged out, so uploading asks for a login, answered with the user
		// registered in setUp.
		AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) login.findViewById(R.id.EditText_DialogLogin_Login_Username)).setText(user);
		((EditText) login.findViewById(R.id.EditText_DialogLogin_Login_Password)).setText("pass123");
		login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("My videos", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return screen() instanceof ActivityMyVideo;
			}
		});
	}

	private BooleanSupplier listed(final int status) {
		return new BooleanSupplier() {
			public boolean getAsBoolean() {
				// Looks only at the first entry of My videos.
				return TempData.ListDataTemp.getMyVideoList().get(0).getLpVideo().getStatus() == status;
			}
		};
	}

	/** The pause / start button of the first item in My videos. */
	private View itemButton() {
		ListView list = (ListView) screen().findViewById(R.id.ListView_MyVideo);
		// Lays the rows out so the first child exists.
		shadowOf(list).populateItems();
		return list.getChildAt(0).findViewById(R.id.Button_MyVideo_Item_Contrl);
	}

	private File video(int size) throws Exception {
		byte[] bytes = new byte[size];
		new Random().nextBytes(bytes);
		// One file per user in the cache directory, named after the user.
		File file = new File(TempData.DiskTemp.PATH_CACHE, user + ".mp4");
		Files.write(file.toPath(), bytes);
		return file;
	}

	/** Where UploadManager puts the file on the FTP server. */
	private File remote(File file) {
		// The name depends on the file's MD5, so it must be computed after the content is written.
		return new File(ServerStub.ftpHome(), StringUtil.getMd5FromFile(file) + "_android_" + user + ".mp4");
	}
}
