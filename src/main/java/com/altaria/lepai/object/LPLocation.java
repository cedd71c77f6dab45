/*
 * Immutable place record: the city, place name and coordinates are set once by the constructor and
 * only read afterwards. parseLocationFromJson builds it from a geocode answer, and ShareThread
 * uses the place name in its status text.
 */
package com.altaria.lepai.object;

/**
 * 位置信息：城市、地点名称及经纬度
 */
public class LPLocation {

	private String city; // 城市
	private String location; // 地点名称
	private double latitude; // 纬度
	private double longitude; // 经度

	public LPLocation(String city, String location, double latitude,
			double longitude) {
		this.city = city;
		this.location = location;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public String getCity() {
		return city;
	}

	public String getLocation() {
		return location;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
