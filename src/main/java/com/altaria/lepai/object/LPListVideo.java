/*
 * One row of the recorded-video list, holding the video, its bitmap and whether the row is
 * selected. Selection starts false and is toggled through plain setters.
 */
package com.altaria.lepai.object;

import android.graphics.Bitmap;

/**
 * 已录制列表视频项
 */
public class LPListVideo {
	
	private LPVideo lpVideo = null;
	private Bitmap bitmap = null;
	
	private boolean myVideoChoose=false;
	
	public void setMyVideoChoose(boolean myVideoChoose) {
		this.myVideoChoose = myVideoChoose;
	}
	
	public boolean getMyVideoChoose() {
		return myVideoChoose;
	}
	
	public void setLpVideo(LPVideo lpVideo) {
		this.lpVideo = lpVideo;
	}
	
	public LPVideo getLpVideo() {
		return lpVideo;
	}
	
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
	
	public Bitmap getBitmap() {
		return bitmap;
	}
}
