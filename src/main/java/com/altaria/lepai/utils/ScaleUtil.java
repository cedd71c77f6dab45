/*
 * Shrinks a fixed set of UI sizes, written for a 640x960 portrait layout, to fit the device
 * screen, and turns bitmaps into rounded-corner copies. initScale reads the display metrics once
 * and derives a width factor and a height factor, each capped at 1.0. It then rewrites every
 * public size field in place through scaleX and scaleY. Code that reads those fields or the screen
 * getters before initScale has run gets the 640x960 baseline values.
 */
package com.altaria.lepai.utils;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;

import com.altaria.lepai.logger.Logger;

public class ScaleUtil {
	
	private static Logger logger = Logger.getLogger(ScaleUtil.class.getName());
	
	/**
	 * Public and writable; after initScale both lie in (0, 1] and scaleFactorY is never larger
	 * than scaleFactorX.
	 */
	public static float scaleFactorX = 1.0f;
	public static float scaleFactorY = 1.0f;
	
	private static float density = 1.0f;
	private static float densityDpi = 1.0f;
	
	/**
	 * Holds 640x960 until initScale replaces it with the device's pixel size, with the axes given
	 * in portrait order.
	 */
	private static float screen_width;
	private static float screen_height;
	
	private static final float RESOLUTION_640_960_WIDTH = 640.0f;
	private static final float RESOLUTION_640_960_HEIGHT = 960.0f;

	private static final float ORIGIN_SCALE_X = 1.0f;
	private static final float ORIGIN_SCALE_Y = 1.0f;

	/**
	 * Guards initScale; it is set before any work, so a second call returns at once even if the
	 * first one threw partway.
	 */
	private static boolean scaled = false;

	static {
		screen_width = RESOLUTION_640_960_WIDTH;
		screen_height = RESOLUTION_640_960_HEIGHT;
	}

	/**
	 * Baseline sizes in 640x960 pixels; initScale overwrites each with its scaled value, so they
	 * read differently before and after that call.
	 */
	public static float IMAGE_GUIDE_BOTTOM_HEIGHT = 415.0f;
	public static float IMAGE_GUIDE_TOP_HEIGHT = 160.0f;
	public static float BUTTON_BOTTOM_BAR_OPERATOR_WIDTH = 188.0f;
	public static float BUTTON_BOTTOM_BAR_OPERATOR_HEIGHT = 77.0f;
	public static float BOTTON_BOTTOM_BAR_WIDTH = 128.0f;
	public static float BOTTON_BOTTOM_BAR_HEIGHT = 95.0f;
	
	public static float NO_LOGIN_TOAST_HEIGHT = 295.0f;
	
	//---------- begin list item properties -----------
	public static float LIST_ITEM_HEIGHT = 200.0f;
	public static float IMAGE_LIST_ITEM_WIDTH = 205.0f;
	public static float IMAGE_LIST_ITEM_HEIGHT = 154.0f;
	public static float BUTTON_LIST_ITEM_WIDTH = 72.0f;
	public static float BUTTON_LIST_ITEM_HEIGHT = 50.0f;
	public static float IMAGE_LOCATION_ICON_WIDTH = 21.0f;
	public static float IMAGE_LOCATION_ICON_HEIGHT = 34.0f;
	public static float IMAGE_LESS_WIDTH = 28.0f;
	public static float IMAGE_LESS_HEIGHT = 48.0f;
	
	public static float LAYOUT_VIDEO_INFO_HEIGHT = 404.0f;
	public static float IMAGE_AROUND_THUMBNAIL_WIDTH = 310.0f;
	public static float IMAGE_AROUND_THUMBNAIL_HEIGHT = 235.0f;
	//---------- end list item properties -----------
	
	//---------- begin publish scene properties -----------
	public static float PUBLISH_PUBLIC_WIDTH = 309.0f;
	public static float PUBLISH_PUBLIC_HEIGHT = 72.0f;
	//---------- end publish scene properties -----------
	
