/*
 * Drives the account screens end to end against ServerStub. Each test opens the app through
 * startApp and clears any saved account. It then taps the bottom bar's account icon and fills
 * EditTexts and clicks buttons on ActivityAccount or ActivityAccountManager. Results are read from
 * three places: the latest Robolectric toast, the values DataPreferenceHelp keeps (username,
 * cookie, weibo tokens) and the stub's user, session and bind records. The field main is set only
 * by openAccount, so every test calls openAccount or register before any helper or check that
 * reads main.
 */
package com.altaria.lepai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.altaria.lepai.data.DataPreferenceHelp;
import com.altaria.lepai.net.HttpRequest;
import com.altaria.lepai.net.LogoutManager;
import com.altaria.lepai.net.Servers;
import com.altaria.lepai.object.LPAccessToken;
import com.altaria.lepai.stub.ServerStub;

/** Jobs 4 and 5: login, register, the account manager's logout and weibo binds. */
public class AccountTest extends AppTestBase {

	private static final int LOGIN = R.id.Button_ActivityAccount_Login_Login;
	private static final int REGISTER = R.id.Button_ActivityAccount_Register_Register;

	/**
	 * Assigned in openAccount on each test and null before that, so openManager and the
	 * DataPreferenceHelp reads depend on openAccount having run first.
	 */
	private ActivityMain main;

	@Test
	public void loginNeedsTermsRefusesWrongPasswordThenShowsManager() {
		ActivityAccount account = openAccount();
		fillLogin(account, "alice", "alice123");
		// The credentials are right here; the click is refused only because the terms box is still
		// unticked.
		assertEquals("请先同意服务条款!", toastAfter(account, LOGIN));
		// The terms box stays ticked for the rest of the test, so later clicks reach the
		// credential check.
		click(account, R.id.CheckBox_Account_Register);
		fillLogin(account, "alice", "wrong123");
		assertEquals("登录失败!\n失败原因:用户名/密码错误!", toastAfter(account, LOGIN));
		// A refused password must leave no cookie saved, or later screens would treat the user as
		// logged in.
		assertNull(DataPreferenceHelp.getCookie(main));
		fillLogin(account, "alice", "alice123");
		assertEquals("登录成功", toastAfter(account, LOGIN));
		// A good login moves to the Around screen and saves both the username and a cookie
		// carrying the member id.
		assertTrue(screen() instanceof ActivityAround);
		assertEquals("alice", DataPreferenceHelp.getUsername(main));
		assertTrue(DataPreferenceHelp.getCookie(main).contains("member_id=alice"));
		// With a login saved, the same account tab now leads to the manager instead of the login
		// screen.
		openManager();
		assertEquals("alice", text(R.id.TextView_ActivityAccountManager_Username));
	}

