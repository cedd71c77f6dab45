/*
 * Answers every CamcorderProfile.get call with a profile built by
 * ShadowCamcorderProfile.createProfile, whatever quality is asked for.
 */
package com.altaria.lepai.host;

import android.media.CamcorderProfile;
import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;

/**
 * Device part for Robolectric, not app code: the back camera's recording profiles. Robolectric
 * knows no camera, so CamcorderProfile.get(quality) gave null; this answers a small 3gp profile.
 */
@Implements(CamcorderProfile.class)
public class ShadowCamcorder extends ShadowCamcorderProfile {

	@Implementation
	protected static CamcorderProfile get(int quality) {
		// The requested quality is passed through so the profile reports it; format, codecs, bit
		// rates, frame rate and the 176 by 144 size stay fixed.
		return createProfile(30, quality, MediaRecorder.OutputFormat.THREE_GPP,
				MediaRecorder.VideoEncoder.H263, 56000, 15, 176, 144,
				MediaRecorder.AudioEncoder.AMR_NB, 12200, 8000, 1);
	}
}
