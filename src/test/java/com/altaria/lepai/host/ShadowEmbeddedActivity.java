/*
 * Changes getParent for every Activity under Robolectric: the shadow's own answer is used when
 * set, otherwise the real activity's private mParent is read by reflection.
 */
package com.altaria.lepai.host;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric host fix-up, not app code. ShadowActivity.getParent() answers only its own field, so a
 * screen embedded by LocalActivityManager got null; this falls back to the activity's real mParent.
 */
@Implements(Activity.class)
public class ShadowEmbeddedActivity extends ShadowActivity {

	@Implementation
	@Override
	protected Activity getParent() {
		Activity parent = super.getParent();
		// When both are unset the answer is still null.
		return parent != null ? parent : (Activity) ReflectionHelpers.getField(realActivity, "mParent");
	}
}