	//---------- begin news scene properties -----------
	public static float NEWS_TOP_SEARCH_BUTTON_WIDTH = 98.0f;
	public static float NEWS_TOP_SEARCH_BUTTON_HEIGHT = 64.0f;
	//---------- end news scene properties -----------
	
	//---------- begin video information properties -----------
	public static float VIDEO_INFO_SHARE_ICON_WIDTH = 64.0f;
	public static float VIDEO_INFO_SHARE_ICON_HEIGHT = 64.0f;
	public static float VIDEO_INFO_THUMBNAIL_WIDTH = 580.0f;
	public static float VIDEO_INFO_THUMBNAIL_HEIGHT = 430.0f;
	//---------- end video information properties -----------
	
	//---------- begin account properties -----------
	public static float BUTTON_ACCOUNT_TAB_WIDTH = 98.0f;
	public static float BUTTON_ACCOUNT_TAB_HEIGHT = 50.0f;
	public static float ACCOUNT_BIND_WIDTH = 488.0f;
	public static float ACCOUNT_BIND_HEIGHT = 122.0f;
	//---------- end account properties -----------
	
	//---------- begin HO record video properties -----------
	public static float BUTTON_VIDEO_RECORD_WIDTH = 228.0f;
	public static float BUTTON_VIDEO_RECORD_HEIGHT = 76.0f;
	//---------- end HO record video properties -----------
	
	//---------- begin stretch area properties -----------
	public static float STRETCH_TOP = 10.0f;
	public static float STRETCH_LAYOUT_HEIGHT = 100.0f;
	//---------- end stretch area properties -----------
	
	//---------- begin list item text size properties -----------
	public static float LIST_ITEM_TEXT_SIZE_TITLE = 20.0f;
	public static float LIST_ITEM_TEXT_SIZE_LOCATION = 20.0f;
	public static float LIST_ITEM_TEXT_SIZE_USERNAME = 20.0f;
	public static float LIST_ITEM_TEXT_SIZE_UPLOAD_TIME = 20.0f;
	public static float LIST_ITEM_TEXT_SIZE_COMMENT = 12.0f;
	public static float LIST_ITEM_TEXT_SIZE_INTERVAL = 12.0f;
	//---------- end list item text size properties -----------
	
