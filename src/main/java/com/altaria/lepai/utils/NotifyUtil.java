/*
 * Gathers static helpers that screens call for user feedback: status-bar notifications under fixed
 * ids, a lazily built pool of four water-drop sounds, centred toasts, and dialogs. The
 * network-warning dialog and the progress dialog live in static fields, so repeated calls reuse a
 * showing instance instead of stacking copies. The login and register dialogs check their fields
 * through StringUtil, put up the progress dialog, then pass the input and the caller's Handler to
 * LoginManager or RegisterManager. That progress dialog stays up until cancelSleepDialog is called
 * or the user cancels it.
 */
package com.altaria.lepai.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.altaria.lepai.R;
import com.altaria.lepai.data.DataPreferenceHelp;
import com.altaria.lepai.data.TempData;
import com.altaria.lepai.logger.Logger;
import com.altaria.lepai.net.LoginManager;
import com.altaria.lepai.net.RegisterManager;
import com.altaria.lepai.service.UploadService;

import java.util.HashMap;
import java.util.Random;

public class NotifyUtil {

	private static Logger logger = Logger.getLogger(NotifyUtil.class.getName());

	/**
	 * @Description : 在状态栏显示用于显示运行/上传/下载的通知栏...
	 */
	public static class Notifications {
		/**
		 * Fixed ids let a later showNotification with the same id replace that notification, and
		 * let cancelNotification remove it, so the three values must stay distinct.
		 */
		public static final int NOTIFY_RUNNING_ID = 0;
		public static final int NOTIFY_DOWNLOAD_ID = 1;
		public static final int NOTIFY_UPLOAD_ID = 2;

		/**
		 * @param notifyId
		 *            : the notification id
		 * @param iconId
		 *            : icon on the notification is displayed
		 * @param tickerText
		 *            : the text that flows by in the status bar when the
		 *            notification first activates, also used as the
		 *            expanded message title
		 * @param contentDetail
		 *            : the expanded message text
		 * @param intent
		 *            : the intent to launch when the user clicks the expanded
		 *            notification
		 * @param notifyFlags
		 *            : the notification flags
		 */
		public static void showNotification(Context context, int notifyId,
				int iconId, String tickerText, String contentDetail,
				Intent intent, int notifyFlags) {

			NotificationManager mNotificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = new Notification(iconId, tickerText,
					System.currentTimeMillis());
			// The request code is the notification id, and FLAG_UPDATE_CURRENT makes a repeat call
			// for the same id refresh the extras of the existing PendingIntent instead of keeping
			// the old ones.
			PendingIntent pendingIntent = PendingIntent.getActivity(context,
					notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			// The caller's flags replace the notification's flags outright rather than being
			// merged with any defaults.
			notification.flags = notifyFlags;
			// tickerText serves twice: it scrolls in the status bar and is also the expanded
			// title.
			notification.setLatestEventInfo(context, tickerText, contentDetail,
					pendingIntent);
			mNotificationManager.notify(notifyId, notification);
		}

		/**
		 * @Description : 由notifyId取消指定notification
		 */
		public static void cancelNotification(Context context, int notifyId) {
			NotificationManager mNotificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancel(notifyId);
		}

		/**
		 * @Description : 取消所有由该应用发出的notification
		 */
		public static void cancelAllNotification(Context context) {
			NotificationManager mNotificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			// NotificationManager.cancelAll removes only notifications posted by this app, across
			// all three ids.
			mNotificationManager.cancelAll();
		}
	}

	/**
	 * 声音文件资源存放在res/raw/目录下;
	 * 
	 */
	public static class Sounds {
		/** 声音数量 */
		private static final int INT_SOUNDS_COUNT = 4;
		/**
		 * Both stay null until the first playSoundWaterDrop call builds them through initSounds.
		 */
		private static SoundPool mSoundPool;
		private static HashMap<Integer, Integer> mSoundPoolMap;

