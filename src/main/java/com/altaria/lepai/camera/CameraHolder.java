/*
 * Keeps one process-wide Camera. instance() creates the holder lazily, and open() opens the device
 * on first use and returns the same object on later calls. release() frees the device so that the
 * next open() opens it again. All three methods are synchronized on the holder.
 */
package com.altaria.lepai.camera;

import android.hardware.Camera;

/**
 * Holds the one camera device of the app. open() hands it out, release() gives it back.
 */
public class CameraHolder {

	private static CameraHolder sHolder;

	private Camera mCameraDevice;

	public static synchronized CameraHolder instance() {
		if (sHolder == null) {
			sHolder = new CameraHolder();
		}
		return sHolder;
	}

	public synchronized Camera open() throws CameraHardwareException {
		if (mCameraDevice == null) {
			try {
				mCameraDevice = Camera.open();
			} catch (RuntimeException e) {
				throw new CameraHardwareException(e);
			}
		}
		// Camera.open gives null on a device without a back camera.
		if (mCameraDevice == null) {
			throw new CameraHardwareException(null);
		}
		return mCameraDevice;
	}

	public synchronized void release() {
		if (mCameraDevice != null) {
			mCameraDevice.release();
			mCameraDevice = null;
		}
	}
}
