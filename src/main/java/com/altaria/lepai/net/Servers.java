/*
 * Holds the endpoints, key strings and fixed parameter values that the client uses, grouped into
 * one nested class per server feature. The managers build requests by joining PARAM_ names with
 * VALUE_ constants or user data, as RegisterManager, ParseLocationManager, LogoutManager and STAT
 * do. Each key here must therefore match exactly what the server expects. Nothing here holds state
 * or runs code.
 */
package com.altaria.lepai.net;

public class Servers {
	/**
	 * http请求方法
	 */
	public static final String METHOD_GET = "get";
	/**
	 * Both names are lower case, while HttpURLConnection.setRequestMethod accepts only upper-case
	 * names, such as the "POST" literal that LogoutManager passes itself.
	 */
	public static final String METHOD_POST = "post";
	/**
	 * The same charset name that RegisterManager passes as a literal to URLEncoder.encode.
	 */
	public static final String ENCODE_UTF_8 = "UTF-8";

	/**
	 * 登录
	 */
	public static class LoginServer {
		/**
		 * URL_OK and URL_ERROR pair with PARAM_OK (ourl) and PARAM_ERROR (errurl). The three WHAT_
		 * codes, 10 to 12, are what values for login messages.
		 */
		public static final String URL = "http://space.videosite.example/php/urs.php";
		public static final String URL_OK = "http://www.videosite.example/loginok";
		public static final String URL_ERROR = "http://www.videosite.example/loginerror";
		public static final String PARAM_USERNAME = "username";
		public static final String PARAM_PASSWORD = "password";
		public static final String PARAM_OK = "ourl";
		public static final String PARAM_ERROR = "errurl";
		public static final int WHAT_LOGIN_SUCCESS = 10;
		public static final int WHAT_LOGIN_FAILED = 11;
		public static final int WHAT_LOGIN_OUT_OF_TIME = 12;
	}

	/**
	 * 注销
	 */
	public static class LogoutServer {
		/**
		 * Target of LogoutManager's empty-bodied POST, which carries the session in the Cookie
		 * header rather than in any parameter.
		 */
		public static final String URL = "http://space.videosite.example/php/logout.php";
	}

	/**
	 * 注册
	 */
	public static class RegisterServer {
		/**
		 * One URL serves both RegisterManager requests, told apart by do: VALUE_DO for
		 * registration and VALUE_DO_CHECK for the name check. The check names the user with
		 * PARAM_CHECK_USERNAME ("user"), not PARAM_USERNAME, giving for example
		 * action=register&do=checkUser&user=abc.
		 */
		public static final String URL = "http://reg.videosite.example/newreg/register/index.php";
		public static final String PARAM_ACTION = "action";
		public static final String PARAM_DO = "do";
		public static final String PARAM_USERNAME = "username";
		public static final String PARAM_PASSWORD = "password";
		public static final String PARAM_EMAIL = "email";
		public static final String PARAM_REGSTYLE = "regstyle";
		public static final String PARAM_CHECK_USERNAME = "user";
		public static final String VALUE_ACTION = "register";
		public static final String VALUE_DO = "regForP2v";
		public static final String VALUE_REGSTYLE = "phone";
		public static final String VALUE_DO_CHECK = "checkUser";
	}

	public static class TagsServer {
		public static final String URL = "http://3g.videosite.example/lepai/api/lepai_tags.php";
	}

	public static class UploadServer {
	}

	/**
	 * Both the new tag list and the old one are sent, under tags and tags_old. PARAM_TITLE uses
	 * the key subject, the same string as SearchServer.NODE_TITLE.
	 */
	public static class EditServer {
		public static final String URL = "http://3g.videosite.example/lepai/api/lepai_edit_video.php";
		public static final String PARAM_VID = "vid";
		public static final String PARAM_TITLE = "subject";
		public static final String PARAM_CONTENT = "content";
		public static final String PARAM_TAG_NEW = "tags";
		public static final String PARAM_TAG_OLD = "tags_old";
		public static final String PARAM_PUBLIC = "public";
	}

