/*
 * Compares the installed app version with a remote version file. When the remote one is newer, it
 * makes sure Update.apk under the update temp path matches the advertised MD5, downloading it if
 * not. run must read the installed version before checkUpdate, whose parsing fills newVersionCode,
 * strURL and apkMD5 for the download and check steps. A matching cached file leads to an install
 * prompt. A download whose checksum mismatches is deleted and fetched again, up to three extra
 * times.
 */
package com.altaria.lepai.net.threads;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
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
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.security.MessageDigest;

/**
 * 检测版本更新
 */
public class UpdateThread extends Thread {

	private static Logger logger = Logger.getLogger(UpdateThread.class
			.getName());

	public static boolean UPDATE = true;

	public static final String START_SETUP = "start_setup";

	/**
	 * These defaults stay in place if the package lookup fails, so the server's code is then
	 * compared against 1.
	 */
	private String versionName = "1.0";
	private int versionCode = 1;
	private int newVersionCode;
	private String newVersionName;

	private File myTempFile;
	private String strURL = "";
	private String apkMD5 = "";
	private String message = null;

	private String currentTempFilePath;
	private String currentFilePath;

	/**
	 * Re-download attempts after a checksum mismatch; it is shared by every recursive call of
	 * doDownloadTheFile on this instance.
	 */
	private int count = 0;

	/**
	 * 获取当前客户端版本信息
	 */
	private void getCurrentVersion() {
		try {
			PackageInfo info = ScreenService.getInstance().getMainActivity()
					.getPackageManager()
					.getPackageInfo(
							ScreenService.getInstance().getMainActivity()
									.getPackageName(), 0);
			versionCode = info.versionCode;
			versionName = info.versionName;

			logger.debug("versionCode=" + versionCode + ",versionName="
					+ versionName);
		} catch (PackageManager.NameNotFoundException e) {
		}
	}

	/**
	 * 检测版本更新
	 */
	public void checkUpdate() {

		// checkout the network ...
		if (!OtherUtil.isNetworkAvailable(ScreenService.getInstance()
				.getMainActivity())) {
			logger.error("network not work");
			return;
		}

		if (hasNewVersion()) {
			// 判断更新的包是否已下载
			myTempFile = new File(TempData.DiskTemp.PATH_UPDATE + "/"
					+ "Update.apk");
			if (myTempFile.exists()) {
				String md5 = StringUtil.getMd5FromFile(myTempFile);// md5

				// A mismatch means the cached package is incomplete or belongs to another build,
				// so it is fetched again instead of offered for install.
				if (!md5.equals(apkMD5.toLowerCase())) {// 本地安装包不完整，重新下载
					downloadTheFile(strURL);
				} else {
					showUpdateDialog();// 提示安装
				}
			} else {
				downloadTheFile(strURL);
			}
		}
	}

	/**
	 * 是否有新版本
	 */
	private boolean hasNewVersion() {
		boolean hasNewVersion = false;
		
		// The version file is selected by the current publish version, so each publish channel
		// reads its own file.
		String resultString = HttpRequest.send("http://v26.videosite.example/ipai/update/version_"
				+ PublishManager.getCurrentPublishVersion() + ".html", null, "get");

		if (resultString == null) {
			return false;
		}

		// The reply must hold four &-separated key=value parts in fixed order: version code,
		// version name, download URL, MD5. Only the text after each first '=' is used, so for
		// "a=5&b=2.1&c=u&d=m" newVersionCode becomes 5 whatever the keys are.
		String[] resultArr = resultString.split("&");

		logger.debug("resultString=" + resultString);

		if (resultArr.length < 4) {
			return false;
		}

		try {
			// 获取信息
			newVersionCode = Integer.parseInt(resultArr[0].substring(resultArr[0]
					.indexOf("=") + 1));
			newVersionName = resultArr[1].substring(resultArr[1]
					.indexOf("=") + 1);
			strURL = resultArr[2].substring(resultArr[2]
					.indexOf("=") + 1);
			apkMD5 = resultArr[3].substring(resultArr[3]
					.indexOf("=") + 1);
			
			// Keeps the first 32 characters, the length of a hex MD5 digest. A shorter value
			// throws, and the catch turns that into "no new version".
			apkMD5=apkMD5.substring(0, 32);
			// The URL arrives percent-encoded and must be decoded before URLUtil and URL can use
			// it.
			strURL = URLDecoder.decode(strURL);

			logger.debug("newVersionCode=" + newVersionCode
					+ "\nnewVersionName=" + newVersionName + "\napkMD5="
					+ apkMD5 + "\nstrURL=" + strURL + "\nmessage=" + message);

			// Only a strictly greater code counts: server 5 against installed 5 gives no update.
			if (newVersionCode > versionCode) {
				hasNewVersion = true;
			}

		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		return hasNewVersion;
	}

	/**
	 * 显示更新对话框
	 */
	private void showUpdateDialog() {
		// Looper.prepare lets the dialog be built on this worker thread. Looper.loop at the end
		// runs this thread's queue so the button callbacks can be delivered, and it does not
		// return until the looper quits.
		Looper.prepare();
		if (message == null) {
			message = "i拍有新版本啦:" + newVersionName + "\n快点更新尝尝鲜...";
		}

		AlertDialog.Builder updateDialog = new AlertDialog.Builder(ScreenService
				.getInstance().getMainActivity());
		updateDialog.setTitle("更新提示");

		updateDialog.setMessage(message);
		updateDialog.setPositiveButton("马上更新",
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (myTempFile == null) {
							NotifyUtil.Toasts.showSingleToast(ScreenService.getInstance()
									.getMainActivity(), "发生意外>_<");
						} else {
							openFile(UpdateThread.this.myTempFile);
						}
					}

				});
		updateDialog.setNegativeButton("下次再说", null);// 添加取消
		updateDialog.show();

