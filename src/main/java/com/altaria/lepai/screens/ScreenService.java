/*
 * Hosts screens as child activities of ActivityMain's LocalActivityManager and places each one's
 * decor view into the main container FrameLayout. It keeps an ordered list of shown screens for
 * back navigation. setMainActivity must be called before any other method, since show, back,
 * destroy and the getters all go through mActivityMain. show starts or resumes an activity under
 * an id, attaches its view and appends the screen to the list. back drops the top two entries and
 * shows the earlier class again, which re-appends it.
 */
package com.altaria.lepai.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.altaria.lepai.ActivityMain;
import com.altaria.lepai.LPDroid;
import com.altaria.lepai.R;
import com.altaria.lepai.data.TempData;
import com.altaria.lepai.logger.Logger;
import com.altaria.lepai.utils.NotifyUtil;

import java.util.ArrayList;

/**
 * 页面控制服务类
 * 
 *
 */
public class ScreenService {
	
	private static Logger logger = Logger.getLogger(ScreenService.class.getName());
	/**
	 * Screens in the order shown; the last element is the current one. Showing a TYPE_HOME screen
	 * empties it first.
	 */
	private ArrayList<Screen> mScreenList = new ArrayList<Screen>();
	/**
	 * Created on the first getInstance call and shared by every caller afterwards.
	 */
	private static ScreenService instance;
	private ActivityMain mActivityMain;
	/**
	 * Static record of the decor view most recently attached to the container; show compares
	 * against it to avoid attaching the same view twice, and removeLastView clears it.
	 */
	private static View LAST_VIEW;
	
	/**
	 * get instance of ScreenService 
	 * 
	 * @return the instance of ScreenService
	 */
	public static ScreenService getInstance(){
		if(instance == null){
			instance = new ScreenService();
		}
		return instance;
	}
	
	/**
	 * 显示页面
	 * 
	 * @param cls 页面的class
	 * @param id 页面的id
	 * @param bundle 页面的参数 
	 * @param isClean 是否清理所有页面结构
	 * @param animation 页面动画
	 * @param intentFlag 系统预设Flag值，传-1则不作处理
	 * @return
	 */
	public Screen show(final Class<? extends Screen> cls,String id, Bundle bundle,
			boolean isClean, int animation, int intentFlag) {
		
		logger.info("class=" + cls.getCanonicalName() + ",id=" + id);
		// Default id is the canonical class name, which is also what destroy(Class) looks up, so
		// screens shown without an id can be destroyed by class.
		if(id == null) {
			id = cls.getCanonicalName();
		}
		
		Intent intent = new Intent(mActivityMain, cls);
		intent.putExtra(Screen._ID, id);
		intent.putExtras(bundle);

		// -1 keeps the intent's default flags; any other value replaces all flags, because
		// setFlags is used rather than addFlags.
		if(intentFlag != -1) {
			intent.setFlags(intentFlag);
		}
		
		View view = null;
		Screen screen = null;
		// The manager keys activities by id, so reusing an id can hand back an existing activity
		// and its window rather than a new one.
		Window window = mActivityMain.getLocalActivityManager().startActivity(
				id, intent);
		
		if (window != null) {
			
			//intent flags set to FLAG_ACTIVITY_CLEAR_TOP,when back the view will be the same with current view.
			//such as when the current screen is home then back to home screen,and when the current screen is view screen , back to view screen
			view = window.getDecorView();
			// Getting back the view already on top means that screen is showing; null is returned
			// and neither the container nor the list changes.
			if (LAST_VIEW != null && view == LAST_VIEW)
				return null;
			
			LAST_VIEW = view;
			FrameLayout frameLayout = (FrameLayout) mActivityMain
					.findViewById(R.id.Layout_ActivityMain_Container);
			// With isClean true only the new view stays attached; with false, as from
			// showScreenOverlay, it is stacked over the existing views.
			if (isClean) {
				frameLayout.removeAllViews();
			}
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
					FrameLayout.LayoutParams.FILL_PARENT);
			frameLayout.addView(view, lp);
			frameLayout.setBackgroundDrawable(TempData.ImageTemp.BACKGROUND_TILTED_STRIPES);
			// 0 means no animation; any other value is loaded as an animation resource id.
			if (animation != 0) {
				view.startAnimation(AnimationUtils.loadAnimation(
						getMainActivity(), animation));
			}
			
			// Fetched by the same id it was started with; the cast holds because cls must extend
			// Screen.
			screen = (Screen) mActivityMain.getLocalActivityManager()
					.getActivity(id);
			/** if screenType is TYPE_HOME,the whole screen struc is clean and from here on*/
			if(screen.screenType == Screen.ScreenType.TYPE_HOME){
				mScreenList.clear();
			}
			// Added without a duplicate check, so the same screen can appear more than once in the
			// list.
			mScreenList.add(screen);		
		}
		
