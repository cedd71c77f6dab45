/*
 * Overlay that lets the user either record a new video or pick an existing one, and then hands the
 * file to the publish screen. Each button starts a child activity. onActivityResult makes sure an
 * existing file path is stored in preferences, where ActivityPublish reads it, and then jumps the
 * main activity to its center screen. If nothing usable came back, it goes back instead.
 */
package com.altaria.lepai;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.altaria.lepai.data.DataPreferenceHelp;
import com.altaria.lepai.data.TempData;
import com.altaria.lepai.logger.Logger;
import com.altaria.lepai.net.STAT;
import com.altaria.lepai.screens.Screen;
import com.altaria.lepai.screens.ScreenService;
import com.altaria.lepai.utils.NotifyUtil;
import com.altaria.lepai.utils.OtherUtil;
import com.altaria.lepai.utils.StringUtil;

import java.io.File;

/**
 * 弹出选择框
 */
public class ActivityPublishPop extends Screen implements View.OnClickListener {
	// 日志对象
	private static Logger logger = Logger.getLogger(ActivityPublishPop.class
			.getName());
	/**
	 * Request codes that onActivityResult switches on to tell the picker result from the recorder
	 * result.
	 */
	public final static int ACTIVITY_RESULT_VIDEO_CHOOSE = 0;
	public final static int ACTIVITY_RESULT_VIDEO_RECORD = 1;
	// 屏幕管理
	ScreenService mScreenService = ScreenService.getInstance();
	// 布局对象
	private LinearLayout mMainLayout;
	private Button mChooseButton;
	private Button mRecordButton;

	public ActivityPublishPop() {
		// Registers as a TYPE_POP screen keyed by its canonical class name.
		super(Screen.ScreenType.TYPE_POP, ActivityPublishPop.class.getCanonicalName());
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_publish_pop);
		TempData.StringTemp.addStatistics("3");
		mMainLayout = (LinearLayout) findViewById(R.id.Layout_ActivityPublishPop_Pop);
		mChooseButton = (Button) findViewById(R.id.Button_ActivityPublishPop_Choose);
		mRecordButton = (Button) findViewById(R.id.Button_ActivityPublishPop_Record);
		mChooseButton.setOnClickListener(this);
		mRecordButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.Button_ActivityPublishPop_Record:
			// 先判断sdcard容量是否足够
			if (!OtherUtil.isSDcardSpaceEnough()) {
				NotifyUtil.Toasts.showSingleToast(getParent(),
						getString(R.string.SDcard_Unmounted_0r_NoSpace));
				break;
			}
			STAT.Statistics(STAT.ID_VIDEO_RECORD);
			// 先跳到录像
			Intent intentPreview = new Intent(this, ActivityVideoRecord.class);
			// With FLAG_ACTIVITY_CLEAR_TOP, if a recorder is already in the task, the activities
			// above it are finished instead of a second recorder being stacked.
			intentPreview
					.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intentPreview,
					ACTIVITY_RESULT_VIDEO_RECORD);
			break;
		case R.id.Button_ActivityPublishPop_Choose:
			STAT.Statistics(STAT.ID_VIDEO_CHOOSE);
			 Intent intent = new Intent(Intent.ACTION_PICK); 
			 intent.setType("video/*"); 
			 startActivityForResult(Intent.createChooser(intent, null), ACTIVITY_RESULT_VIDEO_CHOOSE);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		logger.debug("requestCode=" + requestCode + ",resultCode=" + resultCode);
		switch (requestCode) {
		case ACTIVITY_RESULT_VIDEO_CHOOSE:
			try {
				// A null intent or URI, an unresolvable path or a missing file all land in the
				// catch, which goes back instead of jumping.
				Uri uri = data.getData();
				if (uri == null) {
					throw new Exception();
				}
				String path = StringUtil.getVideoFilePathFromUri(this, uri);
				logger.debug("videoUri=" + uri + ",filePath=" + path);
				if (path == null || !new File(path).exists()) {
					throw new Exception();
				}
				DataPreferenceHelp.saveUploadLastFilePath(this, path);
				ScreenService.getInstance().getMainActivity().jumpToCenter();
			} catch (Exception e) {
				ScreenService.getInstance().back();
			}
			break;
		case ACTIVITY_RESULT_VIDEO_RECORD:
			// The recorder's result intent is not read here; the path is taken from preferences,
			// so recording must have saved it there.
			String filePath = DataPreferenceHelp.getUploadLastFilePath(this);
			if (filePath == null || !new File(filePath).exists()) {
				ScreenService.getInstance().back();
			} else {
				ScreenService.getInstance().getMainActivity().jumpToCenter();
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
