/*
 * Shows the signed-in username and lets the user log out or link and unlink Sina and Tencent Weibo
 * accounts. Each platform button reads the stored token for that platform: no token means link, a
 * token means unlink. Linking runs BindThread and unlinking runs UnbindThread; both post their
 * outcome to mAccountManagerHandler. That handler closes the waiting dialog, shows a toast and
 * relabels the buttons from the stored tokens. mUsername is read once in onCreate and is shared by
 * both threads.
 */
package com.altaria.lepai;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.altaria.lepai.data.DataPreferenceHelp;
import com.altaria.lepai.logger.Logger;
import com.altaria.lepai.net.HttpRequest;
import com.altaria.lepai.net.LogoutManager;
import com.altaria.lepai.net.STAT;
import com.altaria.lepai.net.Servers;
import com.altaria.lepai.net.threads.UnbindThread;
import com.altaria.lepai.object.LPAccessToken;
import com.altaria.lepai.screens.Screen;
import com.altaria.lepai.screens.ScreenService;
import com.altaria.lepai.utils.HandlerUtil;
import com.altaria.lepai.utils.NotifyUtil;

import org.json.JSONObject;

import weibo4andriod.Weibo;

/**
 * 帐户管理：显示当前帐户，注销，绑定/解除绑定新浪及腾讯微博
 */
public class ActivityAccountManager extends Screen implements View.OnClickListener {

	private static Logger logger = Logger.getLogger(ActivityAccountManager.class.getName());

	/**
	 * Message codes for mAccountManagerHandler; WHAT_UNBIND_RESULT is handed to UnbindThread,
	 * which sends it back with a result bundle.
	 */
	private final int WHAT_BIND_SUCCESS = 0;
	private final int WHAT_BIND_FAILED = 1;
	private final int WHAT_UNBIND_RESULT = 2;

	private TextView mUsernameTextView;
	private Button mLogoutButton;
	private Button mSinaButton;
	private Button mQQButton;

	private String mUsername;

	public ActivityAccountManager() {
		super(ScreenType.TYPE_HOME, ActivityAccountManager.class.getCanonicalName());
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_account_manager);

		mUsernameTextView = (TextView) findViewById(R.id.TextView_ActivityAccountManager_Username);
		mLogoutButton = (Button) findViewById(R.id.Button_ActivityAccountManager_Logout);
		mSinaButton = (Button) findViewById(R.id.Button_ActivityAccountManager_Binder_Tsina);
		mQQButton = (Button) findViewById(R.id.Button_ActivityAccountManager_Binder_Ttencent);

		// Read once here; BindThread and UnbindThread both use this copy as the user id sent to
		// the server.
		mUsername = DataPreferenceHelp.getUsername(this);
		mUsernameTextView.setText(mUsername);
		refreshBindButtons();

