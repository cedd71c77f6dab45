/*
 * Record for one video or photo entry. The constructor used decides which fields are meaningful.
 * The list constructor fills remote URLs, videoId and uploadTime, leaving localPathVideo null,
 * status -1 and recordTime -1. The recording constructor fills the local path, upload size,
 * status, server, record time and remote file name, leaving videoId -1, the remote video URLs null
 * and uploadTime -1. duration, md5 and serverVal are set by neither constructor and change only
 * through their setters.
 */
package com.altaria.lepai.object;

/**
 * 视频数据类
 * 
 * 数据入库时，参考类
 */
public class LPVideo {

	private String title; // 标题
	private String city; // 城市（可以是地级市或者区）
	private String userId; // 用户名ID
	private int commentCount; // 留言个数
	private long size; // 视频大小
	/**
	 * -1 means no upload size has been recorded; the list constructor leaves it so.
	 */
	private long uploadSize = -1; // 上传大小
	private String remotePathVideo = null; // 全景图或者高清图 URL
	private String remoteThumbnailVideo = null; // 缩略图 URL
	private String remoteFlvVideo = null; // 视频播放文件在云端的路径
	/**
	 * -1 means the entry has no server id yet, which is always the case after the recording
	 * constructor.
	 */
	private int videoId = -1; // 视频ID
	private String localPathVideo = null; // 视频本地路径(字段值为NULL做新数据标识)
	/**
	 * Holds one of the LPVideoStatus constants; a new instance reads as STATUS_UPLOAD_DEFAULT
	 * until a constructor or setStatus changes it.
	 */
	private int status = LPVideoStatus.STATUS_UPLOAD_DEFAULT; // 视频状态（已上传、上传失败、正在上传）即上传记录
	private String server; // 保存地址
	private double latitude; // 纬度
	private double longitude; // 经度
	private String content; // 拍照简介
	private long recordTime = -1; // 拍照时间
	private String location; // 拍照定位
	/**
	 * Stays 0 until setDuration is called.
	 */
	private long duration = 0; // 视频时长
	private String tag1; // 标签1
	private String tag2; // 标签2
	private String tag3; // 标签3
	/**
	 * Neither constructor touches this; only setServerVal changes it.
	 */
	private int serverVal = 138;// 图片质量
	/**
	 * Stays empty until setMd5 stores the local file's digest.
	 */
	private String md5 = ""; // 本地视频文件的MD5码

	private int intPublic = 1;// 是否公开
	/**
	 * Both constructors overwrite this "y" default with their isPublic argument, and getPublic
	 * returns this string.
	 */
	private String isPublic = "y"; // 是否公开
	/**
	 * Set only by the list constructor; otherwise it stays -1.
	 */
	private long uploadTime = -1;

	private String remoteFilename = null; // 云端保存路径

	/**
	 * The integer values of the status field; STATUS_UPLOAD_DEFAULT equals the field's
	 * initializer.
	 */
	public static class LPVideoStatus {
		public static final int STATUS_UPLOAD_SUCCESS = 0;// 已上传(已发布)
		public static final int STATUS_UPLOAD_FAILED = 1;// 上传失败
		public static final int STATUS_UPLOAD_ING = 2;// 正在上传
		public static final int STATUS_UPLOAD_WAIT = 3;// 上传等待
		public static final int STATUS_UPLOAD_STOP = 4;// 上传中断
		public static final int STATUS_UPLOAD_DEFAULT = -1;// 新采集视频未配置上传状态

	}


	/**
	 * 全景视频列表数据封装
	 * 
	 * @param title
	 * @param city
	 * @param tag1
	 * @param tag2
	 * @param tag3
	 * @param commentCount
	 * @param size
	 * @param userId
	 * @param videoId
	 * @param remotePathVideo
	 * @param thumbnail
	 * @param latitude
	 * @param longitude
	 * @param content
	 * @param uploadTime
	 * @param location
	 * @param isPublic
	 * @param remoteFlvVideo
	 */
	public LPVideo(String title, String city, String tag1, String tag2,
			String tag3, int commentCount, long size, String userId,
			int videoId, String remotePathVideo, String thumbnail,
			double latitude, double longitude, String content, long uploadTime,
			String location, String isPublic, String remoteFlvVideo) {
		// The thumbnail argument is stored as remoteThumbnailVideo. Fields not passed here keep
		// their initializers.
		this.title = title;
		this.city = city;
		this.commentCount = commentCount;
		this.size = size;
		this.userId = userId;
		this.remotePathVideo = remotePathVideo;
		this.remoteThumbnailVideo = thumbnail;
		this.videoId = videoId;

		this.latitude = latitude;
		this.longitude = longitude;
		this.tag1 = tag1;
		this.tag2 = tag2;
		this.tag3 = tag3;
		this.content = content;
		this.uploadTime = uploadTime;

		this.location = location;
		this.isPublic = isPublic;
		this.remoteFlvVideo = remoteFlvVideo;
	}