	@Test
	public void registerLogsTheNewUserIn() {
		String name = register();
		// The stub holds both the user and a session for it, so registering also logs the new user
		// in.
		assertTrue(ServerStub.hasUser(name));
		assertTrue(ServerStub.hasSession(name));
		assertEquals(name, DataPreferenceHelp.getUsername(main));
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void logoutEndsSessionAndClearsAccount() {
		final String name = register();
		// A Sina token saved before the logout must be cleared along with the username and cookie.
		DataPreferenceHelp.saveSinaLPAccessToken(main, new LPAccessToken("t", "s", "w"));
		// twice: a second logout in the same run must end its own session
		for (int round = 0; round < 2; round++) {
			openManager();
			click(screen(), R.id.Button_ActivityAccountManager_Logout);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// startsWith lets the dialog add more text after the Logout_Dialog_Message string.
			assertTrue(shadowOf(dialog).getMessage().toString().startsWith(main.getString(R.string.Logout_Dialog_Message)));
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// idle runs the posted work, so the toast and the return to ActivityAccount happen
			// before the checks.
			idle();
			assertEquals("注销成功", ShadowToast.getTextOfLatestToast());
			assertTrue(screen() instanceof ActivityAccount);
			assertNull(DataPreferenceHelp.getUsername(main));
			assertNull(DataPreferenceHelp.getCookie(main));
			assertNull(DataPreferenceHelp.getSinaLPAccessToken(main));
			// The server session may end after the local values are cleared, so it is awaited
			// rather than asserted at once.
			waitFor("the session to end", () -> !ServerStub.hasSession(name));
			// Only after round 0 the same user logs in again with the register password, so round
			// 1 logs out a session that a login started rather than a register.
			if (round == 0) {
				ActivityAccount account = (ActivityAccount) screen();
				click(account, R.id.CheckBox_Account_Register);
				fillLogin(account, name, "secret12");
				click(account, LOGIN);
				waitFor("the login", () -> DataPreferenceHelp.getCookie(main) != null);
			}
		}
	}

	@Test
	public void logoutInstanceReadsEachNewCookie() {
		// No activity is started; the application context is enough for the preferences and
		// LogoutManager.
		Context c = RuntimeEnvironment.getApplication();
		for (String token : new String[] { "1", "2" }) {
			DataPreferenceHelp.saveCookie(c, "member_id=alice;pass_hex=" + token);
			// getInstance alone is expected to clear the saved cookie; the second round, with a
			// different cookie, shows that the clearing also happens when an instance already
			// exists.
			LogoutManager.getInstance(c);
			assertNull(DataPreferenceHelp.getCookie(c));
		}
	}

	/** A failing login server and a check answer wrapped in a page, with a nested object. */
	@Test
	public void badServerAnswersAreReported() {
		ActivityAccount account = openAccount();
		click(account, R.id.CheckBox_Account_Register);
		fillLogin(account, "alice", "alice123");
		// answerNext makes the stub's next answer on the login path a status 500 with body
		// "error"; the app must turn that into the login-failed toast.
		ServerStub.answerNext("/php/urs.php", 500, "error");
		assertEquals("登录失败!\n失败原因:连接超时,用户名/密码错误!", toastAfter(account, LOGIN));
		click(account, R.id.Button_ActivityAccount_Tab_Register);
		fillRegister(account, "alice", "alice123", "alice123", "a@mail.example");
		// The check answer is wrapped in a p tag and holds a nested user object; the app must
		// still find result false and show the message field.
		ServerStub.answerNext("/newreg/register/index.php", 200,
				"<p>{\"result\":\"false\",\"message\":\"用户名已存在\",\"user\":{\"name\":\"alice\"}}</p>");
		assertEquals("帐户验证失败:用户名已存在", toastAfter(account, REGISTER));
	}

	/** Posted values keep an '=' and may be empty; an error page is no answer. */
	@Test
	public void postValuesAndErrorPages() {
		String url = Servers.RegisterServer.URL;
		// The user value keeps its second '=' instead of being split at it, and the answer must
		// contain a quoted true.
		assertTrue(HttpRequest.sendPostRequest(url, "action=register&do=checkUser&user=alice=x").contains("\"true\""));
		// A base-36 nanoTime suffix gives a name not registered before in this run.
		String name = "h" + Long.toString(System.nanoTime(), 36);
		// A password containing '=' and an empty email are both posted; the stub answers "1" for
		// the registration.
		assertEquals("1", HttpRequest.sendPostRequest(url, "action=register&do=regForP2v&username=" + name
				+ "&password=a=b&email=&regstyle=phone"));
		// An error page is expected to come back as null rather than as its body text.
		assertNull(HttpRequest.sendGetRequest("http://updates.example/ipai/update/none.html"));
	}

	@Test
	public void bindThenUnbindWeibo() {
		final String name = register();
		openManager();
		final Button sina = (Button) screen().findViewById(R.id.Button_ActivityAccountManager_Binder_Tsina);
		final Button qq = (Button) screen().findViewById(R.id.Button_ActivityAccountManager_Binder_Ttencent);
		final String bind = main.getString(R.string.Tips_Bind);
		final String unbind = main.getString(R.string.Tips_UnBind);
		// Both binders start with the bind text; a finished bind switches only that button to the
		// unbind text.
		assertEquals(bind, sina.getText().toString());
		sina.performClick();
		// The bind runs off the UI thread, and waitFor runs the looper until the button text
		// changes.
		waitFor("the Sina bind", () -> unbind.equals(sina.getText().toString()));
		assertTrue(ServerStub.isBound(name, "sina"));
		assertNotNull(DataPreferenceHelp.getSinaLPAccessToken(main));
		// Binding Sina must not save a QQ token.
		assertNull(DataPreferenceHelp.getQQLPAccessToken(main));
		assertEquals(bind, qq.getText().toString());
		// A second click on a bound button unbinds it, removing the server record and the saved
		// token.
		sina.performClick();
		waitFor("the Sina unbind", () -> bind.equals(sina.getText().toString()));
		assertEquals("解除绑定成功", ShadowToast.getTextOfLatestToast());
		assertTrue(!ServerStub.isBound(name, "sina"));
		assertNull(DataPreferenceHelp.getSinaLPAccessToken(main));
		qq.performClick();
		waitFor("the QQ bind", () -> unbind.equals(qq.getText().toString()));
		assertTrue(ServerStub.isBound(name, "qq"));
		assertNotNull(DataPreferenceHelp.getQQLPAccessToken(main));
	}

	@Test
	public void loginAndRegisterInputChecks() {
		ActivityAccount account = openAccount();
		click(account, R.id.CheckBox_Account_Register);
		// An empty password gets the _2 empty-field tip on the login form.
		fillLogin(account, "alice", "");
		assertEquals(main.getString(R.string.Tips_Input_MustNotBeNull_2), toastAfter(account, LOGIN));
		// A name starting with a digit fails the username check, and a hyphen in the password
		// fails the password check.
		fillLogin(account, "1alice", "alice123");
		assertEquals(main.getString(R.string.Tips_Input_UsernameError), toastAfter(account, LOGIN));
		fillLogin(account, "alice", "alice-123");
		assertEquals(main.getString(R.string.Tips_Input_PasswordError), toastAfter(account, LOGIN));

		click(account, R.id.Button_ActivityAccount_Tab_Register);
		// On the register form an empty email gets the plain must-not-be-null tip.
		fillRegister(account, "alice", "alice123", "alice123", "");
		assertEquals(main.getString(R.string.Tips_Input_MustNotBeNull), toastAfter(account, REGISTER));
		// A two-letter name is refused as a username error.
		fillRegister(account, "al", "alice123", "alice123", "a@mail.example");
		assertEquals(main.getString(R.string.Tips_Input_UsernameError), toastAfter(account, REGISTER));
		// Mismatched entries get PasswordError2, while "abc" typed twice matches but is refused
		// with PasswordError.
		fillRegister(account, "alice", "alice123", "alice124", "a@mail.example");
		assertEquals(main.getString(R.string.Tips_Input_PasswordError2), toastAfter(account, REGISTER));
		fillRegister(account, "alice", "abc", "abc", "a@mail.example");
		assertEquals(main.getString(R.string.Tips_Input_PasswordError), toastAfter(account, REGISTER));
		// the server's check refuses a taken name
		fillRegister(account, "alice", "alice123", "alice123", "a@mail.example");
		assertEquals("帐户验证失败:用户名已存在", toastAfter(account, REGISTER));
		// A refused register saves no username.
		assertNull(DataPreferenceHelp.getUsername(main));

		// The terms text starts a VIEW intent for the terms page instead of an activity of the
		// app.
		click(account, R.id.TextView_Account_Register);
		Intent terms = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, terms.getAction());
		assertEquals("http://terms.example/v/about/intro_law_4.html", terms.getDataString());
	}

