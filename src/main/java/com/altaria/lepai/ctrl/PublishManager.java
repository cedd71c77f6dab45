/*
 * Names the distribution channels as string constants and reports which one this build is
 * published as.
 */
package com.altaria.lepai.ctrl;

public class PublishManager {
	
	public static final String LEPHONE 	= "LEPHONE";
	public static final String MARKET 	= "MARKET";
	public static final String WOOBOO	= "WOOBOO";
	public static final String WOLE 	= "WOLE";
	public static final String DEV 		= "DEV";
	
	/*
	 * 当前发布版本
	 */
	static public String getCurrentPublishVersion() {
		return MARKET;
	}
}
