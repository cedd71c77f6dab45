/*
 * Runs a one-second decelerating animation that moves the view along the camera's depth axis while
 * rotating it about Y by up to rotateDeg and fading it. Zoom-in moves depth from 10000 to 0 and
 * alpha from 0 to 1; zoom-out does the reverse. The transformation keeps the state it shows after
 * the animation ends.
 */
package com.altaria.lepai.object;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

/**
 * 3D扭转动画,3D移动动画
 */
public class CameraRotateAnimation extends Animation {
	public enum RotateType {
		TYPE_ZOOM_IN, TYPE_ZOOM_OUT
	}

	RotateType rotateType;
	int fromX, toX, fromY, toY;
	float rotateDeg;
	Camera camera = new Camera();
	int centerX, centerY;
	int absX, absY;

	public CameraRotateAnimation(RotateType rotateType, int fromX, int toX,
			int fromY, int toY, float disatnceDeg) {
		super();
		this.rotateType = rotateType;
		this.fromX = fromX;
		this.toX = toX;
		this.fromY = fromY;
		this.toY = toY;
		this.rotateDeg = disatnceDeg;
		// The center is half of the larger endpoint: fromX 0 and toX 480 give centerX 240.
		this.centerX = toX > fromX ? toX / 2 : fromX / 2;
		this.centerY = toY > fromY ? toY / 2 : fromY / 2;
	}

	@Override
	public void initialize(int width, int height, int parentWidth,
			int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		// Set in initialize, so these override any duration or interpolator a caller set before
		// the animation started.
		setDuration(1000);
		setFillAfter(true);
		setInterpolator(new DecelerateInterpolator());
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// save and restore keep the translate and rotate calls from piling up across frames on the
		// reused Camera.
		camera.save();
		Matrix matrix = t.getMatrix();

		if (rotateType == RotateType.TYPE_ZOOM_IN) {
			camera.translate(0, 0, (1 - interpolatedTime) * 10000.0f);
			t.setAlpha(interpolatedTime);
		} else {
			camera.translate(0, 0, 10000.0f * interpolatedTime);
			t.setAlpha(1 - interpolatedTime);
		}

		camera.rotateY(rotateDeg * interpolatedTime);
		camera.getMatrix(matrix);

		// Moving the center to the origin makes the rotation pivot there. The postTranslate then
		// places it: zoom-in moves x from 2*centerX to centerX, so centerX 240 at t 0.5 gives 360,
		// while y goes from 0 to centerY. Zoom-out moves x from centerX to 2*centerX and y from
		// centerY to 0.
		matrix.preTranslate(-centerX, -centerY);

		if (rotateType == RotateType.TYPE_ZOOM_IN) {
			matrix.postTranslate(
					(int) (centerX * 2 * (1.0 - 0.5 * interpolatedTime)), centerY
							* interpolatedTime);
		} else {
			matrix.postTranslate((int) (centerX + centerX * interpolatedTime),
					centerY * (1 - interpolatedTime));
		}

		camera.restore();
		super.applyTransformation(interpolatedTime, t);
	}
}
