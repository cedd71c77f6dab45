/*
 * Map overlay that always reports exactly one marker, anchored at the bottom center of the given
 * drawable. Until setOverlay is called, createItem returns null for that single item.
 */
package com.altaria.lepai.object;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.altaria.lepai.logger.Logger;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

/**
 * 角标
 */
public class LPItemizedOverlay extends ItemizedOverlay {
	
	private Logger logger = Logger.getLogger(LPItemizedOverlay.class.getName());
	
	private OverlayItem overlayItem;
	private Context context;

	public LPItemizedOverlay(Drawable defaultMarker) {
		super(boundCenterBottom(defaultMarker));
		this.context = context;
	}

	@Override
	protected OverlayItem createItem(int index) {
		return overlayItem;
	}

	@Override
	public int size() {
		return 1;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);
	}

	public void setOverlay(OverlayItem overlay) {
		logger.debug("add new overlay\nlatitude="+overlay.getPoint().getLatitudeE6()+",longitude="+overlay.getPoint().getLongitudeE6()+"\ntitle="+overlay.getTitle()+",Snippet="+overlay.getSnippet());
		overlayItem = overlay;
		// populate rebuilds the base class's item cache by calling size and createItem. Without
		// it, a newly set item is not picked up for drawing or tapping.
		populate();// 这个很重要，一定要写
	}
}
