package com.google.android.maps;

import android.content.Context;

/**
 * Stand-in for the Google Maps add-on's MyLocationOverlay: shows no position
 * and no compass, only keeps whether the compass was enabled.
 */
public class MyLocationOverlay extends Overlay {

	private boolean compassEnabled;

	public MyLocationOverlay(Context context, MapView mapView) {
	}

	/**
	 * Always true; the add-on's returns false without a compass.
	 */
	public boolean enableCompass() {
		compassEnabled = true;
		return true;
	}

	public void disableCompass() {
		compassEnabled = false;
	}

	public boolean isCompassEnabled() {
		return compassEnabled;
	}
}