		private static void initSounds(Context context) {
			// The pool allows up to four streams at once on the music stream, one per sample.
			mSoundPool = new SoundPool(INT_SOUNDS_COUNT,
					AudioManager.STREAM_MUSIC, 100);
			mSoundPoolMap = new HashMap<Integer, Integer>();
			// Keys 0 to 3 map to the sample ids that SoundPool.load returns; loading is
			// asynchronous, so a sample may not be ready right after this call.
			mSoundPoolMap.put(0, mSoundPool.load(context, R.raw.water_drop_1, 1));
			mSoundPoolMap.put(1, mSoundPool.load(context, R.raw.water_drop_2, 1));
			mSoundPoolMap.put(2, mSoundPool.load(context, R.raw.water_drop_3, 1));
			mSoundPoolMap.put(3, mSoundPool.load(context, R.raw.water_drop_4, 1));
		}

		private static void playTone(Context context, final int soundId) {
		}

		/**
		 * @Description : 随机播放一个水滴声音
		 * @param context
		 */
		public static void playSoundWaterDrop(final Context context) {
			// The pool is built only when either field is null, so it is normally created once and
			// then reused by later calls.
			if (mSoundPoolMap == null || mSoundPool == null) {
				initSounds(context);
			}

			new Thread(new Runnable() {

				@Override
				public void run() {
					Random random = new Random();
					// nextInt(4) yields 0 to 3, matching the map keys; for example 2 selects the
					// sample loaded from water_drop_3.
					int randomSoundId = random.nextInt(INT_SOUNDS_COUNT);

					playTone(context, randomSoundId);
				}
			}).start();
		}
	}

	/**
	 * @Description : Toast 封装类,各种Toast格式封装...
	 */
	public static class Toasts {

		/**
		 * @param content
		 *            : Toast显示内容
		 * @param duration
		 *            : LENGTH_SHORT/LENGTH_LONG
		 */
		public static void showSingleToast(Context context, String content,
				int duration) {
			Toast toast = Toast.makeText(context, content, duration);
			// CENTER_VERTICAL with zero offsets puts the toast mid-screen instead of at the
			// default bottom position.
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();
		}

		/**
		 * @param content
		 *            : Toast显示内容
		 */
		public static void showSingleToast(Context context, String content) {
			// Uses the short duration when the caller gives none.
			showSingleToast(context, content, Toast.LENGTH_SHORT);
		}
	}

	/**
	 * @Description : 各种Dialog格式封装,例如登陆注册对话框,等对话框
	 */
	public static class Dialogs {

		/**
		 * Static, so one instance of each dialog is shared across calls and activities; the fields
		 * keep the last dialog even after it is dismissed.
		 */
		private static AlertDialog alertDialogWifiAnd3G;
		private static ProgressDialog mSleepProgressDialog;

		public static void cancelDialogWifiAnd3G() {
			if (alertDialogWifiAnd3G != null) {
				alertDialogWifiAnd3G.dismiss();
			}
		}

		public static void showWiFiAnd3GUnvaliable(final Activity activity) {
			// A dialog that is not showing is built again with the activity passed in, so it never
			// stays tied to an activity that is gone. A showing one is left as it is.
			if (alertDialogWifiAnd3G == null || !alertDialogWifiAnd3G.isShowing()) {
				try {
					DialogInterface.OnClickListener positiveBtnClickListener = new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Opens the system wireless settings screen; NEW_TASK starts it as a
							// separate task.
							Intent intent = new Intent();
							intent.setAction(Settings.ACTION_WIRELESS_SETTINGS);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							activity.startActivity(intent);
						}
					};
					alertDialogWifiAnd3G = new AlertDialog.Builder(activity)
							.setTitle(activity.getString(R.string.Dialog_Title))
							.setMessage("检测到您的网络尚未启动>_<")
							.setPositiveButton("启动无线网络", positiveBtnClickListener)
							.create();
				} catch (Exception e) {
				}
				alertDialogWifiAnd3G.show();
			} else {
				if (!alertDialogWifiAnd3G.isShowing())
					alertDialogWifiAnd3G.show();
			}
		}

