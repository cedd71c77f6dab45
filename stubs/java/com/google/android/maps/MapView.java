package com.google.android.maps;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the Google Maps add-on's MapView: draws no tiles and no
 * overlays; keeps the overlays (getOverlays) and a MapController that keeps
 * centre and zoom. Its Projection maps points linearly around that centre.
 */
public class MapView extends FrameLayout {

	private List<Overlay> overlays = new ArrayList<Overlay>();
	private MapController controller = new MapController();

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	/**
	 * Linear in latitude too, unlike the add-on's Mercator projection, so north–south offsets
	 * differ from a real map away from the equator.
	 */
	public Projection getProjection() {
		return new Projection() {
			public Point toPixels(GeoPoint in, Point out) {
				if (out == null) {
					out = new Point();
				}
				GeoPoint center = controller.getCenter();
				if (center == null) {
					center = new GeoPoint(0, 0);
				}
				// 256 pixels round the world at zoom 0, twice as many each level up
				double scale = 256.0 * (1 << controller.getZoom()) / 360E6;
				out.x = getWidth() / 2 + (int) ((in.getLongitudeE6() - center.getLongitudeE6()) * scale);
				out.y = getHeight() / 2 - (int) ((in.getLatitudeE6() - center.getLatitudeE6()) * scale);
				return out;
			}
		};
	}

	public int getMaxZoomLevel() {
		return 21;
	}

	public void setSatellite(boolean on) {
	}

	public void setBuiltInZoomControls(boolean on) {
	}

	public void displayZoomControls(boolean takeFocus) {
	}
}
