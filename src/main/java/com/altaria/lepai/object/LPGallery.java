/*
 * Gallery view whose (Context, AttributeSet) constructor lets layouts inflate it from XML.
 */
package com.altaria.lepai.object;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * 周边页面的视频图廊，由 activity_around 布局生成
 */
public class LPGallery extends Gallery {

	public LPGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
