/*
 * Shows a two-tab login and registration screen and drives both flows. Clicks in onClick validate
 * the typed fields, keep them in shared fields, show a wait dialog and hand the work to
 * LoginManager or RegisterManager together with mAccountHandler. Results come back as messages to
 * that handler. It clears the dialog and reports the outcome. On login success it saves the cookie
 * and username before jumping to the main screen. Registration chains three requests through the
 * handler: a check, then register, then a login with the same credentials. onCreate also forwards
 * to ActivityAccountManager when a username is already stored.
 */
package com.altaria.lepai;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altaria.lepai.data.DataPreferenceHelp;
import com.altaria.lepai.data.TempData;
import com.altaria.lepai.logger.Logger;
import com.altaria.lepai.net.LoginManager;
import com.altaria.lepai.net.RegisterManager;
import com.altaria.lepai.net.STAT;
import com.altaria.lepai.net.Servers;
import com.altaria.lepai.screens.Screen;
import com.altaria.lepai.screens.ScreenService;
import com.altaria.lepai.utils.NotifyUtil;
import com.altaria.lepai.utils.OtherUtil;
import com.altaria.lepai.utils.ScaleUtil;
import com.altaria.lepai.utils.StringUtil;

public class ActivityAccount extends Screen implements View.OnClickListener {
	
    private static Logger logger = Logger.getLogger(ActivityAccount.class.getName());
	
	private final int WHAT_LOGIN_SUCCESS = 0;
	private final int WHAT_LOGIN_FAILED = 1;
	/**
	 * Message codes given to RegisterManager.setParams, so its replies land in the matching
	 * register cases of mAccountHandler.
	 */
	private final int WHAT_REGISTER_SUCCESS = 2;
	private final int WHAT_REGISTER_FAILED = 3;
	private final int WHAT_REGISTER_CHECK_SUCCESS = 4;
	private final int WHAT_REGISTER_CHECK_FAILED = 5;

	private Button mLoginTabButton = null;
	/**
	 * Id of the last view whose click ran to the end of onClick; the tab cases compare against it
	 * to skip re-showing the tab already in front, and onCreate seeds it with the tab it shows
	 * first.
	 */
	private int LAST_VIEW_CLICK_ID;
	private Button mRegisterTabButton = null;

	private EditText mUsernameEditText = null;
	private EditText mPasswordEditText = null;
	private Button mLoginButton = null;

	private EditText mUsernameRegisterEditText = null;
	private EditText mPasswordRegisterEditText = null;
	private EditText mPassword2RegisterEditText = null;
	private EditText mEmailRegisterEditText = null;
	private Button mRegisterButton = null;

	private LinearLayout mLoginLayout = null;
	private LinearLayout mRegisterLayout = null;
	private LinearLayout mBindLayout = null;
	private TextView mRegisterTextView = null;
	private CheckBox mRegisterCheckBox = null;

	/**
	 * Inputs captured on the last login or register click; the register-success branch reuses
	 * strUsername and strPasswd to log in, so they must still hold the registered values when that
	 * message arrives.
	 */
	private String strUsername;
	private String strPasswd;
	private String strPasswd2;
	private String strEmail;

	public ActivityAccount() {
		super(ScreenType.TYPE_HOME, ActivityAccount.class.getCanonicalName());
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_account);
		// Pans the window instead of resizing it when the keyboard opens, and asks for the
		// keyboard to be shown on entry.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
				| WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		// 统计OnCreate次数
		TempData.StringTemp.addStatistics("5");
		
		mLoginTabButton = (Button) findViewById(R.id.Button_ActivityAccount_Tab_Login);
		mRegisterTabButton = (Button) findViewById(R.id.Button_ActivityAccount_Tab_Register);

		mUsernameEditText = (EditText) findViewById(R.id.EditText_ActivityAccount_Login_Username);
		mPasswordEditText = (EditText) findViewById(R.id.EditText_ActivityAccount_Login_Password);
		mLoginButton = (Button) findViewById(R.id.Button_ActivityAccount_Login_Login);

