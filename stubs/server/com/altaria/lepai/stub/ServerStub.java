package com.altaria.lepai.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's servers, for tests and the start command; not app code. HTTP on
 * 127.0.0.1:80 (dispatched by Host header and path: video API, login, register, push and save
 * info, weibo binds, update file, geocoder, statistics, covers) and FTP on 127.0.0.1:21 (Apache
 * FtpServer) for the uploads. Starts from stubs/seed.json; stubs/hosts points the names here.
 */
public class ServerStub implements HttpHandler {
	private static final String COVER = "http://img.videosite.example/cover/";
	private static final String FLV = "http://flv.videosite.example/flv/";
	private static final String APK = "/ipai/update/lepai.apk";

	static class Video {
		int vid;
		String user, subject, content, city, location, pub, md5;
		List<String> tags = new ArrayList<String>();
		double lat, lng;
		long time, duration, size;
		File file, cover;
		List<JSONObject> comments = new ArrayList<JSONObject>();
	}

	private static boolean started = false;
	private static File ftpHome;
	private static JSONObject seed;
	private static int nextVid = 1;
	private static List<Video> videos = new ArrayList<Video>();
	private static Map<String, String> users = new HashMap<String, String>();
	private static Map<String, String> sessions = new HashMap<String, String>();
	private static Map<String, JSONObject> binds = new HashMap<String, JSONObject>();
	private static List<String> stats = new ArrayList<String>();
	private static boolean failPushInfo = false;
	private static int updateVersionCode = 1;
	private static Map<String, Object[]> nextAnswers = new HashMap<String, Object[]>();