	/** Logged out, the account tab opens the login screen. */
	private ActivityAccount openAccount() {
		main = startApp();
		// Clearing the saved account before the tap makes the account tab open the login screen,
		// whatever an earlier step saved.
		DataPreferenceHelp.clearAccountValues(main);
		click(main, R.id.ImageView_BottomBar_Account);
		waitFor("the login screen", () -> screen() instanceof ActivityAccount);
		return (ActivityAccount) screen();
	}

	/** A new user through the register tab; the app then logs in and shows Around. */
	private String register() {
		ActivityAccount account = openAccount();
		// A base-36 nanoTime suffix keeps each registered name new in the stub.
		String name = "t" + Long.toString(System.nanoTime(), 36);
		click(account, R.id.Button_ActivityAccount_Tab_Register);
		fillRegister(account, name, "secret12", "secret12", name + "@mail.example");
		click(account, REGISTER);
		// Both conditions are awaited, since the register is followed by a login and then a move
		// to Around.
		waitFor("register and login", () -> DataPreferenceHelp.getCookie(main) != null && screen() instanceof ActivityAround);
		return name;
	}

	private void openManager() {
		// Needs a saved login; without one the tab leads to ActivityAccount and this wait times
		// out.
		click(main, R.id.ImageView_BottomBar_Account);
		waitFor("the account manager", () -> screen() instanceof ActivityAccountManager);
	}

	private static void fillLogin(Activity a, String username, String password) {
		fill(a, R.id.EditText_ActivityAccount_Login_Username, username);
		fill(a, R.id.EditText_ActivityAccount_Login_Password, password);
	}

	private static void fillRegister(Activity a, String username, String password, String password2, String email) {
		fill(a, R.id.EditText_ActivityAccount_Register_Username, username);
		fill(a, R.id.EditText_ActivityAccount_Register_Password, password);
		fill(a, R.id.EditText_ActivityAccount_Register_Password2, password2);
		fill(a, R.id.EditText_ActivityAccount_Register_Email, email);
	}

	private static void fill(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private static String text(int id) {
		// Reads from the current screen, not from main.
		return ((TextView) screen().findViewById(id)).getText().toString();
	}

	/** Clicks and waits for the toast the click leads to. */
	private static String toastAfter(Activity a, int id) {
		// Resetting first means a toast from an earlier step cannot end the wait; the first toast
		// after the click is returned.
		ShadowToast.reset();
		click(a, id);
		waitFor("a toast", () -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}
}