		mLoginLayout = (LinearLayout) findViewById(R.id.Layout_ActivityAccount_Login);
		mRegisterLayout = (LinearLayout) findViewById(R.id.Layout_ActivityAccount_Register);

		mUsernameRegisterEditText = (EditText) findViewById(R.id.EditText_ActivityAccount_Register_Username);
		mPasswordRegisterEditText = (EditText) findViewById(R.id.EditText_ActivityAccount_Register_Password);
		mPassword2RegisterEditText = (EditText) findViewById(R.id.EditText_ActivityAccount_Register_Password2);
		mEmailRegisterEditText = (EditText) findViewById(R.id.EditText_ActivityAccount_Register_Email);
		mRegisterButton = (Button) findViewById(R.id.Button_ActivityAccount_Register_Register);
		mBindLayout = (LinearLayout) findViewById(R.id.Layout_ActivityAccount_Bind);

		mRegisterTextView = (TextView) findViewById(R.id.TextView_Account_Register);
		mRegisterCheckBox = (CheckBox) findViewById(R.id.CheckBox_Account_Register);

		mLoginTabButton.setOnClickListener(this);
		mRegisterTabButton.setOnClickListener(this);

		mUsernameEditText.setOnClickListener(this);
		mPasswordEditText.setOnClickListener(this);
		mLoginButton.setOnClickListener(this);

		mUsernameRegisterEditText.setOnClickListener(this);
		mPasswordRegisterEditText.setOnClickListener(this);
		mPassword2RegisterEditText.setOnClickListener(this);
		mEmailRegisterEditText.setOnClickListener(this);
		mRegisterButton.setOnClickListener(this);
		mRegisterTextView.setOnClickListener(this);

		// One LayoutParams object, sized from ScaleUtil, is set on both tab buttons, so they share
		// the same size and any later change to that object affects both.
		ViewGroup.LayoutParams tabLayoutParams = mLoginTabButton.getLayoutParams();
		tabLayoutParams.width = (int) ScaleUtil.BUTTON_ACCOUNT_TAB_WIDTH;
		tabLayoutParams.height = (int) ScaleUtil.BUTTON_ACCOUNT_TAB_HEIGHT;
		mLoginTabButton.setLayoutParams(tabLayoutParams);
		mRegisterTabButton.setLayoutParams(tabLayoutParams);

		mBindLayout.setLayoutParams(new LinearLayout.LayoutParams(
				(int) ScaleUtil.ACCOUNT_BIND_WIDTH, (int) ScaleUtil.ACCOUNT_BIND_HEIGHT));

		// The flag picks the tab shown first; it is reset to true right after, so a request for
		// the register tab holds for a single onCreate only.
		if (TempData.CacheData.ACTIVITY_ACOUNT_SHOW_LOGIN_TAB) {
			mLoginLayout.setVisibility(View.VISIBLE);
			mRegisterLayout.setVisibility(View.GONE);
			mLoginTabButton.setBackgroundResource(R.drawable.btn_pressed_2);
			mRegisterTabButton.setBackgroundResource(R.drawable.btn_2);
			LAST_VIEW_CLICK_ID = R.id.Button_ActivityAccount_Tab_Login;
		} else {
			mLoginLayout.setVisibility(View.GONE);
			mRegisterLayout.setVisibility(View.VISIBLE);
			mLoginTabButton.setBackgroundResource(R.drawable.btn_2);
			mRegisterTabButton.setBackgroundResource(R.drawable.btn_pressed_2);
			LAST_VIEW_CLICK_ID = R.id.Button_ActivityAccount_Tab_Register;
		}
		TempData.CacheData.ACTIVITY_ACOUNT_SHOW_LOGIN_TAB = true;
		
