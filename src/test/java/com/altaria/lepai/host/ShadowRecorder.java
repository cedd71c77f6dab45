/*
 * Extends Robolectric's MediaRecorder shadow so that stop, after the shadow's own stop, writes 64
 * KiB of zero bytes to the output path that was set.
 */
package com.altaria.lepai.host;

import android.media.MediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * Device part for Robolectric, not app code: a recorder that, like a device's, leaves a file at
 * the output path when stopped (Robolectric's own recorder writes nothing).
 */
@Implements(MediaRecorder.class)
public class ShadowRecorder extends ShadowMediaRecorder {

	@Implementation
	@Override
	protected void stop() {
		super.stop();
		try {
			FileOutputStream out = new FileOutputStream(getOutputPath());
			out.write(new byte[64 * 1024]);
			out.close();
		} catch (IOException e) {
			// stop declares no IOException, so a write failure is rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}
}
