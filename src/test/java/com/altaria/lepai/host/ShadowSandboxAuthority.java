/*
 * Replaces SdkSandboxActivityAuthority.isSdkSandboxActivityIntent with a static answer of false
 * for any context and intent, so launches through LocalActivityManager take the ordinary activity
 * path.
 */
package com.altaria.lepai.host;

import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric host fix-up, not app code. On SDK 35 LocalActivityManager (ScreenService, ActivityMain
 * is an ActivityGroup) starts children through ActivityThread.performLaunchActivity, which asks this
 * class with a null context and fails; no intent here is for an SDK sandbox activity.
 */
@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
public class ShadowSandboxAuthority {

	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		// Neither argument is read, so a null context never reaches a check that would fail on it.
		return false;
	}
}
