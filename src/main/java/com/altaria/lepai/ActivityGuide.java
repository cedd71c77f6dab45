/*
 * Shows a full-screen guide of two images whose heights come from ScaleUtil, then closes itself
 * with a fade-out when its root layout gets a touch. Key events are not passed to the activity's
 * own handling, so touching the page is the route to finish().
 */
package com.altaria.lepai;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.altaria.lepai.utils.ScaleUtil;

public class ActivityGuide extends Activity implements View.OnTouchListener
{

	LinearLayout mMainLayout;

	ImageView mBottomImageView;

	ImageView mTopImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);

		mMainLayout = (LinearLayout) findViewById(R.id.Layout_ActivityGuide);
		mBottomImageView = (ImageView) findViewById(R.id.ImageView_Guide_bottom);
		mTopImageView = (ImageView) findViewById(R.id.ImageView_Guide_top);

		//设置引导页的图片
		LinearLayout.LayoutParams mBottomImageLayoutParams = (LinearLayout.LayoutParams) mBottomImageView.getLayoutParams();
		// The float sizes are truncated to whole pixels by the int cast, and the setLayoutParams
		// calls below make the new heights take effect.
		mBottomImageLayoutParams.height = (int) ScaleUtil.IMAGE_GUIDE_BOTTOM_HEIGHT;
		LinearLayout.LayoutParams mTopLayoutParams = (LinearLayout.LayoutParams) mTopImageView.getLayoutParams();
		mTopLayoutParams.height = (int) ScaleUtil.IMAGE_GUIDE_TOP_HEIGHT;
		mBottomImageView.setLayoutParams(mBottomImageLayoutParams);
		mTopImageView.setLayoutParams(mTopLayoutParams);

		//监听touch事件
		mMainLayout.setOnTouchListener(this);

	}

	/**
	 * Each event this listener receives builds and starts a fresh fade-out on the root layout, and
	 * finish() runs when that animation ends. Returning false leaves the event unconsumed.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		//淡出后关闭引导页
		Animation mAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		mAnimation.setAnimationListener(new Animation.AnimationListener()
		{

			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				finish();
			}
		});
		mMainLayout.startAnimation(mAnimation);
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return false;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// super is not called, so key events, the back key included, skip this activity's normal
		// key handling and do not close the guide.
		return false;
	}

}
