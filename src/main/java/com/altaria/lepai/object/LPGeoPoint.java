/*
 * Map point in millionths of a degree, e.g. 39.5° is 39500000.
 */
package com.altaria.lepai.object;

import com.google.android.maps.GeoPoint;

/**
 * 地图上的点，经纬度以百万分之一度为单位
 */
public class LPGeoPoint extends GeoPoint {

	public LPGeoPoint(int latitudeE6, int longitudeE6) {
		super(latitudeE6, longitudeE6);
	}
}
