/*
 * Unlike the add-on's, sets up no map.
 */
package com.google.android.maps;

import android.app.Activity;

/**
 * Stand-in for the Google Maps add-on's MapActivity: the activity a MapView
 * lives in.
 */
public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