	/**
	 * 录制视频数据封装
	 * 
	 * @param title
	 *            视频标题
	 * @param city
	 *            所在城市
	 * @param tag1
	 * @param tag2
	 * @param tag3
	 * @param commentCount
	 * @param size
	 *            视频大小
	 * @param userId
	 * @param localPathVideo
	 *            视频本地路径
	 * @param status
	 *            视频状态
	 * @param latitude
	 * @param longitude
	 * @param content
	 *            视频描述
	 * @param recordTime
	 *            录制时间
	 * @param location
	 *            录制位置
	 * @param isPublic
	 *            是否公开
	 */
	public LPVideo(String title, String city, String tag1, String tag2,
			String tag3, int commentCount, long size, String userId,
			String localPathVideo,
			long uploadSize, int status, String server, double latitude,
			double longitude, String content, long recordTime, String location,
			String isPublic, String remoteFilename) {
		// Takes no videoId or remote video URLs, so those stay -1 and null; remoteFilename is the
		// only remote path set here.
		this.title = title;
		this.city = city;
		this.commentCount = commentCount;
		this.size = size;
		this.userId = userId;
		this.localPathVideo = localPathVideo;
		this.uploadSize = uploadSize;
		this.status = status;
		this.server = server;

		this.latitude = latitude;
		this.longitude = longitude;
		this.tag1 = tag1;
		this.tag2 = tag2;
		this.tag3 = tag3;
		this.content = content;
		this.recordTime = recordTime;

		this.location = location;
		this.isPublic = isPublic;
		this.remoteFilename = remoteFilename;
	}

	public String getTitle() {
		return title;
	}

	public String getCity() {
		return city;
	}

	public String getUserId() {
		return userId;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public long getSize() {
		return size;
	}
	

	public long getUploadSize() {
		return uploadSize;
	}

	public String getRemotePathVideo() {
		return remotePathVideo;
	}

	public void setRemoteThumbnailVideo(String thumbnail) {
		this.remoteThumbnailVideo = thumbnail;
	}

	public String getRemoteThumbnailVideo() {
		return remoteThumbnailVideo;
	}

	public void setVideoId(int videoId) {
		this.videoId = videoId;
	}

	public int getVideoId() {
		return videoId;
	}

	public String getLocalPathVideo() {
		return localPathVideo;
	}

	public int getStatus() {
		return status;
	}

	public String getServer() {
		return server;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getTag1() {
		return tag1;
	}

	public String getTag2() {
		return tag2;
	}

	public String getTag3() {
		return tag3;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getLocation() {
		return location;
	}

	public long getUploadTime() {
		return uploadTime;
	}

	public int getServerVal() {
		return serverVal;
	}

	public void setServerVal(int serverVal) {
		this.serverVal = serverVal;
	}

	public void setUploadSize(long uploadSize) {
		this.uploadSize = uploadSize;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getMd5() {
		return md5;
	}

	/**
	 * Writes the same field that getLocalPathVideo reads, despite the different name order.
	 */
	public void setLocalVideoPath(String localVideoPath) {
		this.localPathVideo = localVideoPath;
	}

	public String getPublic() {
		return isPublic;
	}

	public String getContent() {
		return content;
	}



	
	public void setServer(String server) {
		this.server=server;
	}
	
	
	/**
	 * 云端保存路径
	 * @param remoteFilename
	 */
	public void setRemoteFilename(String remoteFilename) {
		this.remoteFilename=remoteFilename;
	}
	
	public String getRemoteFilename() {
		return remoteFilename;
	}
	
	/**
	 * 播放地址
	 * @param remoteFlvVideo
	 */
	public void setRemoteFlvVideo(String remoteFlvVideo) {
		this.remoteFlvVideo = remoteFlvVideo;
	}
	
	public String getRemoteFlvVideo() {
		return remoteFlvVideo;
	}
	
	public long getDuration() {
		return duration;
	}
	
	public void setDuration(long duration) {
		this.duration = duration;
	}
}
