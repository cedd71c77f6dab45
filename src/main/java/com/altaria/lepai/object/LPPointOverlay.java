/*
 * Draws one bitmap on a map at a fixed geographic point, using a location icon when no bitmap is
 * given. Taps and touch events are only logged and then handed to the base Overlay, and snapping
 * is always declined.
 */
package com.altaria.lepai.object;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;

import com.altaria.lepai.R;
import com.altaria.lepai.logger.Logger;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

/**
 * 视频经纬度
 */
public class LPPointOverlay extends Overlay implements Overlay.Snappable {

	private Logger logger = Logger
			.getLogger(LPPointOverlay.class.getName());

	private GeoPoint geoPoint;
	private Context context;
	private Bitmap bitmap;// 高清图或全景图的缩略图

	public LPPointOverlay(GeoPoint geoPoint, Context context, Bitmap bitmap) {
		this.geoPoint = geoPoint;
		this.context = context;
		this.bitmap = bitmap;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Projection projection = mapView.getProjection();
		Point point = new Point();
		// Converting geo to pixels on every draw keeps the bitmap on its point as the map pans and
		// zooms.
		projection.toPixels(geoPoint, point);
		Paint paint = new Paint();
		paint.setAntiAlias(true);// intensifyRadius SmoothEdge
		// The fallback icon is decoded once and stored in the field, so later draws reuse it.
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(
					context.getResources(), R.drawable.ic_location);
		}

		// The projected point becomes the bitmap's top-left corner, not its center.
		canvas.drawBitmap(bitmap, point.x, point.y, paint);
		super.draw(canvas, mapView, true);
	}

	@Override
	public boolean onSnapToItem(int x, int y, Point snapPoint, MapView mapView) {
		// Returning false tells MapView that no snap took place.
		return false;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		logger.debug("onTap,latitudeE6" + p.getLatitudeE6() + ",longitudeE6="
				+ p.getLongitudeE6());
		return super.onTap(p, mapView);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		logger.debug("onTouchEvent,event.getAction()=" + event.getAction());

		return super.onTouchEvent(event, mapView);
	}
}