	/**
	 * ParseLocationManager sends these as output=json&hl=zh_cn&q=<lat>,<lng> in a GET, so q
	 * carries both coordinates in one comma-joined value.
	 */
	public static class LocationServer {
		public static final String URL = "http://maps.google.cn/maps/geo";
		public static final String PARAM_OUTPUT = "output";
		public static final String PARAM_HL = "hl";
		public static final String PARAM_Q = "q";
		public static final String VALUE_OUTPUT = "json";
		public static final String VALUE_HL = "zh_cn";
	}

	public static class WeiboServer {
		/**
		 * 增加，删除，绑定微博地址
		 */
		public static final String URL = "http://app.videosite.example/cooperate/index.php";
		/**
		 * The add group and the get group use the same key strings (action, do, uid, fr, wbid) and
		 * the same action value Weibo. fr picks sina or qq, and do picks add, fetch or unbind
		 * (VALUE_GET_DO_UNBIND).
		 */
		public static final String PARAM_ADD_ACTION = "action";
		public static final String PARAM_ADD_DO = "do";
		public static final String PARAM_ADD_USER_ID = "uid";
		public static final String PARAM_ADD_TOKEN = "token";
		public static final String PARAM_ADD_SECRET = "secret";
		public static final String PARAM_ADD_FROM = "fr";
		public static final String PARAM_ADD_WEIBO_ID = "wbid";
		public static final String VALUE_ADD_ACTION = "Weibo";
		public static final String VALUE_ADD_DO = "AddWeiBoInfo";
		public static final String VALUE_ADD_FROM_SINA = "sina";
		public static final String VALUE_ADD_FROM_QQ = "qq";

		public static final String PARAM_GET_ACTION = "action";
		public static final String PARAM_GET_DO = "do";
		public static final String PARAM_GET_USER_ID = "uid";
		public static final String PARAM_GET_FROM = "fr";
		public static final String PARAM_GET_WEIBO_ID = "wbid";
		public static final String VALUE_GET_ACTION = "Weibo";
		public static final String VALUE_GET_DO = "GetWeiBoInfo";
		public static final String VALUE_GET_DO_UNBIND = "QuitWeiBo";
		public static final String VALUE_GET_FROM_SINA = "sina";
		public static final String VALUE_GET_FROM_QQ = "qq";

		/**
		 * Several of these strings equal PARAM_ strings (uid, wbid), so renaming one key means
		 * updating every constant that holds it.
		 */
		public static final String _NODE_USER_ID = "uid";
		public static final String NODE_STATUS = "status";
		public static final String NODE_MESSAGE = "msg";
		public static final String NODE_GET_WEIBO_ID = "wbid";
		public static final String NODE_GET_ACCESS_TOKEN = "access_token";
		public static final String NODE_GET_ACCESS_TOKEN_SECRET = "access_token_secret";
	}

