package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;

/**
 * Stand-in for the Google Maps add-on's Overlay: something a MapView shows over
 * the map. Draws nothing and handles no events itself.
 */
public abstract class Overlay {

	public interface Snappable {
		boolean onSnapToItem(int x, int y, Point snapPoint, MapView mapView);
	}

	/**
	 * The stub MapView never calls these, unlike the add-on's.
	 */
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}

	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return false;
	}
}
