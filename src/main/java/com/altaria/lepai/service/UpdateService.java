/*
 * Checks for a newer app build when the service is created, downloads it, verifies its MD5 and
 * asks the user to install it. onCreate reads the installed version, then a worker thread runs
 * checkUpdate, which fetches a version page for the current publish channel and parses version
 * code, name, URL and MD5. A cached Update.apk with a matching MD5 is offered at once; otherwise
 * downloadTheFile fetches it. The install dialog is posted to the main looper and built on
 * ScreenService's main activity, which must already be set.
 */
package com.altaria.lepai.service;

import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.webkit.URLUtil;

import com.altaria.lepai.ctrl.PublishManager;
import com.altaria.lepai.data.TempData;
import com.altaria.lepai.logger.Logger;
import com.altaria.lepai.net.HttpRequest;
import com.altaria.lepai.screens.ScreenService;
import com.altaria.lepai.utils.NotifyUtil;
import com.altaria.lepai.utils.OtherUtil;
import com.altaria.lepai.utils.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.security.MessageDigest;

public class UpdateService extends Service {

	/**
	 * Fallback values kept when the package lookup throws, since that exception is swallowed.
	 */
	private int versionCode = 1;
	private String versionName = "1.0";
	private int newVersionCode;
	private String newVersionName;
	/**
	 * strURL and apkMD5 stay empty until hasNewVersion parses a server response.
	 */
	private String strURL = "";
	private String apkMD5 = "";
	public static final String START_SETUP = "start_setup";
	public static boolean UPDATE = true;

	private static Logger logger = Logger.getLogger(UpdateService.class.getName());

	private void getCurrentVersion() {
		PackageManager pm = this.getPackageManager();
		PackageInfo pi;
		try {
			pi = pm.getPackageInfo(this.getPackageName(), 0);
			versionCode = pi.versionCode;
			versionName = pi.versionName;
			logger.debug("versionCode=" + versionCode + ",versionName="
					+ versionName);
		} catch (PackageManager.NameNotFoundException e) {
		}
	}

	private String currentFilePath;
	private String currentTempFilePath;
	private File myTempFile;

	@Override
	public void onDestroy() {
	}