		// A stored username means an earlier login, and the screen then opens
		// ActivityAccountManager with FLAG_ACTIVITY_CLEAR_TOP; the views above are still set up
		// before that happens.
		String userid = DataPreferenceHelp.getUsername(this);
		logger.debug("userid="+userid);
		if(userid!=null){
			logger.debug("turn to activityAccountManager");
			//userid!=null 已登录过
			//进入多账号模式
			ScreenService.getInstance().show(ActivityAccountManager.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
	}

	private Handler mAccountHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Every reply first dismisses the wait dialog; the branches that start another request
			// show a fresh one afterwards.
			NotifyUtil.Dialogs.cancelSleepDialog(ActivityAccount.this.getParent());
			switch (msg.what) {
			case Servers.LoginServer.WHAT_LOGIN_SUCCESS:// 登录成功
				// 统计登录成功次数
				STAT.Statistics(STAT.ID_LOGIN);
				NotifyUtil.Toasts.showSingleToast(getParent(), getString(R.string.Tips_Login_Success));
				Bundle bundle = msg.getData();
				// A missing bundle, cookie or username shows a data-failure toast and returns
				// without saving anything, so the user stays here even though the success toast
				// was already shown.
				if (bundle == null) {
					NotifyUtil.Toasts.showSingleToast(getParent(), getString(R.string.Tips_Login_DataFail));
					return;
				}
				String cookie = bundle.getString("cookie");
				String username = bundle.getString("username");

				if (cookie == null || username == null) {

					NotifyUtil.Toasts.showSingleToast(getParent(), getString(R.string.Tips_Login_DataFail));
					return;
				}

				// Cookie and username are saved before the jump, so the next screen and any later
				// onCreate find the user logged in.
				DataPreferenceHelp.saveCookie(ActivityAccount.this, cookie);
				DataPreferenceHelp.saveUsername(ActivityAccount.this, username);
				ScreenService.getInstance().getMainActivity().jumpToAround();
				break;
			
			case Servers.LoginServer.WHAT_LOGIN_OUT_OF_TIME:// 连接超时错误或用户名密码错误
				// Both login failure codes pick the reason text by network state: with Wi-Fi or
				// mobile data up the credentials are blamed, otherwise a dialog about the missing
				// network is shown as well.
				if (OtherUtil.isWiFiAnd3GAvailable(getParent())) {
					NotifyUtil.Toasts.showSingleToast(getParent(), getString(R.string.Tips_Login_Failed) + "\n失败原因:连接超时,用户名/密码错误!");
				} else {
					NotifyUtil.Toasts.showSingleToast(getParent(), getString(R.string.Tips_Login_Failed) + "\n失败原因:连接超时,网络尚未启动!");
					NotifyUtil.Dialogs.showWiFiAnd3GUnvaliable(getParent());
				}
				break;
					
			case Servers.LoginServer.WHAT_LOGIN_FAILED:// 密码错误
				if (OtherUtil.isWiFiAnd3GAvailable(getParent())) {
					NotifyUtil.Toasts.showSingleToast(getParent(), getString(R.string.Tips_Login_Failed)
							+ "\n失败原因:用户名/密码错误!");
				} else {
					NotifyUtil.Toasts.showSingleToast(getParent(), getString(R.string.Tips_Login_Failed)
							+ "\n失败原因:网络尚未启动!");
					NotifyUtil.Dialogs.showWiFiAnd3GUnvaliable(getParent());
				}
				break;

			case WHAT_REGISTER_SUCCESS:
				STAT.Statistics(STAT.ID_REGISTER);
				NotifyUtil.Toasts.showSingleToast(getParent(), getString(R.string.Tips_Register_Success));

				//保存注册成功的用户名
				DataPreferenceHelp.saveUsername(ActivityAccount.this, strUsername);
				
				NotifyUtil.Dialogs.showSleepDialog(getParent(), getString(R.string.Tips_Login_Doing));
				// Passing this, the handler itself, routes the follow-up login's replies back into
				// the login cases above. For example, a successful registration followed by
				// WHAT_LOGIN_SUCCESS saves the cookie and jumps on.
				LoginManager.getInstance().setParams(strUsername, strPasswd, this);
				LoginManager.getInstance().Login(ActivityAccount.this);
				break;
			case WHAT_REGISTER_FAILED:
				if (OtherUtil.isWiFiAnd3GAvailable(getParent())) {
					NotifyUtil.Toasts.showSingleToast(getParent(), getString(R.string.Tips_Register_Failed)
							+ "\n失败原因:请检查您的邮箱信息是否有误!");
				} else {
					NotifyUtil.Toasts.showSingleToast(getParent(), getString(R.string.Tips_Register_Failed)
							+ "\n失败原因:连接超时,网络尚未启动!");
					NotifyUtil.Dialogs.showWiFiAnd3GUnvaliable(getParent());
				}
				break;
			case WHAT_REGISTER_CHECK_SUCCESS:
				// The check reply carries checkResult and checkMessage. Only a true result
				// continues to register(), and a false one shows checkMessage. A null bundle does
				// nothing beyond the dialog dismissal above.
				Bundle checkBundle = msg.getData();
				if (checkBundle != null) {
					boolean checkResult = checkBundle.getBoolean("checkResult");
					String checkMessage = checkBundle.getString("checkMessage");
					if (checkResult) {
						// 账户验证通过,可以进行注册
						NotifyUtil.Dialogs.showSleepDialog(getParent(), getString(R.string.Tips_Register_Doing));
						RegisterManager.getInstance().register();
					} else {
						// 用户验证失败，提示错误信息
						NotifyUtil.Toasts.showSingleToast(getParent(), "帐户验证失败:" + checkMessage);
					}
				}
				break;
			case WHAT_REGISTER_CHECK_FAILED:
				// When the check request itself fails, registration still goes ahead with the
				// parameters already stored by setParams.
				NotifyUtil.Dialogs.showSleepDialog(getParent(), getString(R.string.Tips_Register_Doing));
				RegisterManager.getInstance().register();
				break;

			}

		}

	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 判断Tab，按钮形状变化
		case R.id.Button_ActivityAccount_Tab_Login:
			// Re-clicking the tab already shown returns early, which also leaves
			// LAST_VIEW_CLICK_ID unchanged. Any clicked view updates that id, so tapping a field
			// and then the visible tab runs this switch again and counts another tab click.
			if (LAST_VIEW_CLICK_ID != R.id.Button_ActivityAccount_Tab_Login) {
				// 统计LoginTab点击
				TempData.StringTemp.addStatistics("8");
				
				mLoginLayout.setVisibility(View.VISIBLE);
				mRegisterLayout.setVisibility(View.GONE);
				mLoginTabButton.setBackgroundResource(R.drawable.btn_pressed_2);
				mRegisterTabButton.setBackgroundResource(R.drawable.btn_2);
			} else {
				return;
			}
			break;
		case R.id.Button_ActivityAccount_Tab_Register:
			if (LAST_VIEW_CLICK_ID != R.id.Button_ActivityAccount_Tab_Register) {
				// 统计RegisterTab点击
				TempData.StringTemp.addStatistics("9");
				
				mLoginLayout.setVisibility(View.GONE);
				mRegisterLayout.setVisibility(View.VISIBLE);
				mLoginTabButton.setBackgroundResource(R.drawable.btn_2);
				mRegisterTabButton.setBackgroundResource(R.drawable.btn_pressed_2);
			} else {
				return;
			}
			break;

