/*
 * Outcomes returned by ContinueFTP.upload, split by whether a partial remote file was resumed.
 */
package com.altaria.lepai.net.ftp;

/**
 * FTP上传结果
 */
public enum UploadStatus {
	File_Exits, // 远程文件已完整存在
	Remote_Bigger_Local, // 远程文件大于本地文件
	Upload_From_Break_Success, // 断点续传成功
	Upload_From_Break_Failed, // 断点续传失败
	Upload_New_File_Success, // 上传新文件成功
	Upload_New_File_Failed // 上传新文件失败
}