	@Override
	public void onCreate() {
		// The installed version is read before the thread starts so that hasNewVersion compares
		// against the real code.
		getCurrentVersion();
		// checkUpdate does network I/O, which Android rejects on the main thread, so it runs on
		// its own thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				checkUpdate();
			}
		}).start();
		super.onCreate();
	}

	/**
	 * Number of re-downloads after an MD5 mismatch; capped at 3 and never reset.
	 */
	private int count = 0;

	public void checkUpdate() {
		// Without a network it returns without calling stopSelf, so the service stays running.
		if (!OtherUtil.isNetworkAvailable(this)) {
			logger.error("network not work");
			return;
		}
		if (hasNewVersion()) {
			String path = TempData.DiskTemp.PATH_UPDATE + "/"
					+ "Update.apk";
			myTempFile = new File(path);
			// A cached file is reused only when its MD5 equals the lowercased published value; the
			// comparison itself is case-sensitive.
			if (myTempFile.exists()) {
				String md5 = StringUtil.getMd5FromFile(myTempFile);
				if (!md5.equals(apkMD5.toLowerCase())) {
					downloadTheFile(strURL);
				} else {
					mHandler.post(mShowUpdateDialog);
				}
			} else {
				downloadTheFile(strURL);
			}

		} else {
			// stopSelf is reached only when no newer version exists.
			stopSelf();
		}
	}

	/**
	 * Stays empty in this code, so showUpdateDialog falls back to its built-in text.
	 */
	private String message = "";

	/** the check and the download run on worker threads; the dialog is shown on the main thread */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Posted to mHandler from both worker threads so that the dialog is created on the main
	 * thread.
	 */
	private final Runnable mShowUpdateDialog = new Runnable() {
		@Override
		public void run() {
			showUpdateDialog();
		}
	};

	/**
	 * Expects "&"-separated key=value parts in the order code, name, URL, MD5, and keeps only the
	 * text after each first '='. For "a=12&b=2.1&c=...&d=..." newVersionCode is 12 and the name is
	 * "2.1". A part without '=' is used whole, because indexOf returns -1 and adding 1 gives 0.
	 */
	private boolean hasNewVersion() {
		boolean hasNewVersion = false;
			/**
			 * 增加渠道的判断
			 */
			String resultString = HttpRequest.send("http://updates.example/ipai/update/" + "version_"+PublishManager.getCurrentPublishVersion()+".html",null,"get");
			if (resultString != null) {
				/** 成功获取到版本信息，处理数据 */
				hasNewVersion = false;
				String[] resultArr = resultString.split("&");
				logger.debug("resultString=" + resultString);
				// A response with fewer than four parts leaves the result false.
				if (resultArr.length >= 4) {
					try {
						newVersionCode = Integer.parseInt(resultArr[0]
						                                            .substring(resultArr[0].indexOf("=") + 1));
						newVersionName = resultArr[1].substring(resultArr[1]
						                                                  .indexOf("=") + 1);
						strURL = resultArr[2].substring(resultArr[2].indexOf(
								"=")
								+ 1);
						apkMD5 = resultArr[3].substring(resultArr[3]
						                                          .indexOf("=") + 1);
						// Keeps the 32 hex characters of an MD5; a shorter value throws, is caught
						// below and leaves the result false.
						apkMD5 = apkMD5.substring(0, 32);
						strURL = URLDecoder.decode(strURL);
						
						logger.debug("newVersionCode=" + newVersionCode
								+ "\nnewVersionName=" + newVersionName
								+ "\napkMD5=" + apkMD5 + "\nstrURL=" + strURL
								+ "\nmessage=" + message);
						// Only a strictly greater version code counts as new; the version name is
						// not compared.
						if (newVersionCode > versionCode) {
							hasNewVersion = true;
						}
					} catch (Exception e) {
						logger.error(e.getMessage());
						showErrorDialog(e.getMessage());
					}

				}
			} else {
				/** get version info from server null */
				hasNewVersion = false;
			}
			
			return hasNewVersion;
	}

	/**
	 * show the dialog that asks to install the update
	 */
	private void showUpdateDialog() {
		if(message == null || message.length() == 0){
			message = "i拍有新版本啦:"+newVersionName+"\n快点更新尝尝鲜...";
		}
		// The dialog needs an activity context, so it is built on ScreenService's main activity
		// rather than on the service.
		AlertDialog.Builder updateDialog = new AlertDialog.Builder(ScreenService.getInstance().getMainActivity());
		updateDialog.setTitle("更新提示");
		updateDialog.setMessage(message);
		updateDialog.setPositiveButton("马上更新", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Without a downloaded file a toast is shown; otherwise the package installer is
				// opened, and NEW_TASK is needed because the start comes from a Service context.
				if(myTempFile == null){
					NotifyUtil.Toasts.showSingleToast(UpdateService.this, "发生意外>_<");
				}else{
					Intent mIntent = new Intent("android.intent.action.VIEW");
					mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mIntent.setDataAndType(Uri.fromFile(myTempFile),
							"application/vnd.android.package-archive");
					startActivity(mIntent);
				}
			}

		});
		updateDialog.setNegativeButton("下次再说",null);
		updateDialog.show();
	}
	
	protected void downloadTheFile(final String url) {
		try {
			// A repeat of the last URL downloads on the calling thread; a new URL is recorded and
			// downloaded on a fresh thread.
			if (url.equals(currentFilePath)) {
				doDownloadTheFile(url);
				return;
			}
			currentFilePath = url;
			Runnable r = new Runnable() {
				@Override
				public void run() {
					
					Looper.prepare();
					try {
						doDownloadTheFile(url);
					} catch (Exception e) {
						logger.error(e.getMessage());
						showErrorDialog(e.getMessage());
					}

				}
			};
			new Thread(r).start();
		} catch (Exception ex) {
			showErrorDialog(ex.getMessage());
		}
	}

	/**
	 * Accepts only http or https URLs. Streams the download over Update.apk in 128-byte chunks,
	 * then hashes the written file in 1024-byte chunks and compares hex strings ignoring case. A
	 * match posts the install dialog; a mismatch deletes the file and starts again.
	 */
	protected void doDownloadTheFile(String strPath) {
		if (URLUtil.isNetworkUrl(strPath)) {
			try {

				URL url = new URL(strPath);
				URLConnection conn = url.openConnection();
				conn.connect();
				InputStream is = conn.getInputStream();
				if (is == null) {
					throw new RuntimeException("stream is null");
				}
				myTempFile = new File(TempData.DiskTemp.PATH_UPDATE + "/"
						+ "Update.apk");
				currentTempFilePath = myTempFile.getAbsolutePath();
				FileOutputStream fos = new FileOutputStream(myTempFile);
				byte buf[] = new byte[128];
				do {
					int numread = is.read(buf);
					// read returns -1 at end of stream, so any non-positive count ends the copy.
					if (numread <= 0) {
						break;
					}
					fos.write(buf, 0, numread);
				} while (true);
				fos.close();

				// verify the downloaded file against the published MD5
				MessageDigest md5 = MessageDigest.getInstance("MD5");
				byte[] buffer = new byte[1024];
				FileInputStream fis = new FileInputStream(myTempFile);
				int numRead = 0;
				while ((numRead = fis.read(buffer)) > 0) {
					md5.update(buffer, 0, numRead);
				}
				fis.close();
				String md5Str = StringUtil.toHexString(md5.digest());
				if (md5Str.toLowerCase().equals(apkMD5.toLowerCase())) {
					is.close();
					mHandler.post(mShowUpdateDialog);
				} else {
					is.close();
					delTempFile();
					// Retries use strURL, not strPath. If every download mismatches, count goes
					// 0→1→2→3 and the method stops, which makes four downloads in all.
					if (count < 3) {
						count++;
						doDownloadTheFile(strURL);
					}
				}

			} catch (Exception ex) {
				logger.error(ex.getMessage());
				showErrorDialog(ex.getMessage());
			}
		} else {
			logger.error("Wrong Source URL!");
		}

	}

	private void showErrorDialog(String msg) {
	}

	private void showErrorDialog(int alertdialogUpdateWrongUrl) {
	}

	/**
	 * Opens f with a VIEW intent whose MIME type comes from StringUtil, then stops the service.
	 */
	private void openFile(File f) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		String type = StringUtil.getMIMEType(f);
		intent.setDataAndType(Uri.fromFile(f), type);
		startActivity(intent);
		stopSelf();
	}

	/** remove the downloaded temp file */
	public void delTempFile() {
		// Deletes the path recorded by the most recent doDownloadTheFile call.
		logger.info("The TempFile(" + currentTempFilePath + ") was deleted.");
		File myFile = new File(currentTempFilePath);
		if (myFile.exists()) {
			myFile.delete();
		}
	}

	/**
	 * onTransact only delegates to Binder, so binding adds no behaviour of its own.
	 */
	private final IBinder mBinder = new Binder() {
		protected boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			return super.onTransact(code, data, reply, flags);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
}
