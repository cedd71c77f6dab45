/*
 * Uploads a recorded video described by an LPVideo in a fixed order. First a push-info HTTP
 * request sends the file's MD5 and gets back either an error text or a server list plus a flag
 * saying whether the file is already stored. Then the shared FTP client connects to the first
 * listed server and sends the small thumbnail, the big thumbnail and, unless the server already
 * has it, the video. Last, a save-info request registers the video and returns its id and FLV
 * address. Each failure becomes a message in UploadFileResult; only JSONException and exceptions
 * from the called helpers escape.
 */
package com.altaria.lepai.net;

import com.altaria.lepai.data.TempData;
import com.altaria.lepai.logger.Logger;
import com.altaria.lepai.net.ftp.ContinueFTP;
import com.altaria.lepai.net.ftp.UploadStatus;
import com.altaria.lepai.object.LPVideo;
import com.altaria.lepai.utils.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadManager {
	private static UploadManager instance = null;
	private Logger logger = Logger.getLogger(UploadManager.class.getName());

	/**
	 * Lazily creates the one instance on first call, so every caller shares the same ContinueFTP
	 * connection.
	 */
	public static UploadManager getInstance() {
		if (instance == null) {
			instance = new UploadManager();
			return instance;
		} else {
			return instance;
		}
	}

	/**
	 * Keys read from the JSON replies of push-info and save-info.
	 */
	private final String RESPONSE_FILE_EXIST = "fileExist";
	private final String RESPONSE_FILE_MAX_SIZE = "fileMaxSize";
	private final String RESPONSE_SERVER_LIST = "serverList";
	private final String RESPONSE_BLACK_LIST = "blacklist";
	private final String RESPONSE_RESULT = "result";
	private final String RESPONSE_RETRY = "retry";
	private final String RESPONSE_ERROR = "error";
	private final String RESPONSE_VID = "vid";
	private final String RESPONSE_IMG = "img";
	private final String RESPONSE_FLV = "56url";

	/**
	 * Result code 0 counts as success. For fileExist, pushInfo reads 0 as the video not yet being
	 * on the server.
	 */
	private final int INT_TRUE = 0;
	private final int INT_FALSE = 1;

	private final String ENCODE_UTF = "UTF-8";

	private final int FTP_PORT = 21;
	private final String FTP_USER_NAME = "ftpuser";
	private final String FTP_PASSWORD = "FTP_PASSWORD_PLACEHOLDER";

	/**
	 * prepareUpload connects this client and uploadFile sends through it, so a connect must
	 * precede any upload. stopUploadFile acts on the same instance.
	 */
	private ContinueFTP continueFTP = new ContinueFTP();

	/**
	 * Holds one upload job: the local source path, the remote target path and whether ContinueFTP
	 * should report progress for it.
	 */
	public class UploadFile {
		private String localFilePath = "";
		private String remoteFilePath = "";
		private boolean updateProgress = false;

		public UploadFile(String localFilePath, String remoteFilePath,boolean updateProgress) {
			this.localFilePath = localFilePath;
			this.remoteFilePath = remoteFilePath;
			this.updateProgress = updateProgress;
		}

		public String getLocalFilePath() {
			return localFilePath;
		}

		public String getRemoteFilePath() {
			return remoteFilePath;
		}

		public boolean getUpdateProgress() {
			return updateProgress;
		}
	}

	/**
	 * Outcome of pushInfo. result holds the server's error text and is null on success. In that
	 * case serverList and fileExist are the fields that are filled.
	 */
	public class PushInfoResult {
		private String result;
		private String serverList;
		private boolean fileExist = false;

		public void setResult(String result) {
			this.result = result;
		}

		public void setServerList(String serverList) {
			this.serverList = serverList;
		}

		public void setFileExist(boolean fileExist) {
			this.fileExist = fileExist;
		}

		public String getServerList() {
			return serverList;
		}

		public String getResult() {
			return result;
		}

		public boolean getFileExist() {
			return fileExist;
		}
	}

	/**
	 * Outcome of saveInfo. On a failure reply vid stays -1 and flvUrl null, which startUploadFile
	 * catches through its vid <= 0 check.
	 */
	public class SaveInfoResult {
		private String result;
		private int vid;
		private String flvUrl;

		public void setResult(String result) {
			this.result = result;
		}

		public void setVid(int vid) {
			this.vid = vid;
		}

		public String getErrorResult() {
			return result;
		}

		public int getVid() {
			return vid;
		}

		public void setFlvUrl(String flvUrl) {
			this.flvUrl = flvUrl;
		}

		public String getFlvUrl() {
			return this.flvUrl;
		}
	}

	/**
	 * uploadResult turns true only after saveInfo returns a positive vid. Otherwise messageResult
	 * names the step that failed.
	 */
	public class UploadFileResult {
		private boolean uploadResult = false;
		private String messageResult = null;

		public void setUploadResult(boolean result) {
			this.uploadResult = result;
		}

		public void setUploadResultMessage(String result) {
			this.messageResult = result;
		}

		public String getUploadResultMessage() {
			return this.messageResult;
		}

		public boolean getUploadResult() {
			return uploadResult;
		}
	}

	/*
	 * 开始上传文件
	 * @param lpVideo 视频对象，存放上传的信息
	 * @param cookie 身份校验信息
	 * @return UploadFileResult
	 * @see com.altaria.lepai.net.UploadManager.UploadFileResult
	 * @throws Exception
	 * @see Exception
	 */
	public UploadFileResult startUploadFile(LPVideo lpVideo, String cookie)
			throws Exception {
		UploadFileResult uploadFileResult = new UploadFileResult();
		UploadManager.PushInfoResult pushInfoResult = new UploadManager.PushInfoResult();
		UploadManager.SaveInfoResult saveInfoResult = null;

		JSONObject mJsonObject = new JSONObject();

		String filepath = lpVideo.getLocalPathVideo();
		File file = new File(filepath);
		// The MD5 serves twice: push-info sends it so the server can tell whether it already holds
		// the file, and it begins the remote file name.
		String md5 = StringUtil.getMd5FromFile(file);
		String extName = StringUtil.getExtName(filepath);
		long videoFileSize = file.length();
		String server = null;

		lpVideo.setMd5(md5);

		logger.debug("startUploadFile,md5=" + md5 + ",filepath=" + filepath);

		// Free-text fields are URL-encoded one by one because sendJSON2Server sends the whole JSON
		// text unencoded as a form field value.
		mJsonObject.put("userUID",
				URLEncoder.encode(lpVideo.getUserId(), ENCODE_UTF));
		mJsonObject.put("videoName",
				URLEncoder.encode(lpVideo.getTitle(), ENCODE_UTF));
		mJsonObject.put("fileExtName", URLEncoder.encode(extName, ENCODE_UTF));
		mJsonObject.put("tooltype",
				URLEncoder.encode("normal_2", ENCODE_UTF));
		mJsonObject.put("format", "flvavc");
		mJsonObject.put("tooltype2", "android");
		mJsonObject.put("version", TempData.StringTemp.VERSION_CODE);
		mJsonObject.put("tooltype", "lepai");
		mJsonObject.put("fileMD5", lpVideo.getMd5());

		mJsonObject.put("machineInfo", TempData.StringTemp.BUILD_INFO
				+ TempData.StringTemp.STATISTICS + "L");

		logger.info("pushinfoJsonData=" + mJsonObject.toString());

		pushInfoResult = this.pushInfo(mJsonObject, cookie);
		// A null reply means the request or its parsing failed. A non-null result is the server's
		// own error text, which is passed straight through.
		if (pushInfoResult == null) {
			uploadFileResult.setUploadResultMessage("验证信息失败");
		} else if (pushInfoResult.getResult() != null) {
			uploadFileResult.setUploadResultMessage(pushInfoResult.getResult());
		} else {
			ArrayList<Integer> serverArrayList = StringUtil
					.parseServerList2int(pushInfoResult.getServerList());

			// Only the first server number is used. The same number later picks the FTP host and
			// the save-info host, so both requests reach the same server.
			int serverInt = serverArrayList.get(0);
			server = String.valueOf(serverInt);

			boolean isConnect = prepareUpload(server);

			if (!isConnect) {
				uploadFileResult.setUploadResultMessage("连接FTP失败！");
			} else {
				lpVideo.setServer(server);

				// For MD5 abc, user 42 and extension mp4, the video goes up as abc_android_42.mp4.
				// Its thumbnails become abc_android_42.mp4.jpg and abc_android_42.mp4.b.jpg.
				String filename = md5 + "_android_";
				filename += lpVideo.getUserId();
				filename += "." + extName;
				lpVideo.setRemoteFilename(filename);

				String bigPicture = filename + ".b.jpg";
				String smallPicture = filename + ".jpg";

				String fullfilename = "/" + filename;
				String fullpictureName = "/" + bigPicture;
				String fullsmallName = "/" + smallPicture;

				// Local thumbnails are looked up in PATH_THUMBNAIL under the video's own file name
				// with its extension, plus .jpg or .b.jpg.
				String path = TempData.DiskTemp.PATH_THUMBNAIL + "/"
						+ lpVideo.getLocalPathVideo().substring(
								lpVideo.getLocalPathVideo().lastIndexOf("/"));

				logger.debug("remoteFilename=" + filename
						+ "\nremoteBigImagename=" + bigPicture
						+ "\nremoteSmallImagename=" + smallPicture);

				UploadStatus result = null;
				File bigFile = new File(path + ".b.jpg");

				File smallFile = new File(path + ".jpg");
				// Thumbnails go first and without progress updates, so the progress display
				// reflects only the video transfer.
				result = uploadFile(smallFile.getAbsolutePath(), fullsmallName,false);
				logger.debug("upload small thumbnail result=" + result);
				// A new upload, a resumed one and a file already present on the server all count
				// as success. A null status means ContinueFTP threw an IOException.
				if (result != null
						&& (result == UploadStatus.Upload_New_File_Success
								|| result == UploadStatus.Upload_From_Break_Success || result == UploadStatus.File_Exits)) {
					result = uploadFile(bigFile.getAbsolutePath(),
							fullpictureName,false);

					logger.debug("upload big thumbnail result=" + result);
					if (result != null
							&& (result == UploadStatus.Upload_New_File_Success
									|| result == UploadStatus.Upload_From_Break_Success || result == UploadStatus.File_Exits)) {
						logger.debug("pushInfoResult.fileExist="
								+ pushInfoResult.fileExist);

						// When push-info reported the file as already stored, the video transfer
						// is skipped and the flow goes straight to saving its info.
						if (!pushInfoResult.fileExist) {
							result = uploadFile(lpVideo.getLocalPathVideo(),
									fullfilename, true);

							logger.debug("upload video result=" + result);
							if (result == null
									|| (result != UploadStatus.Upload_New_File_Success
											&& result != UploadStatus.Upload_From_Break_Success && result != UploadStatus.File_Exits)) {
								uploadFileResult.setUploadResultMessage("上传视频失败");
								// Returns early so the video's info is never saved when its file
								// did not arrive.
								return uploadFileResult;
							}
						}

						logger.debug("filename=" + filename + ",username="
								+ lpVideo.getUserId());

						// The save-info request is built from scratch, so fields sent to push-info
						// but not to save-info are not sent again.
						mJsonObject = new JSONObject();

						// 视频是否公开：public（1公开，0不公开,默认为1）
						int publicInt = 1;
						// Only n or N makes the video private. Any other value, including an empty
						// string, leaves it public.
						if (lpVideo.getPublic().equalsIgnoreCase("n")) {
							publicInt = 0;
						}

						mJsonObject.put("userName",
								URLEncoder.encode(lpVideo.getUserId(), ENCODE_UTF));
						mJsonObject.put("filename",
								URLEncoder.encode(filename, ENCODE_UTF));
						mJsonObject.put("title",
								URLEncoder.encode(lpVideo.getTitle(), ENCODE_UTF));
						mJsonObject.put("fileExtName", extName);
						mJsonObject.put("fileMD5", md5);
						mJsonObject.put("tooltype", "android");
						mJsonObject.put("version", TempData.StringTemp.VERSION_CODE);
						// srcFileSize and size both carry the byte length measured before upload.
						// converFileSize is sent as 0 together with action server_convert.
						mJsonObject.put("srcFileSize", videoFileSize);
						mJsonObject.put("flvName", filename);
						mJsonObject.put("public", publicInt);
						mJsonObject.put("action", "server_convert");
						mJsonObject.put("format", "flvavc");
						mJsonObject.put("converFileSize", 0);
						mJsonObject.put("author", "y");
						mJsonObject.put("tag1",
								URLEncoder.encode(lpVideo.getTag1(), ENCODE_UTF));
						mJsonObject.put("tag2",
								URLEncoder.encode(lpVideo.getTag2(), ENCODE_UTF));
						mJsonObject.put("tag3",
								URLEncoder.encode(lpVideo.getTag3(), ENCODE_UTF));
						mJsonObject.put("size", videoFileSize);
						mJsonObject
								.put("machineInfo",
										TempData.StringTemp.BUILD_INFO
												+ TempData.StringTemp.STATISTICS + "L");
						mJsonObject.put("city",
								URLEncoder.encode(lpVideo.getCity(), ENCODE_UTF));
						mJsonObject.put("location",
								URLEncoder.encode(lpVideo.getLocation(), ENCODE_UTF));
						mJsonObject.put("content",
								URLEncoder.encode("", ENCODE_UTF));
						mJsonObject.put("latitude", TempData.LocationTemp.getMyLatitude());
						mJsonObject.put("longitude", TempData.LocationTemp.getMyLongitude());

						logger.debug("saveInfoJson=" + mJsonObject.toString());
						saveInfoResult = saveInfo(mJsonObject, cookie, server);
						if (saveInfoResult == null) {
							uploadFileResult.setUploadResultMessage("保存视频信息失败！");
						} else {
							int vid = saveInfoResult.getVid();
							logger.debug("vid=" + vid + ",errorMessage="
									+ saveInfoResult.getErrorResult() + ",flv="
									+ saveInfoResult.getFlvUrl());
							// A reply can parse without error yet carry a failure code, which
							// leaves vid at -1. This check catches that case.
							if (vid <= 0) {
								uploadFileResult.setUploadResultMessage("视频信息保存失败");
							} else {
								// The LPVideo is updated only on full success, and uploadResult is
								// set only here.
								lpVideo.setVideoId(vid);
								lpVideo.setRemoteFlvVideo(saveInfoResult.getFlvUrl());
								uploadFileResult.setUploadResult(true);
							}
						}

					} else {
						uploadFileResult.setUploadResultMessage("上传大缩略图失败");
					}
				} else {
					uploadFileResult.setUploadResultMessage("上传小缩略图失败");
				}
			}
		}

		return uploadFileResult;
	}

	/*
	 * stop upload 
	 * 马上停止上传
	 */
	public boolean stopUploadFile() {
		// Not synchronized, so it can run on another thread while uploadFile holds the monitor
		// during a transfer. It returns true only if stopUpload completed without throwing.
		if (continueFTP != null) {
			try {

				this.continueFTP.stopUpload();
				return true;
			} catch (NullPointerException e) {
			} catch (IOException e) {
			}
		}
		return false;
	}

	/**
	 * Returns null when no JSON reply was obtained. getInt and getString throw JSONException if an
	 * expected key is missing, and that exception propagates to startUploadFile.
	 */
	private synchronized UploadManager.PushInfoResult pushInfo(
			JSONObject jsonObject, String cookie) throws JSONException {
		UploadManager.PushInfoResult pushInfoResult = null;

		JSONObject resultJsonObject = this.sendJSON2Server(jsonObject,
				this.buildPushInfoUrl(), cookie);

		if (resultJsonObject != null) {
			pushInfoResult = new UploadManager.PushInfoResult();
			int result = -1;
			int intFileExist = -1;
			boolean fileExist = false;
			String serverList = null;
			String resultStr = null;

			result = resultJsonObject.getInt(RESPONSE_RESULT);
			logger.debug("pushInfo,resultInt=" + result);

			// The server list is read for both fileExist values. Only on a non-zero result is the
			// error string read instead.
			if (result == INT_TRUE) {
				intFileExist = resultJsonObject.getInt(RESPONSE_FILE_EXIST);
				if (intFileExist == INT_TRUE) {
					serverList = resultJsonObject.getString(RESPONSE_SERVER_LIST);
					fileExist = false;
				} else {
					serverList = resultJsonObject.getString(RESPONSE_SERVER_LIST);
					fileExist = true;
				}
			} else {
				resultStr = resultJsonObject.getString(RESPONSE_ERROR);
			}

			logger.debug("pushInfo,intFileExist=" + intFileExist
					+ ",fileExist=" + fileExist + ",serverList=" + serverList
					+ ",resultStr=" + resultStr);

			pushInfoResult.setServerList(serverList);
			pushInfoResult.setResult(resultStr);
			pushInfoResult.setFileExist(fileExist);
		}

		return pushInfoResult;
	}

	/**
	 * Lets a numeric server id reuse the string path that builds the host name.
	 */
	private synchronized boolean prepareUpload(int server) throws IOException {
		return this.prepareUpload(String.valueOf(server));
	}

	private synchronized boolean prepareUpload(String server) throws IOException {
		
		// Recreates the client if it is null, so a later connect always has an instance.
		if(continueFTP == null){
			continueFTP = new ContinueFTP();
		}
		// Returns whatever ContinueFTP.connect reports. startUploadFile treats false as a failed
		// connection.
		return this.continueFTP.connect(
				buildRemoteServer(server),
				FTP_PORT, FTP_USER_NAME, FTP_PASSWORD);
	}

	/**
	 * Swallows IOException and returns null, which every caller checks for.
	 */
	private synchronized UploadStatus uploadFile(String localFilePath,
			String remoteFilePath,boolean updateProgress) {
		UploadStatus uploadResult = null;
		try {

			uploadResult = this.continueFTP.upload(localFilePath,
					remoteFilePath,updateProgress);
		} catch (IOException e) {
		}
		return uploadResult;
	}

	/**
	 * Posts to the save-info URL of the chosen server. vid and flvUrl are read only when result is
	 * 0; otherwise the error string is stored.
	 */
	private synchronized SaveInfoResult saveInfo(JSONObject jsonObject,
			String cookie, String server) throws JSONException {
		SaveInfoResult saveInfoResult = null;
		String url = buildSaveInfoUrl(server);
		logger.debug("saveInfo,url=" + url);

		JSONObject resultJsonObject = this.sendJSON2Server(jsonObject, url,
				cookie);
		if (resultJsonObject != null) {
			saveInfoResult = new SaveInfoResult();
			String resultStr = null;
			String flvUrl = null;
			int result = 0;
			int vid = -1;

			result = resultJsonObject.getInt(RESPONSE_RESULT);
			logger.debug("saveInfo,resultInt=" + result);

			if (result == INT_TRUE) {
				vid = resultJsonObject.getInt(RESPONSE_VID);

				flvUrl = resultJsonObject.getString(RESPONSE_FLV);

			} else {
				resultStr = resultJsonObject.getString(RESPONSE_ERROR);
			}

			saveInfoResult.setResult(resultStr);
			saveInfoResult.setVid(vid);
			saveInfoResult.setFlvUrl(flvUrl);
		}

		return saveInfoResult;
	}

	/**
	 * Posts the JSON as a form body and parses the whole reply as one JSON object. Any malformed
	 * URL, I/O error or unparsable reply yields null instead of an exception.
	 */
	private JSONObject sendJSON2Server(JSONObject jsonObject, String strUrl,
			String cookie) {
		JSONObject resultJsonObject = null;

		try {
			URL url = new URL(strUrl);
			HttpURLConnection urlc = (HttpURLConnection) url.openConnection();

			urlc.setConnectTimeout(5000);
			urlc.setRequestMethod("POST");
			urlc.setRequestProperty("Cookie", cookie);
			urlc.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			urlc.setRequestProperty("User-Agent",
					"Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US) AppleWebKit/533.4 (KHTML, like Gecko) Chrome/5.0.375.126 Safari/533.4 ChromePlus/1.4.1.0");

			urlc.setDoInput(true);
			urlc.setDoOutput(true);
			urlc.setUseCaches(false);

			OutputStream out = urlc.getOutputStream();
			logger.debug("jsonObject=" + jsonObject.toString());
			// The body is a single field, jsondata, holding the JSON text. Its bytes use the
			// platform default charset.
			byte[] body = ("jsondata=" + jsonObject.toString()).getBytes();
			out.write(body, 0, body.length);
			out.flush();
			out.close();

			int length = 0;
			byte[] responseBuffer = new byte[1024];
			String strResult = "";

			InputStream istrResult = urlc.getInputStream();
			// Reads until read returns -1, so the whole reply is collected before parsing. Each
			// chunk of up to 1024 bytes is decoded on its own and appended.
			while (true) {
				if ((length = istrResult.read(responseBuffer)) == -1) {
					break;
				}

				strResult += new String(responseBuffer, 0, length);
			}

			logger.debug(strResult);

			istrResult.close();

			resultJsonObject = new JSONObject(strResult);

		} catch (MalformedURLException e) {

		} catch (IOException e) {

		} catch (JSONException e) {

		}

		return resultJsonObject;
	}

	/**
	 * Push-info has one fixed endpoint, unlike save-info and FTP, whose hosts depend on the server
	 * number.
	 */
	public String buildPushInfoUrl() {
		return "http://upload.videosite.example/client/push_info_2.php";
	}

	/**
	 * The server number is inserted into the host name, so each number from the push-info list
	 * selects its own save-info host.
	 */
	public String buildSaveInfoUrl(String server) {
		return "http://v" + server + ".videosite.example/2011/lepai.php";
	}

	/**
	 * Gives the FTP host for a server number. It matches the host used by buildSaveInfoUrl for the
	 * same number.
	 */
	public String buildRemoteServer(String server) {
		return "vftp" + server + ".videosite.example";
	}

}
