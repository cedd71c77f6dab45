/*
 * Uploads a local file over FTP and resumes from where a partial remote copy ends. connect() must
 * succeed before upload(). stopUpload() may be called from another thread; it makes the running
 * upload loop end after its current chunk.
 */
package com.altaria.lepai.net.ftp;

import android.os.Bundle;
import android.os.Message;

import com.altaria.lepai.logger.Logger;
import com.altaria.lepai.utils.HandlerUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * 支持断点续传的FTP上传
 */
public class ContinueFTP {

	private Logger logger = Logger.getLogger(ContinueFTP.class.getName());

	private FTPClient ftpClient = new FTPClient();

	// 停止上传标识
	private volatile boolean stop = false;

	/**
	 * 连接并登录FTP服务器（已有连接先断开）
	 */
	public boolean connect(String hostname, int port, String username,
			String password) throws IOException {
		if (ftpClient.isConnected()) {
			ftpClient.disconnect();
		}
		// Cleared on each connect so that a stop from an earlier session does not cancel the next
		// upload.
		stop = false;
		ftpClient.connect(hostname, port);
		if (FTPReply.isPositiveCompletion(ftpClient.getReplyCode())
				&& ftpClient.login(username, password)) {
			ftpClient.enterLocalPassiveMode();
			ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
			return true;
		}
		ftpClient.disconnect();
		return false;
	}

	/**
	 * 上传文件，远程有部分文件时从其大小处续传
	 * 
	 * @param updateProgress 是否向上传handler发送进度(105)
	 */
	public UploadStatus upload(String local, String remote,
			boolean updateProgress) throws IOException {
		File localFile = new File(local);
		long fileSize = localFile.length();
		long remoteSize = 0;
		// A null size, meaning no remote file or no answer to SIZE, leaves remoteSize at 0 and
		// starts a fresh upload.
		String size = ftpClient.getSize(remote);
		if (size != null) {
			remoteSize = Long.parseLong(size.trim());
			if (remoteSize == fileSize) {
				return UploadStatus.File_Exits;
			} else if (remoteSize > fileSize) {
				return UploadStatus.Remote_Bigger_Local;
			}
		}
		logger.debug("upload " + local + ",remoteSize=" + remoteSize);

		RandomAccessFile raf = new RandomAccessFile(localFile, "r");
		// The server restart offset and the local read position must match. With a 10,000,000-byte
		// file and 4,000,000 bytes already on the server, both start at 4,000,000 and the
		// remaining 6,000,000 bytes are sent.
		ftpClient.setRestartOffset(remoteSize);
		raf.seek(remoteSize);
		OutputStream out = ftpClient.storeFileStream(remote);
		boolean result = false;
		if (out != null) {
			byte[] bytes = new byte[8192];
			long uploadSize = remoteSize;
			long process = -1;
			int c;
			while (!stop && (c = raf.read(bytes)) != -1) {
				out.write(bytes, 0, c);
				uploadSize += c;
				// A progress message (what 105) goes out only when the whole percent changes, so
				// there are at most about 101 per upload; 4,000,000 of 10,000,000 gives 40. An
				// empty local file never reaches this division, because its first read returns -1.
				if (updateProgress && uploadSize * 100 / fileSize != process) {
					process = uploadSize * 100 / fileSize;
					Bundle data = new Bundle();
					data.putLong("uploadSize", uploadSize);
					data.putLong("fileSize", fileSize);
					Message msg = new Message();
					msg.what = 105;
					msg.setData(data);
					HandlerUtil.sendMessage(msg, HandlerUtil.getUploadHandler());
				}
			}
			out.flush();
			out.close();
			// completePendingCommand reads the server's final reply after the stream is closed. A
			// stopped upload counts as failed even if the server accepted the bytes.
			result = ftpClient.completePendingCommand() && !stop;
		}
		raf.close();

		if (remoteSize > 0) {
			return result ? UploadStatus.Upload_From_Break_Success
					: UploadStatus.Upload_From_Break_Failed;
		}
		return result ? UploadStatus.Upload_New_File_Success
				: UploadStatus.Upload_New_File_Failed;
	}

	/**
	 * 停止正在进行的上传
	 */
	public void stopUpload() throws IOException {
		stop = true;
	}
}