	/** Starts both servers once per JVM (class loader). */
	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		seed = new JSONObject(new String(Files.readAllBytes(new File("stubs/seed.json").toPath()), StandardCharsets.UTF_8));
		JSONObject u = seed.getJSONObject("users");
		for (Iterator<String> it = u.keys(); it.hasNext();) {
			String name = it.next();
			users.put(name, u.getString(name));
		}
		JSONArray a = seed.getJSONArray("videos");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Video v = new Video();
			v.vid = nextVid++;
			v.user = o.getString("user_id");
			v.subject = o.getString("subject");
			v.content = o.optString("content");
			v.city = seed.getString("city");
			v.location = o.getString("location");
			v.pub = o.optString("public", "y");
			v.lat = o.getDouble("latitude");
			v.lng = o.getDouble("longitude");
			v.time = o.getLong("upload_time");
			v.duration = o.getLong("duration");
			v.size = o.getLong("filesize");
			v.tags = tags(o.getString("tags"));
			videos.add(v);
		}
		a = seed.getJSONArray("comments");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			comment(video(o.getInt("vid")), o.getString("content"), o.getString("userid"), o.getLong("dateTime"));
		}

		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		http.createContext("/", new ServerStub());
		http.start();

		ftpHome = Files.createTempDirectory("lepai-ftp").toFile();
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(21);
		DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
		data.setPassiveAddress("127.0.0.1");
		listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("ftpuser");
		user.setPassword("FTP_PASSWORD_PLACEHOLDER");
		user.setHomeDirectory(ftpHome.getAbsolutePath());
		user.setAuthorities(Collections.<Authority> singletonList(new WritePermission()));
		factory.getUserManager().save(user);
		factory.createServer().start();
		started = true;
	}

	/** The videos of a user as the search answers give them, latest first. */
	public static synchronized JSONArray userVideos(String user) throws Exception {
		Map<String, String> p = new HashMap<String, String>();
		p.put("userid", user);
		p.put("rows", "1000");
		return search(p);
	}

	/** The statistics pings received so far ("ipai_N" each). */
	public static synchronized List<String> stats() {
		return new ArrayList<String>(stats);
	}

	/** The next push info answers result 1 with an error. */
	public static synchronized void failNextPushInfo() {
		failPushInfo = true;
	}

	/** The next request to the path gets this status and body instead of its usual answer. */
	public static synchronized void answerNext(String path, int status, String body) {
		nextAnswers.put(path, new Object[] { status, body });
	}

	/** The versionCode the update file gives (default 1, the app's own). */
	public static synchronized void setUpdateVersionCode(int code) {
		updateVersionCode = code;
	}

	public static synchronized boolean hasUser(String name) {
		return users.containsKey(name);
	}

	public static synchronized boolean isBound(String uid, String from) {
		return binds.containsKey(uid + "/" + from);
	}

	/** Whether a login of the user holds a session that no logout has ended. */
	public static synchronized boolean hasSession(String user) {
		return sessions.containsValue(user);
	}

	/** The FTP user's home, where uploads land. */
	public static File ftpHome() {
		return ftpHome;
	}

	public void handle(HttpExchange ex) {
		try {
			synchronized (ServerStub.class) {
				dispatch(ex);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				ex.sendResponseHeaders(500, -1);
			} catch (Exception ignored) {
			}
		}
		ex.close();
	}

	private static void dispatch(HttpExchange ex) throws Exception {
		String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
		String path = ex.getRequestURI().getPath();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> p = form(ex.getRequestURI().getRawQuery());
		JSONObject json = null;
		if (body.startsWith("jsondata=")) {
			// the JSON is sent as it is, not form encoded; its string fields are URL-encoded
			json = new JSONObject(body.substring(9));
		} else {
			p.putAll(form(body));
		}
		String user = member(ex.getRequestHeaders().getFirst("Cookie"));
		// Looked up by path alone, so a canned answer goes to whichever host asks that path first;
		// a second answerNext for the same path before any request replaces the first.
		Object[] answer = nextAnswers.remove(path);
		if (answer != null) {
			byte[] bytes = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
			ex.sendResponseHeaders((Integer) answer[0], bytes.length);
			ex.getResponseBody().write(bytes);
			return;
		}

		switch (host + path) {
		case "api.example/lepai/api/lepai_tags.php":
		case "3g.videosite.example/lepai/api/lepai_tags.php":
			send(ex, hotTags());
			return;
		case "video-api.example/api/gps_video.php":
		case "3g.videosite.example/lepai/api/lepai_gps_video.php":
			send(ex, around(Double.parseDouble(p.get("x")), Double.parseDouble(p.get("y")), Double.parseDouble(p.get("m"))));
			return;
		case "video-api.example/api/search_video.php":
		case "mobile.example/lepai/api/lepai_search_video.php":
		case "3g.video.example/lepai/api/lepai_search_video.php":
		case "3g.videosite.example/lepai/api/lepai_search_video.php":
			send(ex, search(p));
			return;
		case "3g.video.example/lepai/api/lepai_edit_video.php":
		case "3g.videosite.example/lepai/api/lepai_edit_video.php": {
			Video v = video(Integer.parseInt(p.get("vid")));
			if (v == null) {
				send(ex, new JSONArray().put(0).put("视频不存在"));
				return;
			}
			v.subject = p.get("subject");
			v.content = p.get("content");
			v.tags = tags(p.get("tags"));
			v.pub = p.get("public");
			send(ex, new JSONArray().put(1).put("修改成功"));
			return;
		}
		case "m.videoshare.example/lepai/api/lepai_del_video.php":
		case "3g.videosite.example/lepai/api/lepai_del_video.php": {
			Video v = video(Integer.parseInt(p.get("vid")));
			if (v == null || !v.user.equals(p.get("userid"))) {
				send(ex, new JSONArray().put(0).put("删除失败"));
				return;
			}
			videos.remove(v);
			send(ex, new JSONArray().put(1).put("删除成功"));
			return;
		}
		case "m.videoshare.example/lepai/api/lepai_comment.php":
		case "3g.videosite.example/lepai/api/lepai_comment.php": {
			Video v = video(Integer.parseInt(p.get("vid")));
			if (v == null) {
				send(ex, new JSONArray());
			} else if ("post".equals(p.get("do"))) {
				comment(v, p.get("content"), p.get("userid"), Long.parseLong(p.get("dateTime")));
				send(ex, new JSONArray().put(1).put("评论成功"));
			} else {
				send(ex, new JSONArray(v.comments));
			}
			return;
		}
		case "space.portal.example/php/urs.php":
		case "space.videosite.example/php/urs.php": {
			String name = p.get("username");
			if (users.containsKey(name) && users.get(name).equals(p.get("password"))) {
				String token = md5(UUID.randomUUID().toString().getBytes());
				sessions.put(token, name);
				ex.getResponseHeaders().add("Set-Cookie", "member_id=" + URLEncoder.encode(name, "UTF-8") + "; path=/");
				ex.getResponseHeaders().add("Set-Cookie", "pass_hex=" + token + "; path=/");
				ex.getResponseHeaders().add("Location", p.get("ourl"));
			} else {
				ex.getResponseHeaders().add("Location", p.get("errurl"));
			}
			ex.sendResponseHeaders(302, -1);
			return;
		}
		case "space.videosite.example/php/logout.php": {
			String cookie = ex.getRequestHeaders().getFirst("Cookie");
			if (member(cookie) != null) {
				sessions.remove(cookies(cookie).get("pass_hex"));
			}
			send(ex, "ok");
			return;
		}
		case "reg.videosite.example/newreg/register/index.php": {
			// HttpRequest form-encodes values that are already URL-encoded: decode once more
			if ("checkUser".equals(p.get("do"))) {
				boolean free = !users.containsKey(URLDecoder.decode(p.get("user"), "UTF-8"));
				send(ex, new JSONObject().put("result", String.valueOf(free)).put("message", free ? "用户名可以使用" : "用户名已存在"));
			} else {
				String name = URLDecoder.decode(p.get("username"), "UTF-8");
				if (name.length() == 0 || users.containsKey(name)) {
					send(ex, "0");
				} else {
					users.put(name, URLDecoder.decode(p.get("password"), "UTF-8"));
					send(ex, "1");
				}
			}
			return;
		}
		case "app.videosite.example/cooperate/index.php": {
			String key = p.get("uid") + "/" + p.get("fr");
			JSONObject bind = binds.get(key);
			if ("AddWeiBoInfo".equals(p.get("do"))) {
				binds.put(key, new JSONObject().put("wbid", p.get("wbid")).put("access_token", p.get("token")).put("access_token_secret", p.get("secret")));
				send(ex, new JSONObject().put("status", 200).put("msg", "绑定成功"));
			} else if (bind == null) {
				send(ex, new JSONObject().put("status", 404).put("msg", "未绑定"));
			} else if ("QuitWeiBo".equals(p.get("do"))) {
				binds.remove(key);
				send(ex, new JSONObject().put("status", 200).put("msg", "解除绑定成功"));
			} else {
				send(ex, new JSONObject(bind.toString()).put("status", 200).put("msg", "已绑定"));
			}
			return;
		}
		case "upload.videosite.example/client/push_info_2.php": {
			// The failure set by failNextPushInfo lasts for one request: it is cleared after the
			// refusal it causes, and it is used up even when the user is also not logged in.
			if (user == null || failPushInfo) {
				send(ex, new JSONObject().put("result", 1).put("error", failPushInfo ? "push info refused" : "not logged in"));
				failPushInfo = false;
				return;
			}
			int exist = byMd5(json.getString("fileMD5")) != null ? 1 : 0;
			send(ex, new JSONObject().put("result", 0).put("fileExist", exist).put("serverList", "1,2"));
			return;
		}
		case "maps.google.cn/maps/geo":
			send(ex, geocode(p.get("q")));
			return;
		case "stat3.corp.videosite.example/player.htm":
			stats.add(p.get("s"));
			send(ex, "ok");
			return;
		case "v26.videosite.example/ipai/update/version_MARKET.html":
		case "updates.example/ipai/update/version_MARKET.html":
			send(ex, "versionCode=" + updateVersionCode + "&versionName=" + updateVersionCode + ".0&url="
					+ URLEncoder.encode("http://" + host + APK, "UTF-8") + "&md5=" + md5(apk()));
			return;
		case "v26.videosite.example" + APK:
		case "updates.example" + APK:
			send(ex, "application/vnd.android.package-archive", apk());
			return;
		}
		if (host.matches("v\\d+\\.videosite\\.example") && path.equals("/2011/lepai.php")) {
			send(ex, saveInfo(json, user));
		} else if (host.equals("img.videosite.example") && path.matches("/cover/\\d+\\.jpg") && video(number(path)) != null) {
			Video v = video(number(path));
			send(ex, "image/jpeg", v.cover != null ? Files.readAllBytes(v.cover.toPath()) : cover(v.vid));
		} else if (host.equals("flv.videosite.example") && path.matches("/flv/\\d+\\.flv") && video(number(path)) != null
				&& video(number(path)).file != null) {
			send(ex, "video/x-flv", Files.readAllBytes(video(number(path)).file.toPath()));
		} else {
			ex.sendResponseHeaders(404, -1);
		}
	}

	private static JSONObject saveInfo(JSONObject json, String user) throws Exception {
		if (user == null) {
			return new JSONObject().put("result", 1).put("error", "not logged in");
		}
		String filename = URLDecoder.decode(json.getString("filename"), "UTF-8");
		File file = new File(ftpHome, filename);
		Video same = byMd5(json.getString("fileMD5"));
		if (!file.isFile() && same == null) {
			return new JSONObject().put("result", 2).put("error", "file not uploaded");
		}
		Video v = new Video();
		v.vid = nextVid++;
		v.user = user;
		v.subject = URLDecoder.decode(json.getString("title"), "UTF-8");
		v.content = URLDecoder.decode(json.optString("content"), "UTF-8");
		v.city = URLDecoder.decode(json.optString("city"), "UTF-8");
		v.location = URLDecoder.decode(json.optString("location"), "UTF-8");
		v.pub = json.optInt("public", 1) == 1 ? "y" : "n";
		v.lat = json.optDouble("latitude", 0);
		v.lng = json.optDouble("longitude", 0);
		v.time = System.currentTimeMillis() / 1000;
		v.size = json.optLong("srcFileSize");
		v.md5 = json.getString("fileMD5");
		v.file = file.isFile() ? file : same.file;
		v.cover = new File(ftpHome, filename + ".jpg").isFile() ? new File(ftpHome, filename + ".jpg") : null;
		for (String t : new String[] { "tag1", "tag2", "tag3" }) {
			String tag = URLDecoder.decode(json.optString(t), "UTF-8");
			if (tag.length() > 0) {
				v.tags.add(tag);
			}
		}
		videos.add(v);
		return new JSONObject().put("result", 0).put("vid", v.vid).put("56url", FLV + v.vid + ".flv");
	}

	private static JSONArray search(Map<String, String> p) throws Exception {
		String user = p.get("userid");
		String tag = p.get("tags");
		int rows = p.containsKey("rows") ? Integer.parseInt(p.get("rows")) : 20;
		int page = Math.max(p.containsKey("page") ? Integer.parseInt(p.get("page")) : 1, 1);
		List<Video> list = new ArrayList<Video>();
		for (Video v : videos) {
			if (user != null ? v.user.equals(user) : v.pub.equals("y") && (tag == null || v.tags.contains(tag))) {
				list.add(v);
			}
		}
		list.sort((a, b) -> a.time != b.time ? Long.compare(b.time, a.time) : b.vid - a.vid);
		JSONArray answer = new JSONArray();
		for (int i = (page - 1) * rows; i < Math.min(page * rows, list.size()); i++) {
			answer.put(json(list.get(i)));
		}
		return answer;
	}

	private static JSONArray around(double lat, double lng, double metres) throws Exception {
		List<Video> list = new ArrayList<Video>();
		for (Video v : videos) {
			if (v.pub.equals("y") && distance(lat, lng, v.lat, v.lng) <= metres) {
				list.add(v);
			}
		}
		list.sort((a, b) -> Double.compare(distance(lat, lng, a.lat, a.lng), distance(lat, lng, b.lat, b.lng)));
		JSONArray answer = new JSONArray();
		for (Video v : list) {
			answer.put(json(v));
		}
		return answer;
	}

	private static JSONObject hotTags() throws Exception {
		final Map<String, Integer> count = new LinkedHashMap<String, Integer>();
		for (Video v : videos) {
			for (String t : v.tags) {
				count.put(t, count.containsKey(t) ? count.get(t) + 1 : 1);
			}
		}
		List<String> names = new ArrayList<String>(count.keySet());
		names.sort((a, b) -> count.get(b) - count.get(a));
		JSONObject answer = new JSONObject();
		for (int i = 0; i < Math.min(3, names.size()); i++) {
			answer.put(String.valueOf(i + 1), names.get(i));
		}
		return answer;
	}

	/**
	 * Unlike the Google geocoder it imitates, reads the query only as "lat,lng" and always answers
	 * with the single seeded place nearest to it, however far. Ties go to the earlier place. With
	 * no places, near stays null and the request ends in handle's 500.
	 */
	private static JSONObject geocode(String q) throws Exception {
		double lat = Double.parseDouble(q.split(",")[0]);
		double lng = Double.parseDouble(q.split(",")[1]);
		JSONArray places = seed.getJSONArray("places");
		JSONObject near = null;
		for (int i = 0; i < places.length(); i++) {
			JSONObject o = places.getJSONObject(i);
			if (near == null || distance(lat, lng, o.getDouble("latitude"), o.getDouble("longitude"))
					< distance(lat, lng, near.getDouble("latitude"), near.getDouble("longitude"))) {
				near = o;
			}
		}
		String city = seed.getString("city");
		JSONObject locality = new JSONObject().put("LocalityName", city)
				.put("DependentLocality", new JSONObject().put("DependentLocalityName", near.getString("district")));
		JSONObject country = new JSONObject().put("CountryName", "中国")
				.put("AdministrativeArea", new JSONObject().put("AdministrativeAreaName", city).put("Locality", locality));
		JSONObject placemark = new JSONObject().put("address", near.getString("address"))
				.put("AddressDetails", new JSONObject().put("Country", country))
				.put("Point", new JSONObject().put("coordinates", new JSONArray().put(near.getDouble("longitude")).put(near.getDouble("latitude")).put(0)));
		return new JSONObject().put("name", q).put("Status", new JSONObject().put("code", 200).put("request", "geocode"))
				.put("Placemark", new JSONArray().put(placemark));
	}

	private static JSONObject json(Video v) throws Exception {
		return new JSONObject().put("vid", v.vid).put("user_id", v.user).put("subject", v.subject).put("content", v.content)
				.put("city", v.city).put("location", v.location).put("latitude", v.lat).put("longitude", v.lng)
				.put("public", v.pub).put("upload_time", v.time).put("comment_count", v.comments.size())
				.put("video_tags", String.join(",", v.tags)).put("cover_url", COVER + v.vid + ".jpg")
				.put("flv_url", FLV + v.vid + ".flv")
				.put("video_file", new JSONObject().put("duration", v.duration).put("filesize", v.size));
	}

	private static void comment(Video v, String content, String userid, long time) throws Exception {
		v.comments.add(0, new JSONObject().put("content", URLEncoder.encode(content, "UTF-8")).put("userid", userid).put("dateTime", time));
	}

	private static Video video(int vid) {
		for (Video v : videos) {
			if (v.vid == vid) {
				return v;
			}
		}
		return null;
	}

	private static Video byMd5(String md5) {
		for (Video v : videos) {
			if (md5.equals(v.md5) && v.file != null) {
				return v;
			}
		}
		return null;
	}

	private static List<String> tags(String s) {
		List<String> list = new ArrayList<String>();
		for (String t : s.split(",")) {
			if (t.trim().length() > 0 && list.size() < 3) {
				list.add(t.trim());
			}
		}
		return list;
	}

	/** The logged-in user the cookie names, or null. */
	private static String member(String cookie) throws Exception {
		if (cookie == null) {
			return null;
		}
		Map<String, String> c = cookies(cookie);
		String name = sessions.get(c.get("pass_hex"));
		return name != null && c.get("member_id") != null && name.equals(URLDecoder.decode(c.get("member_id"), "UTF-8")) ? name : null;
	}

	private static Map<String, String> cookies(String cookie) {
		Map<String, String> c = new HashMap<String, String>();
		for (String part : cookie.split(";")) {
			String[] kv = part.trim().split("=", 2);
			c.put(kv[0], kv.length > 1 ? kv[1] : "");
		}
		return c;
	}

	private static Map<String, String> form(String s) throws Exception {
		Map<String, String> p = new HashMap<String, String>();
		if (s != null && s.length() > 0) {
			for (String part : s.split("&")) {
				String[] kv = part.split("=", 2);
				if (kv[0].length() > 0) {
					p.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
				}
			}
		}
		return p;
	}

	private static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	private static int number(String path) {
		return Integer.parseInt(path.replaceAll("\\D", ""));
	}

	/**
	 * Not a real package: a line of text naming the version code, so the md5 in the update file
	 * changes with setUpdateVersionCode and always matches the file served.
	 */
	private static byte[] apk() {
		return ("lepai stand-in apk, versionCode " + updateVersionCode + "\n").getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Stands in for a real cover: a 160×120 JPEG checkerboard of 20-pixel squares in a hue set by
	 * vid. For example, vid 1 gives hue 0.13, and vid 8 gives 1.04, which getHSBColor wraps to
	 * 0.04.
	 */
	private static byte[] cover(int vid) throws Exception {
		BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		Color color = Color.getHSBColor(vid * 0.13f, 0.5f, 0.9f);
		for (int x = 0; x < 160; x++) {
			for (int y = 0; y < 120; y++) {
				image.setRGB(x, y, (x / 20 + y / 20) % 2 == 0 ? color.getRGB() : color.darker().getRGB());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	private static String md5(byte[] bytes) throws Exception {
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
	}

	private static void send(HttpExchange ex, Object text) throws Exception {
		send(ex, "text/html; charset=UTF-8", text.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, String type, byte[] bytes) throws Exception {
		ex.getResponseHeaders().add("Content-Type", type);
		ex.sendResponseHeaders(200, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