		mLogoutButton.setOnClickListener(this);
		mSinaButton.setOnClickListener(this);
		mQQButton.setOnClickListener(this);
	}

	/**
	 * 有保存的token显示解除绑定，否则显示绑定
	 */
	private void refreshBindButtons() {
		mSinaButton.setText(DataPreferenceHelp.getSinaLPAccessToken(this) == null ? R.string.Tips_Bind : R.string.Tips_UnBind);
		mQQButton.setText(DataPreferenceHelp.getQQLPAccessToken(this) == null ? R.string.Tips_Bind : R.string.Tips_UnBind);
	}

	/**
	 * Built on the main thread together with the activity, so handleMessage runs there. The sleep
	 * dialog is cancelled first for every message code, and refreshBindButtons runs last, so the
	 * labels already reflect a token that BindThread saved before posting or that is cleared
	 * below.
	 */
	private Handler mAccountManagerHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			NotifyUtil.Dialogs.cancelSleepDialog(getParent());
			switch (msg.what) {
			case WHAT_BIND_SUCCESS:
				NotifyUtil.Toasts.showSingleToast(getParent(), "绑定成功");
				break;
			case WHAT_BIND_FAILED:
				NotifyUtil.Toasts.showSingleToast(getParent(), "绑定失败>_<");
				break;
			case WHAT_UNBIND_RESULT:
				Bundle bundle = msg.getData();
				// 解除成功后清除保存的token
				if (bundle.getInt(UnbindThread.KEY_RESPONSE_CODE) == UnbindThread.STATUS_OK) {
					// Passing null through saveLPAccessToken clears the platform named by
					// KEY_FROM, so refreshBindButtons then shows Bind for it.
					saveLPAccessToken(bundle.getString(UnbindThread.KEY_FROM), null);
					NotifyUtil.Toasts.showSingleToast(getParent(), "解除绑定成功");
				} else {
					NotifyUtil.Toasts.showSingleToast(getParent(), "解除绑定失败>_<");
				}
				break;
			}
			refreshBindButtons();
		}

	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.Button_ActivityAccountManager_Logout:
			// Logout needs confirmation. On the positive button, LogoutManager.logout runs first,
			// then the stored account values are cleared, then the account screen is shown with
			// FLAG_ACTIVITY_CLEAR_TOP. The negative button has no listener and only dismisses the
			// dialog.
			new AlertDialog.Builder(getParent())
					.setTitle(getString(R.string.Dialog_Title))
					.setMessage(getString(R.string.Logout_Dialog_Message) + "\n"
							+ getString(R.string.Logout_Dialog_MessageHighlight))
					.setPositiveButton(getString(R.string.Logout_Dialog_Button_Positive),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									new LogoutManager(ActivityAccountManager.this).logout();
									DataPreferenceHelp.clearAccountValues(ActivityAccountManager.this);
									NotifyUtil.Toasts.showSingleToast(getParent(),
											getString(R.string.Logout_Dialog_LogoutSuccess));
									ScreenService.getInstance().show(ActivityAccount.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
								}
							}).setNegativeButton(getString(R.string.No), null).show();
			break;
		case R.id.Button_ActivityAccountManager_Binder_Tsina:
			// The token currently stored for the platform decides the action: null binds, any
			// token unbinds.
			bindOrUnbind(Servers.WeiboServer.VALUE_ADD_FROM_SINA,
					DataPreferenceHelp.getSinaLPAccessToken(this), STAT.ID_BIND_SINA_WEIBO);
			break;
		case R.id.Button_ActivityAccountManager_Binder_Ttencent:
			bindOrUnbind(Servers.WeiboServer.VALUE_ADD_FROM_QQ,
					DataPreferenceHelp.getQQLPAccessToken(this), STAT.ID_BIND_QQ_WEIBO);
			break;
		}
	}

	/**
	 * Only bind attempts are counted with STAT.Statistics. The sleep dialog shown here stays up
	 * until mAccountManagerHandler receives the thread's message.
	 */
	private void bindOrUnbind(String from, LPAccessToken lpAccessToken, int statId) {
		if (lpAccessToken == null) {
			STAT.Statistics(statId);
			NotifyUtil.Dialogs.showSleepDialog(getParent(), "绑定中...");
			new BindThread(from).start();
		} else {
			NotifyUtil.Dialogs.showSleepDialog(getParent(), "解除绑定中...");
			new UnbindThread(mUsername, from, WHAT_UNBIND_RESULT, mAccountManagerHandler).start();
		}
	}

	/**
	 * Any value other than the Sina one is stored as the QQ token; a null token clears that slot.
	 */
	private void saveLPAccessToken(String from, LPAccessToken lpAccessToken) {
		if (Servers.WeiboServer.VALUE_ADD_FROM_SINA.equals(from)) {
			DataPreferenceHelp.saveSinaLPAccessToken(this, lpAccessToken);
		} else {
			DataPreferenceHelp.saveQQLPAccessToken(this, lpAccessToken);
		}
	}

	/**
	 * 从微博取得token，在服务器登记绑定，成功后保存
	 */
	class BindThread extends Thread {

		private String from;

		public BindThread(String from) {
			this.from = from;
		}

		@Override
		public void run() {
			// Starts as failed, so an exception at any step, or a server status other than
			// STATUS_OK, reports failure and leaves the stored token unchanged.
			int what = WHAT_BIND_FAILED;
			try {
				// Gets the OAuth token for mUsername from the platform named by from; its token,
				// secret and user id are then registered with the server in one GET request.
				Weibo.AccessToken accessToken = new Weibo(from).getOAuthAccessToken(mUsername);
				String params = Servers.WeiboServer.PARAM_ADD_ACTION + "=" + Servers.WeiboServer.VALUE_ADD_ACTION
						+ "&" + Servers.WeiboServer.PARAM_ADD_DO + "=" + Servers.WeiboServer.VALUE_ADD_DO
						+ "&" + Servers.WeiboServer.PARAM_ADD_USER_ID + "=" + mUsername
						+ "&" + Servers.WeiboServer.PARAM_ADD_TOKEN + "=" + accessToken.getToken()
						+ "&" + Servers.WeiboServer.PARAM_ADD_SECRET + "=" + accessToken.getTokenSecret()
						+ "&" + Servers.WeiboServer.PARAM_ADD_FROM + "=" + from
						+ "&" + Servers.WeiboServer.PARAM_ADD_WEIBO_ID + "=" + accessToken.getUserId();
				String strResponse = HttpRequest.sendGetRequest(Servers.WeiboServer.URL, params);
				logger.debug("response=" + strResponse);

				if (new JSONObject(strResponse).getInt(Servers.WeiboServer.NODE_STATUS) == UnbindThread.STATUS_OK) {
					// Saved on this worker thread before the message is sent, so the handler's
					// refreshBindButtons already sees it.
					saveLPAccessToken(from, new LPAccessToken(accessToken.getToken(),
							accessToken.getTokenSecret(), accessToken.getUserId()));
					what = WHAT_BIND_SUCCESS;
				}
			} catch (Exception e) {
				logger.error("bind failed, " + e.getMessage());
			}
			HandlerUtil.sendMessage(what, mAccountManagerHandler);
		}
	}
}