		Looper.loop();
	}

	/**
	 * 更新开线程动态加载更新应用
	 * 
	 * @param url
	 */
	protected void downloadTheFile(final String url) {
		try {
			// currentFilePath remembers the last URL handed off. A repeat of that URL downloads
			// synchronously on the calling thread rather than starting another thread.
			if (url.equals(currentFilePath)) {
				doDownloadTheFile(url);
				// simply means the URL is the same as the last one.
				return;
			}

			currentFilePath = url;
			Runnable r = new Runnable() {
				public void run() {
					Looper.prepare();

					try {
						doDownloadTheFile(url);
					} catch (Exception e) {
						logger.error(e.getMessage());
					}
				}
			};

			new Thread(r).start();
		} catch (Exception e) {

		}

		return;
	}

	protected void doDownloadTheFile(String strPath) {

		// URLUtil.isNetworkUrl accepts only http and https URLs, so anything else is dropped here.
		if (!URLUtil.isNetworkUrl(strPath)) {
			logger.error("Wrong Source URL!");
			return;
		}

		URL myFileUrl = null;

		try {
			myFileUrl = new URL(strPath);
		} catch (MalformedURLException e) {
			logger.error(e.getMessage());
			return;
		}

		try {
			URLConnection conn = myFileUrl.openConnection();
			conn.connect();
			InputStream is = conn.getInputStream();
			if (is == null) {
				throw new RuntimeException("stream is null");
			}

			// Always writes the same path that checkUpdate inspects, so the next check can reuse a
			// verified file.
			myTempFile = new File(TempData.DiskTemp.PATH_UPDATE + "/"
					+ "Update.apk");
			currentTempFilePath = myTempFile.getAbsolutePath();

			FileOutputStream fos = new FileOutputStream(myTempFile);
			byte buf[] = new byte[128];
			do {
				int numread = is.read(buf);
				if (numread <= 0) {
					break;
				}
				fos.write(buf, 0, numread);

			} while (true);
			fos.close();

			// 文件下载完成后进行MD5校验
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[1024];
			int numRead;
			FileInputStream fis = new FileInputStream(myTempFile);

			// The digest is computed from the file as written to disk, which also catches a
			// truncated write.
			while ((numRead = fis.read(buffer)) > 0) {
				md5.update(buffer, 0, numRead);
			}

			fis.close();

			String myMD5 = StringUtil.toHexString(md5.digest()).toLowerCase();

			if (!myMD5.equals(apkMD5.toLowerCase())) {
				// 下载出错
				{

					is.close(); // 关闭下载链接，否则delTempFile()删不掉文件
					delTempFile();

					// With count at 0, 1 or 2 the download is retried, so there are at most four
					// attempts. At 3 it returns, leaving no file behind.
					if (count < 3) {
						count++;// 下载次数加1
					} else {
						return;
					}

					// The retry uses the strURL field parsed from the version file, not the
					// strPath argument.
					doDownloadTheFile(UpdateThread.this.strURL);
					return;
				}
			}

			is.close();// 关闭下载链接，否则delTempFile()删不掉文件

		} catch (Exception ex) {
			logger.error(ex.getMessage());
		}
	}

	/**
	 * 打开安装包
	 * 
	 * @param file
	 */
	private void openFile(File file) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		String type = StringUtil.getMIMEType(file);
		intent.setDataAndType(Uri.fromFile(file), type);
		ScreenService.getInstance().getMainActivity().startActivity(intent);
	}

	/**
	 * Requires currentTempFilePath, which is set only by doDownloadTheFile, so call this only
	 * after a download has started.
	 */
	public void delTempFile() {
		// ... Delete the Temp file ...
		logger.info("The TempFile(" + currentTempFilePath + ") was deleted.");

		File myFile = new File(currentTempFilePath);
		if (myFile.exists()) {
			myFile.delete();
		}
	}

	@Override
	public void run() {
		getCurrentVersion();
		checkUpdate();
	}
}
