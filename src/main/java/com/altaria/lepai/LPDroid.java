/*
 * Stores itself in a static field when constructed, so getContext returns the application object
 * anywhere after start-up; onCreate caches the package name and manager.
 */
package com.altaria.lepai;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

public class LPDroid extends Application {
	private static LPDroid instance;
	private static String packageName;
	private static PackageManager packageManager;

	public LPDroid() {
		instance = this;
	}

	public void onCreate() {
		super.onCreate();
		packageManager = instance.getPackageManager();
		packageName = instance.getPackageName();
	}

	public static Context getContext() {
		return instance;
	}
}
