package weibo4andriod;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the weibo SDK's Weibo: the sign-in and posting service.
 * getOAuthAccessToken hands out a new token at once (no browser);
 * updateStatus refuses an empty token and keeps each accepted status as
 * "platform:text" (getStatuses).
 */
public class Weibo {

	public static final String CONSUMER_KEY_SINA = "standin-consumer-key";
	public static final String CONSUMER_SECRET_SINA = "standin-consumer-secret";

	private static final List<String> statuses = new ArrayList<String>();

	private String platform;
	private String token;
	private String tokenSecret;

	public Weibo(String platform) {
		this.platform = platform;
	}

	/**
	 * Asks no server, unlike the SDK: random token and secret, the user as user id.
	 */
	public AccessToken getOAuthAccessToken(String user) {
		return new AccessToken(UUID.randomUUID().toString(), UUID.randomUUID()
				.toString(), user);
	}

	public void setToken(String token, String tokenSecret) {
		this.token = token;
		this.tokenSecret = tokenSecret;
	}

	/**
	 * Posts nothing; returns the count of kept statuses, e.g. "3".
	 */
	public String updateStatus(String status) throws WeiboException {
		if (token == null || token.length() == 0) {
			throw new WeiboException("no access token");
		}
		synchronized (statuses) {
			statuses.add(platform + ":" + status);
			return String.valueOf(statuses.size());
		}
	}

	public static List<String> getStatuses() {
		synchronized (statuses) {
			return new ArrayList<String>(statuses);
		}
	}

	public static class AccessToken {

		private String token;
		private String tokenSecret;
		private String userId;

		AccessToken(String token, String tokenSecret, String userId) {
			this.token = token;
			this.tokenSecret = tokenSecret;
			this.userId = userId;
		}

		public String getToken() {
			return token;
		}

		public String getTokenSecret() {
			return tokenSecret;
		}

		public String getUserId() {
			return userId;
		}
	}
}