		// 判断登录注册按钮
		case R.id.Button_ActivityAccount_Login_Login:
			// The statistic is counted on every press, before any check, so rejected attempts are
			// counted too.
			STAT.Statistics(STAT.ID_LOGIN);
			hideKeyboard(mPasswordEditText);
			strUsername = mUsernameEditText.getText().toString();
			strPasswd = mPasswordEditText.getText().toString();
			
			
			// Checks run in order: terms box ticked, neither field empty, then username format and
			// password format. The first failure shows its toast and returns before any request is
			// made.
			if(!mRegisterCheckBox.isChecked()){
				NotifyUtil.Toasts.showSingleToast(getParent(), "请先同意服务条款!");
				return;
			}
			
			if (TextUtils.isEmpty(strUsername) || TextUtils.isEmpty(strPasswd)) {

				NotifyUtil.Toasts.showSingleToast(getParent(), getString(R.string.Tips_Input_MustNotBeNull_2));
				return;
			}

			if (!StringUtil.isRegisterUsernameRight(strUsername)) {
				NotifyUtil.Toasts.showSingleToast(getParent(), getString(R.string.Tips_Input_UsernameError));
				return;
			}
			if (!StringUtil.isRegisterPasswdRight(strPasswd)) {
				NotifyUtil.Toasts.showSingleToast(getParent(), getString(R.string.Tips_Input_PasswordError));
				return;
			}
			NotifyUtil.Dialogs.showSleepDialog(getParent(), getString(R.string.Tips_Login_Doing));
			// mAccountHandler receives the outcome, which is matched against the
			// Servers.LoginServer cases there.
			LoginManager.getInstance().setParams(strUsername, strPasswd, mAccountHandler);
			LoginManager.getInstance().Login(ActivityAccount.this);
			break;

