/*
 * Holds an access token, its secret and the id of the user they belong to. There are no setters,
 * so the values never change after construction.
 */
package com.altaria.lepai.object;

public class LPAccessToken {

	private String accessToken;
	private String accessTokenSecret;
	private String userid;

	public LPAccessToken(String accessToken, String accessTokenSecret,
			String userid) {
		this.accessToken = accessToken;

		this.accessTokenSecret = accessTokenSecret;

		this.userid = userid;
	}

	public String getToken() {
		return accessToken;
	}

	public String getTokenSecret() {
		return accessTokenSecret;
	}
	
	public String getUserid() {
		return userid;
	}
}