	public static void initScale(Activity activity)
	{
		// Runs only once. The fields below are overwritten in place, so their baseline values are
		// gone after the first pass; factors clamped to 1.0 on a large screen must not run it again.
		if (!scaled)
		{
			scaled = true;
			DisplayMetrics metric = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
			Configuration config = activity.getResources().getConfiguration();
			// In landscape the metrics' width and height are swapped, so the X factor is still
			// measured against 640 and the Y factor against 960, as in portrait.
			if(config.orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				screen_width = metric.heightPixels;
				screen_height = metric.widthPixels;
				// Example, 480x800 portrait: X = 480/640 = 0.75 and Y = 800/960 ≈ 0.833; neither
				// is clamped, and the step below lowers Y to 0.75.
				scaleFactorX = (float)metric.heightPixels / RESOLUTION_640_960_WIDTH;
				scaleFactorY = (float)metric.widthPixels / RESOLUTION_640_960_HEIGHT;
			}
			else 
			{
				screen_width = metric.widthPixels;
				screen_height = metric.heightPixels;
				scaleFactorX = (float)metric.widthPixels / RESOLUTION_640_960_WIDTH;
				scaleFactorY = (float)metric.heightPixels / RESOLUTION_640_960_HEIGHT;
			}
			// never scale up beyond the 640x960 baseline
			if(scaleFactorX > ORIGIN_SCALE_X)
			{
				scaleFactorX = ORIGIN_SCALE_X;
			}
			if(scaleFactorY > ORIGIN_SCALE_Y)
			{
				scaleFactorY = ORIGIN_SCALE_Y;
			}
			
			density = metric.density;
			densityDpi = metric.densityDpi;
			
			// Logged before Y is lowered to X, so the logged scaleFactorY can be larger than the
			// one used for the fields.
			logger.info("initScale, scaleFactorX->" + scaleFactorX + 
					",scaleFactorY->" + scaleFactorY + ",density->" + density +
					",densityDpi->" + densityDpi);
			
			// Heights shrink by at least as much as widths, so elements never grow taller relative
			// to their width than in the baseline; with X = 0.75 and Y = 0.833, both become 0.75.
			if(scaleFactorX < scaleFactorY)
			{
				scaleFactorY = scaleFactorX;
			}
			
			// Each field is read and replaced in one step. With factor 0.75, 415 becomes 415 *
			// 0.75 + 0.5 = 311.75.
			IMAGE_GUIDE_BOTTOM_HEIGHT = scaleY(IMAGE_GUIDE_BOTTOM_HEIGHT);
			IMAGE_GUIDE_TOP_HEIGHT = scaleY(IMAGE_GUIDE_TOP_HEIGHT);
			BUTTON_BOTTOM_BAR_OPERATOR_WIDTH = scaleX(BUTTON_BOTTOM_BAR_OPERATOR_WIDTH);
			BUTTON_BOTTOM_BAR_OPERATOR_HEIGHT = scaleY(BUTTON_BOTTOM_BAR_OPERATOR_HEIGHT);
			BOTTON_BOTTOM_BAR_WIDTH = scaleX(BOTTON_BOTTOM_BAR_WIDTH);
			BOTTON_BOTTOM_BAR_HEIGHT = scaleY(BOTTON_BOTTOM_BAR_HEIGHT);
			
			NO_LOGIN_TOAST_HEIGHT = scaleY(NO_LOGIN_TOAST_HEIGHT);
			
			IMAGE_LIST_ITEM_WIDTH = scaleX(IMAGE_LIST_ITEM_WIDTH);
			IMAGE_LIST_ITEM_HEIGHT = scaleY(IMAGE_LIST_ITEM_HEIGHT);
			BUTTON_LIST_ITEM_WIDTH = scaleX(BUTTON_LIST_ITEM_WIDTH);
			BUTTON_LIST_ITEM_HEIGHT = scaleY(BUTTON_LIST_ITEM_HEIGHT);
			IMAGE_LESS_WIDTH = scaleX(IMAGE_LESS_WIDTH);
			IMAGE_LESS_HEIGHT = scaleY(IMAGE_LESS_HEIGHT);
			IMAGE_LOCATION_ICON_WIDTH = scaleX(IMAGE_LOCATION_ICON_WIDTH);
			IMAGE_LOCATION_ICON_HEIGHT = scaleY(IMAGE_LOCATION_ICON_HEIGHT);
			LAYOUT_VIDEO_INFO_HEIGHT = scaleY(LAYOUT_VIDEO_INFO_HEIGHT);
			IMAGE_AROUND_THUMBNAIL_HEIGHT = scaleY(IMAGE_AROUND_THUMBNAIL_HEIGHT);
			IMAGE_AROUND_THUMBNAIL_WIDTH = scaleX(IMAGE_AROUND_THUMBNAIL_WIDTH);
			LIST_ITEM_HEIGHT = scaleX(LIST_ITEM_HEIGHT);
			
			PUBLISH_PUBLIC_WIDTH = scaleX(PUBLISH_PUBLIC_WIDTH);
			PUBLISH_PUBLIC_HEIGHT = scaleY(PUBLISH_PUBLIC_HEIGHT);
			
			NEWS_TOP_SEARCH_BUTTON_WIDTH = scaleX(NEWS_TOP_SEARCH_BUTTON_WIDTH);
			NEWS_TOP_SEARCH_BUTTON_HEIGHT = scaleY(NEWS_TOP_SEARCH_BUTTON_HEIGHT);
			
			// Text sizes follow the width factor only.
			LIST_ITEM_TEXT_SIZE_TITLE = scaleX(LIST_ITEM_TEXT_SIZE_TITLE);
			LIST_ITEM_TEXT_SIZE_LOCATION = scaleX(LIST_ITEM_TEXT_SIZE_LOCATION);
			LIST_ITEM_TEXT_SIZE_USERNAME = scaleX(LIST_ITEM_TEXT_SIZE_USERNAME);
			LIST_ITEM_TEXT_SIZE_UPLOAD_TIME = scaleX(LIST_ITEM_TEXT_SIZE_UPLOAD_TIME);
			LIST_ITEM_TEXT_SIZE_COMMENT = scaleX(LIST_ITEM_TEXT_SIZE_COMMENT);
			LIST_ITEM_TEXT_SIZE_INTERVAL = scaleX(LIST_ITEM_TEXT_SIZE_INTERVAL);
			
			VIDEO_INFO_SHARE_ICON_WIDTH = scaleX(VIDEO_INFO_SHARE_ICON_WIDTH);
			VIDEO_INFO_SHARE_ICON_HEIGHT = scaleY(VIDEO_INFO_SHARE_ICON_HEIGHT);
			VIDEO_INFO_THUMBNAIL_WIDTH = scaleX(VIDEO_INFO_THUMBNAIL_WIDTH);
			VIDEO_INFO_THUMBNAIL_HEIGHT = scaleY(VIDEO_INFO_THUMBNAIL_HEIGHT);
			
			BUTTON_ACCOUNT_TAB_WIDTH = scaleX(BUTTON_ACCOUNT_TAB_WIDTH);
			BUTTON_ACCOUNT_TAB_HEIGHT = scaleY(BUTTON_ACCOUNT_TAB_HEIGHT);
			ACCOUNT_BIND_WIDTH = scaleX(ACCOUNT_BIND_WIDTH);
			ACCOUNT_BIND_HEIGHT = scaleY(ACCOUNT_BIND_HEIGHT);
			
			BUTTON_VIDEO_RECORD_WIDTH = scaleX(BUTTON_VIDEO_RECORD_WIDTH);
			BUTTON_VIDEO_RECORD_HEIGHT = scaleY(BUTTON_VIDEO_RECORD_HEIGHT);
			
			STRETCH_TOP = scaleY(STRETCH_TOP);
			STRETCH_LAYOUT_HEIGHT = scaleY(STRETCH_LAYOUT_HEIGHT);
		}
	}
	
