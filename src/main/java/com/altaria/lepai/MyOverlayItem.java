/*
 * Map overlay item whose overrides each forward straight to OverlayItem with nothing changed; it
 * adds no state, so it behaves exactly like its superclass.
 */
package com.altaria.lepai;

import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class MyOverlayItem extends OverlayItem {

	public MyOverlayItem(GeoPoint point, String title, String snippet) {
		super(point, title, snippet);
	}

	@Override
	public Drawable getMarker(int stateBitset) {
		return super.getMarker(stateBitset);
	}

	@Override
	public GeoPoint getPoint() {
		return super.getPoint();
	}

	@Override
	public String getSnippet() {
		return super.getSnippet();
	}

	@Override
	public String getTitle() {
		return super.getTitle();
	}

	@Override
	public String routableAddress() {
		return super.routableAddress();
	}

	@Override
	public void setMarker(Drawable marker) {
		super.setMarker(marker);
	}

}