		return screen;
	}

	/**
	 * 显示页面，无参数
	 * 
	 * @param cls 页面的class
	 * @return
	 */
	public Screen show(final Class<? extends Screen> cls) {
		/** when show a new screen ,no matter what bandle it is*/
		return show(cls, null, new Bundle(), true, 0, -1);
	}

	/**
	 * 显示页面
	 * 
	 * @param cls 页面的class
	 * @param bundle 页面的参数 
	 * @return
	 */
	public Screen show(final Class<? extends Screen> cls, Bundle bundle) {
		/** when show a new screen ,no matter what bandle it is*/
		return show(cls, null, bundle, true, 0, -1);
	}
	
	/**
	 * 显示页面
	 * 
	 * @param cls 页面的class
	 * @param bundle 页面的参数 
	 * @param intentFlag 系统预设Flag值，传-1则不作处理
	 * @return
	 */
	public Screen show(final Class<? extends Screen> cls, Bundle bundle,int intentFlag) {
		/** when show a new screen ,no matter what bandle it is*/
		return show(cls, null, bundle, true, 0, intentFlag);
	}
	
	/**
	 * 在原页面基础上显示新页面
	 * 
	 * @param cls 页面的class
	 * @return
	 */
	public Screen showScreenOverlay(final Class<? extends Screen> cls){
		/** when show a new screen ,no matter what bandle it is*/
		return show(cls, null, new Bundle(), false, 0, -1);
	}
	
	/**
	 * 显示页面
	 * 
	 * @param cls 页面的class
	 * @param intentFlag 系统预设Flag值，传-1则不作处理
	 * @return
	 */
	public Screen show(final Class<? extends Screen> cls, int intentFlag) {
		// Replaces the container contents with no animation, using the class name as id.
		return show(cls, null, new Bundle(), true, 0, intentFlag);
	}


	/**
	 * 移除最后一个页面的view
	 * 
	 */
	public void removeLastView() {
		// Assumes the last list entry belongs to LAST_VIEW, so the view and its entry are removed
		// together.
		if (LAST_VIEW != null) {
			FrameLayout layout = (FrameLayout) mActivityMain
					.findViewById(R.id.Layout_ActivityMain_Container);
			layout.removeView(LAST_VIEW);
			mScreenList.remove(mScreenList.size() - 1);
			// the removed view is no longer the last shown one, so showing it again adds it
			LAST_VIEW = null;
		}
	}

	/**
	 * 回退
	 * 
	 * @return
	 */
	public Screen back() {
		logger.debug("back, listSize=" + mScreenList.size());
		// Example with list [A, B, C]: preScreen is B, index 2 (C) is removed and then index 1
		// (B), leaving [A], and show(B's class) appends B to give [A, B]; removing the higher
		// index first keeps the lower index valid.
		int listSize = mScreenList.size();
		Screen preScreen = null;
		// Nothing recorded: the exit dialog is shown and null returned.
		if(listSize < 1){
			NotifyUtil.Dialogs.showExitDialog(getMainActivity());
			return preScreen;
		}
		
		if(listSize > 1){
			preScreen = mScreenList.get(listSize - 2);
			if (preScreen != null) {
				mScreenList.remove(listSize - 1);
				mScreenList.remove(listSize - 2);
				return show(preScreen.getClass());
			}
		}
		// Reached with a single entry, or a null entry below the top: the exit dialog is shown and
		// null returned.
		NotifyUtil.Dialogs.showExitDialog(getMainActivity());
		
		return preScreen;
	}

	/**
	 * run thread on ui thread
	 * 
	 * @param runnable
	 * @throws Exception
	 */
	public void runOnUiThread(Runnable runnable) throws Exception {
		// Fails with a checked Exception, using a string resource as its message, until
		// setMainActivity has been called.
		if (mActivityMain == null){
			/** Activity被设成NULL */
			throw new Exception(LPDroid
					.getContext().getString(R.string.NULL_ActivityMain));
		}
		mActivityMain.runOnUiThread(runnable);
	}

	/**
	 * destroy the screen by id
	 * 
	 * @param id the id of the screen
	 * @return
	 */
	public boolean destroy(String id) {
		// destroyActivity returns the destroyed activity's window, so true means an activity was
		// registered under this id; the true argument asks it to finish.
		return mActivityMain.getLocalActivityManager().destroyActivity(id, true) != null;
	}
	
	/**
	 * destroy the screen by class 
	 * 
	 * @param cls the class Of the screen
	 * @return
	 */
	public boolean destroy(Class<? extends Screen> cls) {
		// Matches only screens shown under the default id; a screen shown with a custom id must be
		// destroyed through destroy(String).
		return mActivityMain.getLocalActivityManager().destroyActivity(cls.getCanonicalName(), true) != null;
	}
	
	/**
	 * get the current screen
	 * 
	 * @return the current screen
	 */
	public Screen getCurrentScreen() {
		// Asks the manager directly rather than the list, so the result can differ from
		// getLastScreen after removeLastView or an overlay.
		return (Screen) mActivityMain.getLocalActivityManager()
				.getCurrentActivity();
	}
	
	/**
	 * get the screen by id
	 * 
	 * @param id
	 * @return the screen with this id
	 */
	public Screen getScreen(String id) {
		return (Screen) mActivityMain.getLocalActivityManager().getActivity(id);
	}
	
	/**
	 * get the main activity
	 * 
	 * @return the main activity
	 */
	public ActivityMain getMainActivity() {
		return mActivityMain;
	}

	/**
	 * set the main activity
	 * 
	 * @param mainActivity
	 */
	public void setMainActivity(ActivityMain mainActivity) {
		this.mActivityMain = mainActivity;
	}
	
	/**
	 * get the last screen in screen list
	 * 
	 * @return the last screen
	 */
	public Screen getLastScreen(){
		Screen screen;
		// Returns null for an empty list; otherwise returns the most recently appended screen,
		// which after back is the one it re-showed.
		if(mScreenList == null){
			screen = null;
			mScreenList = new ArrayList<Screen>();
		} else if (mScreenList.isEmpty()) {
			screen = null;
		} else {
			screen = mScreenList.get(mScreenList.size() - 1);
		}
		
		return screen;
	}
}