		public static void showExitDialog(final Activity activity) {
			DialogInterface.OnClickListener positiveBtnClickListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The upload service is stopped before the process exits.
					activity.stopService(new Intent(activity,
							UploadService.class));

					String statString = null;
					// The app's statistics marker is appended to any stored statistics string,
					// then "Z" is added; for example, stored "x" with marker "y" is saved as
					// "xyZ", and with nothing stored it is saved as "yZ".
					if ((statString = DataPreferenceHelp
							.getStatisticsString(activity)) == null) {
						statString = TempData.StringTemp.STATISTICS;
					} else {
						statString += TempData.StringTemp.STATISTICS;
					}
					statString += "Z";

					DataPreferenceHelp.saveStatisticsString(activity,
							statString);
					// After saving, the activity finishes and System.exit(1) ends the whole
					// process; the negative button has no listener, so it only closes the dialog.
					Thread.currentThread().interrupt();
					activity.finish();
					System.exit(1);
				}
			};

			new android.app.AlertDialog.Builder(
					activity)
					.setTitle(activity.getString(R.string.Exit_Dialog_Title))
					.setMessage(activity.getString(R.string.Exit_Dialog_Content))
					.setPositiveButton(
							activity.getString(R.string.Exit_Dialog_Button_Positive),
							positiveBtnClickListener)
					.setNegativeButton(
							activity.getString(R.string.Exit_Dialog_Button_Negative),
							null).show();
		}

		/**
		 * @Description : 显示一个进度条加载对话框
		 */
		public static void showSleepDialog(Context context) {
			showSleepDialog(context, null);
		}

		public static void showSleepDialog(Context context, String info) {
			// A null message falls back to the default sleep-dialog string.
			if (info == null) {// 检查info是否为空(使用默认值)
				info = context.getString(R.string.Sleep_Dialog_Message);
			}
			// A dialog already showing keeps its original message, and the new info is ignored;
			// otherwise a fresh dialog is created with indeterminate set to false and cancelable
			// set to true.
			if (mSleepProgressDialog != null) {
				if (mSleepProgressDialog.isShowing()) {// 如果正在显示,则不做操作
					/* doNothing */
				} else {// 如果不在显示,重新new并且显示
					mSleepProgressDialog = ProgressDialog.show(context, null,
							info, false, true);
				}
			} else {/* 如果为空,直接new并且显示 */
				mSleepProgressDialog = ProgressDialog.show(context, null, info,
						false, true);
			}
		}

		public static void cancelSleepDialog(Context context) {
			if (mSleepProgressDialog != null) {
				if (mSleepProgressDialog.isShowing()) {
					// Only a showing dialog is cancelled; the context argument is not used.
					mSleepProgressDialog.cancel();
				}// 如果未显示,不做操作
			}// 如果为空,不做操作
		}

		/**
		 * @Description : 显示登陆对话框
		 */
		public static void showLoginDialog(final Handler handler,
				final Context context, final int WHAT_REGISTER_SUCCESS,
				final int WHAT_REGISTER_FAILED, final int WHAT_CHECK_SUCCESS,
				final int WHAT_CHECK_FAILED) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with no parent, so the view takes its layout from the dialog it is placed
			// in.
			View view = inflater.inflate(R.layout.dialog_login, null);

			final EditText usernameEditText = (EditText) view
					.findViewById(R.id.EditText_DialogLogin_Login_Username);
			final EditText passwordEditText = (EditText) view
					.findViewById(R.id.EditText_DialogLogin_Login_Password);

			new AlertDialog.Builder(context).setTitle("请先登录56网").setView(view)
					.setPositiveButton("登录", new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							String strUsername = usernameEditText.getText()
									.toString();
							String strPasswd = passwordEditText.getText()
									.toString();

							// Checks run in order: both fields non-empty, then username format,
							// then password format. The first failure shows a toast and stops.
							// AlertDialog buttons close the dialog either way, so the user must
							// reopen it to retry.
							if (!TextUtils.isEmpty(strUsername)
									&& !TextUtils.isEmpty(strPasswd)) {
								if (!StringUtil
										.isRegisterUsernameRight(strUsername)) {
									Toasts.showSingleToast(
											context,
											context.getString(R.string.Tips_Input_UsernameError));
								} else if (!StringUtil
										.isRegisterPasswdRight(strPasswd)) {
									Toasts.showSingleToast(
											context,
											context.getString(R.string.Tips_Input_PasswordError));
								} else {
									Dialogs.showSleepDialog(
											context,
											context.getString(R.string.Tips_Login_Doing));

									// The credentials and handler are stored on the shared
									// LoginManager instance before Login is called on it.
									LoginManager.getInstance().setParams(
											strUsername, strPasswd, handler);
									LoginManager.getInstance().Login(context);
								}
							} else {
								Toasts.showSingleToast(
										context,
										context.getString(R.string.Tips_Input_MustNotBeNull));
							}
						}
					}).setNegativeButton("注册", new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The four message codes are passed through unchanged to the register
							// dialog.
							showRegisterDialog(context, handler,
									WHAT_REGISTER_SUCCESS, WHAT_REGISTER_FAILED,
									WHAT_CHECK_SUCCESS, WHAT_CHECK_FAILED);
						}
					}).show();
		}

		public static void showRegisterDialog(final Context context,
				final Handler handler, final int WHAT_REGISTER_SUCCESS,
				final int WHAT_REGISTER_FAILED, final int WHAT_CHECK_SUCCESS,
				final int WHAT_CHECK_FAILED) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.dialog_register, null);

			final EditText usernameEditText = (EditText) view
					.findViewById(R.id.EditText_DialogRegister_Username);
			final EditText passwordEditText = (EditText) view
					.findViewById(R.id.EditText_DialogRegister_Password);
			final EditText passwordEditText2 = (EditText) view
					.findViewById(R.id.EditText_DialogRegister_Password2);
			final EditText emailEditText = (EditText) view
					.findViewById(R.id.EditText_DialogRegister_Email);

			new AlertDialog.Builder(context).setTitle("注册56网").setView(view)
					.setPositiveButton("注册", new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							String strUsername = usernameEditText.getText()
									.toString();
							String strPasswd = passwordEditText.getText()
									.toString();
							String strPasswd2 = passwordEditText2.getText()
									.toString();
							String strEmail = emailEditText.getText()
									.toString();

							// All four fields must be non-empty before any format check runs.
							if (!TextUtils.isEmpty(strUsername)
									&& !TextUtils.isEmpty(strPasswd)
									&& !TextUtils.isEmpty(strPasswd2)
									&& !TextUtils.isEmpty(strEmail)) {
								if (!StringUtil
										.isRegisterUsernameRight(strUsername)) {
									Toasts.showSingleToast(
											context,
											context.getString(R.string.Tips_Input_UsernameError));
								} else if (!StringUtil
										.isRegisterPasswdRight(strPasswd)
										|| !strPasswd.equals(strPasswd2)) {
									Toasts.showSingleToast(
											context,
											context.getString(R.string.Tips_Input_PasswordError));
								} else {
									Dialogs.showSleepDialog(
											context,
											context.getString(R.string.Tips_Register_Doing));

									// strPasswd2 equals strPasswd at this point. The four message
									// codes go to RegisterManager, and check() is called on it
									// instead of a register step.
									RegisterManager
											.getInstance()
											.setParams(strUsername, strPasswd2,
													strEmail, handler,
													WHAT_REGISTER_SUCCESS,
													WHAT_REGISTER_FAILED,
													WHAT_CHECK_SUCCESS,
													WHAT_CHECK_FAILED);
									RegisterManager.getInstance().check();
								}
							} else {
								Toasts.showSingleToast(
										context,
										context.getString(R.string.Tips_Input_MustNotBeNull));
							}
						}
					}).setNegativeButton("取消", new OnClickListener() {

						// Cancel only closes the dialog; nothing entered is kept.
						@Override
						public void onClick(DialogInterface dialog, int which) {
							/* doNothing */
						}
					}).show();
		}
	}

}
