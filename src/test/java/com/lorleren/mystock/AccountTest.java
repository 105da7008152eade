/*
 * Robolectric tests that drive the app's account screens against the HTTP server named by the
 * "stockapp.server" property: phone registration with an SMS password, login by account, Weibo, QQ
 * and WeChat, password reset, a token ended by a second login, and logout. Each test starts
 * screens through the AppDriver, types into EditTexts and clicks views, then waits for a toast or
 * the next started activity. Results are checked three ways: the started Intent's target class,
 * StockApplication.token and uid, and the User rows that LiteOrm holds as logged in. The helpers
 * at the end also reach the server directly, to log in from elsewhere or to test a uid/token pair.
 */
package com.lorleren.mystock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.litesuits.orm.LiteOrm;
import com.litesuits.orm.db.DataBase;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.lorleren.bean.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;

/** Issue 3: the account jobs, from the app's start against the stand-in server (phones 1360000xxxx). */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * JUnit makes a new instance for each test method, so every test gets its own driver and its
	 * own list of screens.
	 */
	private final AppDriver driver = new AppDriver();

	@Test
	public void registerWithPhoneCreatesAccountAndOpensMain() {
		// The SMS code is used as the password when registering, and the final assert logs in with
		// that same code.
		Activity register = openFromLogin(R.id.tv_register);
		type(register, R.id.et_phone, "13600000001");
		click(register, R.id.ll_getPasswdBtn);
		waitToast("密码将通过短信发送到手机.");
		String code = smsInbox("13600000001", 1);
		type(register, R.id.et_passwd, code);
		click(register, R.id.ll_registerBtn);

		// The register screen is checked as finishing only after MainActivity has been started, so
		// it closes once the nick is confirmed.
		Activity confirm = driver.followStarted();
		assertEquals(ConfirmNickActivity.class, confirm.getClass());
		type(confirm, R.id.et_nick, "注册用户甲");
		click(confirm, R.id.ll_registerBtn);
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(register.isFinishing());
		assertEquals("注册用户甲", savedUser().getNick());
		// the SMS password is the new account's password
		assertEquals(3, login("13600000001", code));
	}

	@Test
	public void registerChecksPhoneCodeAndNick() {
		// The account is created first so that both the phone-taken and the nick-taken errors come
		// back from the server.
		AppDriver.registerAccount("13600000002", "已注册乙");
		Activity register = openFromLogin(R.id.tv_register);
		click(register, R.id.ll_registerBtn);
		waitToast("请先获取密码");
		// "1360000" has only 7 digits, and the toast is the text StringUtil.checkPhoneFormat gives
		// for that case.
		type(register, R.id.et_phone, "1360000");
		click(register, R.id.ll_getPasswdBtn);
		waitToast("手机号格式不正确");
		type(register, R.id.et_phone, "13600000002");
		click(register, R.id.ll_getPasswdBtn);
		waitToast("该手机号已注册");

		type(register, R.id.et_phone, "13600000003");
		click(register, R.id.ll_getPasswdBtn);
		waitToast("密码将通过短信发送到手机.");
		// The code is read again below without a new request, so a second request is not needed
		// for the right code to work.
		type(register, R.id.et_passwd, "x" + smsInbox("13600000003", 1));
		click(register, R.id.ll_registerBtn);
		waitToast("输入的密码有误");

		type(register, R.id.et_passwd, smsInbox("13600000003", 1));
		click(register, R.id.ll_registerBtn);
		Activity confirm = driver.followStarted();
		// "a" weighs 1 under checkNickName's count (2 for a Chinese character), which is below the
		// minimum of 2.
		type(confirm, R.id.et_nick, "a");
		click(confirm, R.id.ll_registerBtn);
		waitToast("昵称长度应为2-20个字符(一个汉字占两个字符)");
		// Four Chinese characters weigh 8, which passes the local check, so this rejection comes
		// from the server.
		type(confirm, R.id.et_nick, "已注册乙");
		click(confirm, R.id.ll_registerBtn);
		waitToast("昵称已被使用");
		assertFalse(confirm.isFinishing());
		// A null token shows that no login took place after the failed confirmation.
		assertNull(StockApplication.token);
	}

	@Test
	public void loginWithAccountAndPassword() {
		String pw = AppDriver.registerAccount("13600000010", "登录用户丙");
		Intent main = driver.loginAs("13600000010", pw);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("登录用户丙", savedUser().getNick());
		// The token in memory must match the one stored in the logged-in row.
		assertEquals(savedUser().getToken(), StockApplication.token);
	}

	@Test
	public void loginChecksEmptyFieldsAndShowsServerMessage() {
		String pw = AppDriver.registerAccount("13600000011", "登录用户丁");
		driver.launch();
		Activity login = screen(LoginActivity.class);
		click(login, R.id.ll_loginBtn);
		waitToast("账号不能为空");
		type(login, R.id.et_account, "13600000011");
		click(login, R.id.ll_loginBtn);
		waitToast("密码不能为空");
		// The right password with a "0" added passes the local checks, so only the server can
		// reject it.
		type(login, R.id.et_passwd, pw + "0");
		click(login, R.id.ll_loginBtn);
		waitToast("用户名或密码错误");
		assertFalse(login.isFinishing());
		assertNull(StockApplication.token);
	}

	@Test
	public void weiboLoginRegistersNewAccountThenLogsStraightIn() {
		// An unknown Weibo account goes to nick confirmation with a nick filled in beginning with
		// "weibo_".
		Activity confirm = snsLogin(R.id.ll_sinaLogin);
		String nick = ((EditText) confirm.findViewById(R.id.et_nick)).getText().toString();
		assertTrue(nick, nick.startsWith("weibo_"));
		click(confirm, R.id.ll_registerBtn);
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
		long uid = StockApplication.uid;
		assertEquals(nick, savedUser().getNick());

		// the same Weibo account again: known to the server, no nick confirmation
		Activity login = driver.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
		click(login, R.id.ll_sinaLogin);
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals(uid, StockApplication.uid);

		// logged out, the same account from the register screen logs in too
		Activity settings = driver.start(new Intent(RuntimeEnvironment.getApplication(), SystemSettingActivity.class));
		click(settings, R.id.tv_exit);
		ShadowDialog.getLatestDialog().findViewById(R.id.ll_positive).performClick();
		click(waitScreen(LoginActivity.class), R.id.tv_register);
		// The register screen's Weibo button leads into the same existing account rather than a
		// new one.
		click(driver.followStarted(), R.id.ll_sinaRegister);
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals(uid, StockApplication.uid);
		assertEquals(nick, savedUser().getNick());
		// 200 shows that the token from this third entry is still valid on the server.
		assertEquals(200, statusAs(uid, StockApplication.token));
	}

	@Test
	public void qqLoginRegistersNewAccountWithQqNick() {
		Activity confirm = snsLogin(R.id.ll_qqLogin);
		String nick = ((EditText) confirm.findViewById(R.id.et_nick)).getText().toString();
		assertTrue(nick, nick.startsWith("qq_"));
		click(confirm, R.id.ll_registerBtn);
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals(nick, savedUser().getNick());
	}

	@Test
	public void weChatLoginGoesThroughWxEntryActivityAndRegisters() {
		driver.launch();
		click(screen(LoginActivity.class), R.id.ll_wxLogin);
		// the WeChat stand-in answers by starting the app's WXEntryActivity, which broadcasts to SNSAuth
		Activity entry = driver.followStarted();
		assertEquals(com.lorleren.mystock.wxapi.WXEntryActivity.class, entry.getClass());
		Activity confirm = waitScreen(ConfirmNickActivity.class);
		String nick = ((EditText) confirm.findViewById(R.id.et_nick)).getText().toString();
		assertTrue(nick, nick.startsWith("wx_"));
		type(confirm, R.id.et_nick, "微信用户戊");
		click(confirm, R.id.ll_registerBtn);
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals("微信用户戊", savedUser().getNick());
	}

	@Test
	public void forgottenPasswordIsResetThenNewOneLogsIn() {
		String old = AppDriver.registerAccount("13600000020", "忘记密码己");
		Activity forget = openFromLogin(R.id.ll_forgetPasswd);
		type(forget, R.id.et_phone, "13600000020");
		click(forget, R.id.ll_confirmCodeBtn);
		waitToast("密码将通过短信发送到手机");
		// Password reset reads the SMS code of type 2, and registration reads type 1.
		type(forget, R.id.et_confirmCode, smsInbox("13600000020", 2));
		type(forget, R.id.et_newPasswd, "newpass20");
		click(forget, R.id.ll_resetPasswdBtn);
		waitToast("重置密码成功");
		assertTrue(forget.isFinishing());
		// After the reset the old password gets state 1, a rejected login.
		assertEquals(1, login("13600000020", old));

		// The login screen that opened the reset screen is still in driver.screens and is used
		// again.
		Activity login = screen(LoginActivity.class);
		type(login, R.id.et_account, "13600000020");
		type(login, R.id.et_passwd, "newpass20");
		click(login, R.id.ll_loginBtn);
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals("忘记密码己", savedUser().getNick());
	}

	@Test
	public void forgottenPasswordChecksCodeAndNewPassword() {
		Activity forget = openFromLogin(R.id.ll_forgetPasswd);
		click(forget, R.id.ll_resetPasswdBtn);
		waitToast("请先获取验证码");
		type(forget, R.id.et_phone, "13600000021");
		click(forget, R.id.ll_confirmCodeBtn);
		waitToast("该手机号未注册");

		AppDriver.registerAccount("13600000022", "忘记密码庚");
		type(forget, R.id.et_phone, "13600000022");
		click(forget, R.id.ll_confirmCodeBtn);
		waitToast("密码将通过短信发送到手机");
		type(forget, R.id.et_confirmCode, "x");
		click(forget, R.id.ll_resetPasswdBtn);
		// "x" is a wrong code, and "abc" then fails the 6-16 length rule of checkPassWordFormat.
		waitToast("验证码有误");
		type(forget, R.id.et_confirmCode, smsInbox("13600000022", 2));
		type(forget, R.id.et_newPasswd, "abc");
		click(forget, R.id.ll_resetPasswdBtn);
		waitToast("密码长度应为6-16位");
		assertFalse(forget.isFinishing());
	}

	@Test
	public void deadTokenForcesLoginAgain() {
		String pw = AppDriver.registerAccount("13600000030", "重新登录辛");
		driver.loginAs("13600000030", pw);
		// the same account logs in elsewhere: the app's token dies on the server
		assertEquals(3, login("13600000030", pw));
		// The test expects the change-password tap to send such a request, which shows the toast,
		// opens LoginActivity and clears the token and the logged-in rows.
		click(driver.start(new Intent(RuntimeEnvironment.getApplication(), SystemSettingActivity.class)),
				R.id.tv_chanagePasswd);
		waitToast("登录信息已改变,请重新登录");
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertNull(StockApplication.token);
		assertTrue(loggedInRows().isEmpty());
	}

	@Test
	public void logOutClearsSavedUserAndShowsLogin() {
		String pw = AppDriver.registerAccount("13600000040", "退出用户壬");
		Intent main = driver.loginAs("13600000040", pw);
		// A stock is saved to the server-side watch list, and opening the stock tab loads it,
		// giving getMyStock one entry before logout.
		WatchListTest.call("/mobile/user/mystock/save?companyCode=600000.sh", null);
		WatchListTest.openStockTab(driver.start(main));
		StockApplication app = (StockApplication) RuntimeEnvironment.getApplication();
		assertEquals(1, app.getMyStock().size());
		assertEquals(1, loggedInRows().size());
		final long uid = StockApplication.uid;
		final String token = StockApplication.token;
		assertEquals(200, statusAs(uid, token));
		Activity settings = driver.start(new Intent(RuntimeEnvironment.getApplication(), SystemSettingActivity.class));
		click(settings, R.id.tv_exit);
		ShadowDialog.getLatestDialog().findViewById(R.id.ll_positive).performClick();
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(settings.isFinishing());
		assertNull(StockApplication.token);
		assertTrue(loggedInRows().isEmpty());
		assertTrue(app.getMyStock().isEmpty());
		// a new start, in the same process, asks for a login
		assertEquals(LoginActivity.class, driver.launch().getClass());
		// the server ended that login too
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return statusAs(uid, token) == 401;
			}
		});
	}

	// ---- helpers ----

	/** Starts the app and taps a link of LoginActivity that opens another screen. */
	private Activity openFromLogin(int id) {
		driver.launch();
		click(screen(LoginActivity.class), id);
		return driver.followStarted();
	}

	/** Starts the app, taps an SNS button of LoginActivity and returns the nick confirmation it reaches. */
	private Activity snsLogin(int id) {
		driver.launch();
		click(screen(LoginActivity.class), id);
		return waitScreen(ConfirmNickActivity.class);
	}

	/**
	 * Takes the next started Intent, checks its target class and starts it through the driver.
	 */
	private Activity waitScreen(Class<? extends Activity> cls) {
		Intent intent = nextStarted();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return driver.start(intent);
	}

	private Activity screen(Class<? extends Activity> cls) {
		// Returns the first started screen of the given class; a test fails with its name if none
		// is found.
		for (ActivityController<? extends Activity> c : driver.screens)
			if (cls.isInstance(c.get()))
				return c.get();
		throw new AssertionError("no " + cls.getSimpleName());
	}

	private static Intent nextStarted() {
		// A one-element array holds the result, because the anonymous Callable can only assign to
		// a final variable's contents.
		final Intent[] got = new Intent[1];
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// getNextStartedActivity removes the Intent from the shadow's queue, so each call
				// returns the next started activity.
				got[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				return got[0] != null;
			}
		});
		return got[0];
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void click(Activity a, int id) {
		// Clearing toasts first means waitToast matches only toasts shown after this click.
		ShadowToast.reset();
		// performClick returns false when no click listener is set, so a view without one fails
		// the test.
		assertTrue(a.findViewById(id).performClick());
	}

	private static void waitToast(final String text) {
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.showedToast(text);
			}
		});
	}

	/** The code the stand-in server "sent by SMS" to the phone. */
	private static String smsInbox(String phone, int type) {
		// The code is read straight from the server's state, and a missing code fails the test.
		String code = AppDriver.server.state.smsCode(phone, type);
		assertNotEquals(null, code);
		return code;
	}

	/** A log-in made elsewhere, straight to the server: its state. */
	private static int login(String phone, String pw) {
		return AppDriver.post("/mobile/user/members/simpleLogin", "un=" + phone + "&pw=" + pw + "&isEncode=0")
				.get("state").getAsInt();
	}

	/** The HTTP status of a profile request sent with this identity. */
	private static int statusAs(long uid, String token) {
		try {
			// A new connection carries exactly the given uid and token, not the app's current
			// ones.
			HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("stockapp.server") + "/mobile/user/getInfo")
					.openConnection();
			c.setRequestProperty("uid", String.valueOf(uid));
			c.setRequestProperty("token", token);
			return c.getResponseCode();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static User savedUser() {
		List<User> rows = loggedInRows();
		assertEquals(1, rows.size());
		return rows.get(0);
	}

	/** The users that the app's database holds as logged in. */
	private static List<User> loggedInRows() {
		// The app's database is opened by name for each query and closed in the finally block, and
		// rows are filtered on the _IsLogin column.
		DataBase db = LiteOrm.newInstance(RuntimeEnvironment.getApplication(), "yzxz.db");
		try {
			return db.query(new QueryBuilder(User.class).where("_IsLogin=?", new Boolean[] { true }));
		} finally {
			db.close();
		}
	}
}
