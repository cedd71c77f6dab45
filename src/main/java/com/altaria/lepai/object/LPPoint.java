/*
 * Links a video to its thumbnail bitmap and to the popup view that shows it. setBitmap and
 * getBitmap read and write the thumbnail field.
 */
package com.altaria.lepai.object;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Point-Video
 */
public class LPPoint {

	private LPVideo video;

	private Bitmap videoThumbnail;
	
	private View popView;// popView bind videoThumbnail

	public void setPopView(View popView) {
		this.popView = popView;
	}

	public View getPopView() {
		return popView;
	}

	public void setBitmap(Bitmap bitmap) {
		this.videoThumbnail = bitmap;
	}

	public void setVideo(LPVideo video) {
		this.video = video;
	}

	public Bitmap getBitmap() {
		return videoThumbnail;
	}

	public LPVideo getVideo() {
		return video;
	}
}
