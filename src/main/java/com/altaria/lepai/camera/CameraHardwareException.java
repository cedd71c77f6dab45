package com.altaria.lepai.camera;

// This is the exception we throw when we cannot connect to the camera hardware.
public class CameraHardwareException extends Exception {
    /**
     * Keeps the underlying failure as the cause so callers can inspect it.
     */
    public CameraHardwareException(Throwable e) {
        super(e);
    }
}
