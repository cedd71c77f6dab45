package com.google.android.maps;

import android.graphics.Point;

/**
 * Stand-in for the Google Maps add-on's Projection: map point to screen pixels.
 */
public interface Projection {

	/**
	 * Only toPixels; the add-on's also has fromPixels.
	 */
	Point toPixels(GeoPoint in, Point out);
}