	public static class SearchServer {
		public static final String URL = "http://3g.videosite.example/lepai/api/lepai_search_video.php";
		public static final String URL_SEARCH_AROUND = "http://3g.videosite.example/lepai/api/lepai_gps_video.php";
		public static final String PARAM_USERID = "userid";
		public static final String PARAM_ROWS = "rows";// 每页多少行
		public static final String PARAM_PAGE = "page";
		/**
		 * Latitude bounds go under max_x and min_x, and longitude bounds under max_y and min_y, so
		 * x is latitude and y is longitude; swapping them would query a different area.
		 */
		public static final String PARAM_MAX_LATITUDE = "max_x";
		public static final String PARAM_MIN_LATITUDE = "min_x";
		public static final String PARAM_MAX_LONGITUDE = "max_y";
		public static final String PARAM_MIN_LONGITUDE = "min_y";
		public static final String PARAM_RAND = "rand";// 是否随即获取
		public static final String PARAM_KEYWORD = "tags";// 搜索关键词
		public static final String NODE_USERID = "user_id";
		public static final String NODE_VID = "vid";
		public static final String NODE_COVER_PATH = "cover_path";
		public static final String NODE_COVER_HOST = "cover_host";
		public static final String NODE_COVER_URL = "cover_url";
		public static final String NODE_FLV_URL = "flv_url";
		public static final String NODE_VIDEO_STATUS = "video_status";
		public static final String NODE_VIDEO_TAGS = "video_tags";
		public static final String NODE_VIDEO_TAGS_ALL = "video_tags_all";
		public static final String NODE_VIDEO_FILE = "video_file";
		public static final String NODE_VIDEO_FILE_DURATION = "video_file_duration";
		/**
		 * Each underscore-prefixed constant holds a shorter key than the similarly named NODE_
		 * constant above it, for example duration beside video_file_duration.
		 */
		public static final String _NODE_VIDEO_FILE_DURATION = "duration";
		public static final String NODE_VIDEO_FILE_FILESIZE = "video_file_filesize";
		public static final String _NODE_VIDEO_FILE_FILESIZE = "filesize";
		public static final String NODE_VIDEO_FILE_FLV = "video_file_flv";
		public static final String _NODE_VIDEO_FILE_HOST = "host";
		public static final String _NODE_VIDEO_FILE_MD5 = "md5";
		public static final String _NODE_VIDEO_FILE_MTIME = "mtime";
		public static final String _NODE_VIDEO_FILE_PATH = "path";
		public static final String _NODE_VIDEO_FILE_REFCOUNT = "refcount";
		public static final String _NODE_VIDEO_FILE_STATUS = "status";
		public static final String _NODE_VIDEO_FILE_TYPE = "type";
		public static final String NODE_COMMENT_COUNT = "comment_count";
		public static final String NODE_COUNT_PLAY = "play_count";
		public static final String NODE_TITLE = "subject";
		public static final String NODE_CONTENT = "content";
		public static final String NODE_CITY = "city";
		public static final String NODE_LATITUDE = "latitude";
		public static final String NODE_LONGITUDE = "longitude";
		public static final String NODE_LOCATION = "location";
		public static final String NODE_PUBLIC = "public";
		public static final String NODE_TIME_UPLOAD = "upload_time";
		public static final String NODE_TIME_SAVE = "save_time";
		public static final String NODE_TIME_RECORD = "record_time";
		public static final String NODE_MD5 = "md5";
		public static final String NODE_ELITE = "elite";
		public static final String NODE_CHK = "chk";
		public static final String NODE_DURATION = "duration";

		public static final String PARAM_M = "m";
		public static final String PARAM_X = "x";
		public static final String PARAM_Y = "y";
	}

	public static class DeleteServer {
		public static final String URL = "http://3g.videosite.example/lepai/api/lepai_del_video.php";
		public static final String PARAM_USERID = "userid";
		public static final String PARAM_VID = "vid";
	}

	public static class CommentServer {
		/**
		 * One URL handles both directions, selected by do=post or do=get.
		 */
		public static final String URL = "http://3g.videosite.example/lepai/api/lepai_comment.php";
		public static final String VALUE_DO_POST = "post";
		public static final String VALUE_DO_GET = "get";
		public static final String PARAM_DO = "do";
		public static final String PARAM_VID = "vid";
		public static final String PARAM_USERID = "userid";
		public static final String PARAM_TIME = "dateTime";
		public static final String PARAM_CONTENT = "content";
	}

	/**
	 * 统计
	 */
	public static class StatServer {
		/**
		 * STAT appends s=ipai_<id> to this URL in a GET.
		 */
		public static final String URL = "http://stat3.corp.videosite.example/player.htm";
		public static final String PARAM_STAT = "s";
	}
}