	/**
	 * Returns null for a null input; otherwise it returns a new ARGB_8888 bitmap of the same size,
	 * whose corners outside the rounded rectangle of the given radius are transparent. The input
	 * bitmap is only read.
	 */
	public static Bitmap createCornerBitmap(Bitmap bitmap, float radius)
	{
		if (bitmap == null)
		{
			return null;
		}
		
		Bitmap clippedBitmap = Bitmap.createBitmap(bitmap.getWidth(), 
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(clippedBitmap);
		Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		paint.setAntiAlias(true);
		// The opaque rounded rectangle drawn first acts as the mask for the next draw.
		canvas.drawRoundRect(rectF, radius, radius, paint);
		// SRC_IN keeps source pixels only where the canvas is already opaque, so the bitmap shows
		// inside the rounded shape and nothing is drawn at the corners. Swapping the two draws
		// would lose the clipping.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return clippedBitmap;
	}
	
	/**
	 * The width in pixels after initScale, or 640 before it.
	 */
	public static float get_screen_width() {
		return screen_width;
	}

	public static float get_screen_height() {
		return screen_height;
	}
	
	/**
	 * The 0.5 offset makes a later cast to int round to the nearest value instead of truncating:
	 * 21 * 0.75 = 15.75, plus 0.5 gives 16.25, which casts to 16 rather than 15.
	 */
	private static float scaleX(float x)
	{
		return x * scaleFactorX + 0.5f;
	}
	
	/**
	 * Same rounding offset as scaleX, using the height factor; 34 * 0.75 + 0.5 = 26.0.
	 */
	private static float scaleY(float y)
	{
		return y * scaleFactorY + 0.5f;
	}
}
