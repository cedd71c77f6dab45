/*
 * Shows a full-screen splash while a background thread appends to a stored statistics string and
 * initializes ScaleUtil and local and remote TempData. It then posts INIT_SUCCESS, and the handler
 * opens ActivityMain with a push-up animation and finishes. INIT_FAILED only shows a toast.
 */
package com.altaria.lepai;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ImageView;

import com.altaria.lepai.data.DataPreferenceHelp;
import com.altaria.lepai.data.TempData;
import com.altaria.lepai.net.STAT;
import com.altaria.lepai.utils.NotifyUtil;
import com.altaria.lepai.utils.ScaleUtil;

public class ActivityWelcome extends Activity {

	private static final int INIT_SUCCESS = 0;
	private static final int INIT_FAILED = 1;

	/**
	 * Created with the activity on the UI thread, so messages from the init thread are handled
	 * there.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case INIT_SUCCESS:
				Intent mainIntent = new Intent(ActivityWelcome.this,
						ActivityMain.class);
				ActivityWelcome.this.startActivity(mainIntent);
				ActivityWelcome.this.overridePendingTransition(
						R.anim.anim_push_up_in, R.anim.anim_push_up_out);
				ActivityWelcome.this.finish();
				break;
			case INIT_FAILED:
				NotifyUtil.Toasts.showSingleToast(ActivityWelcome.this,
						"init data failed!");
				break;
			default:
				break;
			}
		};
	};

	private ImageView mImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		new Thread(new Runnable() {

			@Override
			public void run() {
				init();
				// Sent only after init returns; if init throws, the thread ends without a message
				// and the splash stays.
				mHandler.sendEmptyMessage(INIT_SUCCESS);

			}
		}).start();
		STAT.Statistics(STAT.ID_START);
	}

	private void init() {

		// 记录统计
		String statistics = DataPreferenceHelp.getStatisticsString(this);
		// Example: a stored "00" becomes "000", and a missing value becomes "0", so the string
		// grows by one character per run.
		if (statistics == null) {
			statistics = "0";
		} else {
			statistics += "0";
		}
		DataPreferenceHelp.saveStatisticsString(this, statistics);

		ScaleUtil.initScale(this);

		TempData.initLocal(this);

		TempData.initRemote(this);
	}

	/**
	 * super is never called, so back and every other key get no default handling during the
	 * splash.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys are ignored on the welcome screen.
		return false;
	}
}
