package com.google.android.maps;

/**
 * Stand-in for the Google Maps add-on's MapController: moves no map, only
 * keeps the centre and zoom it is given (getCenter, getZoom).
 */
public class MapController {

	private GeoPoint center;
	private int zoom = 1;

	MapController() {
	}

	public void animateTo(GeoPoint point) {
		center = point;
	}

	/**
	 * Stored unclamped, unlike the add-on's setZoom.
	 */
	public int setZoom(int zoomLevel) {
		zoom = zoomLevel;
		return zoom;
	}

	public GeoPoint getCenter() {
		return center;
	}

	public int getZoom() {
		return zoom;
	}
}
