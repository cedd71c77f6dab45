/*
 * Base activity for every screen, built on MapActivity. Each screen carries a ScreenType and an
 * id, and ScreenService reads the type when it maintains its back list. Screens report no route
 * displayed and always allow the options menu.
 */
package com.altaria.lepai.screens;

import android.view.Menu;

import com.altaria.lepai.logger.Logger;
import com.google.android.maps.MapActivity;

/**
 * 页面基类
 * 
 * 
 */
public class Screen extends MapActivity implements IScreen {
	
	/**
	 * ScreenService clears its screen list whenever a TYPE_HOME screen is shown.
	 */
	public static enum ScreenType {
		TYPE_HOME, TYPE_VIEW, TYPE_POP
	}
	
	public static final String _ID = "id";
	protected ScreenType screenType;
	protected String screenId;
	private static Logger logger = Logger.getLogger(Screen.class.getName());
	
	/**
	 * Subclasses must supply the type here, because ScreenService reads screenType directly after
	 * starting the activity.
	 */
	protected Screen(ScreenType screenType, String screenId) {
		logger.info("Screen, type->" + screenType + ",screenId->" + screenId);
		this.screenType = screenType;
		this.screenId = screenId;
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
}