		case R.id.TextView_Account_Register:
			// 关于注册条款
			String termsUrl = "http://terms.example/v/about/intro_law_4.html";// 代表链接地址
			// Opens the terms page through whichever app handles ACTION_VIEW for that address.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(termsUrl));
			startActivity(intent);

			break;
		case R.id.Button_ActivityAccount_Register_Register:
			STAT.Statistics(STAT.ID_REGISTER);
			hideKeyboard(mPasswordRegisterEditText);

			strUsername = mUsernameRegisterEditText.getText().toString();
			strPasswd = mPasswordRegisterEditText.getText().toString();
			strPasswd2 = mPassword2RegisterEditText.getText().toString();
			strEmail = mEmailRegisterEditText.getText().toString();

			// All four fields must be filled. Then the username format, the match of the two
			// passwords and the password format are checked in that order, each failure returning
			// with its own toast.
			if (TextUtils.isEmpty(strUsername) || TextUtils.isEmpty(strPasswd)
					|| TextUtils.isEmpty(strPasswd2) || TextUtils.isEmpty(strEmail)) {
				NotifyUtil.Toasts.showSingleToast(getParent(), getString(R.string.Tips_Input_MustNotBeNull));
				return;
			}

			if (!StringUtil.isRegisterUsernameRight(strUsername)) {
				NotifyUtil.Toasts.showSingleToast(getParent(), getString(R.string.Tips_Input_UsernameError));
				return;
			}

			if (!strPasswd.equals(strPasswd2)) {
				NotifyUtil.Toasts.showSingleToast(getParent(), getString(R.string.Tips_Input_PasswordError2));
				return;
			}

			if (!StringUtil.isRegisterPasswdRight(strPasswd)) {
				NotifyUtil.Toasts.showSingleToast(getParent(), getString(R.string.Tips_Input_PasswordError));
				return;
			}

			NotifyUtil.Dialogs.showSleepDialog(getParent(), "验证帐户信息中...");
			// strPasswd2 is sent, which by now equals strPasswd. The four codes tell
			// RegisterManager which what values to post. check() starts the chain that
			// mAccountHandler continues with register() and then the login.
			RegisterManager.getInstance().setParams(strUsername, strPasswd2, strEmail, mAccountHandler,
					WHAT_REGISTER_SUCCESS, WHAT_REGISTER_FAILED, WHAT_REGISTER_CHECK_SUCCESS,
					WHAT_REGISTER_CHECK_FAILED);
			RegisterManager.getInstance().check();
			break;

		}
		// 更新上次点击的ID
		LAST_VIEW_CLICK_ID = v.getId();

	}

	/**
	 * Hides the soft keyboard using the given field's window token, and only when the input method
	 * manager reports itself active.
	 */
	private void hideKeyboard(EditText editText) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
	}

}
