/*
 * Drives the settings screens end to end under Robolectric. Most tests register a fresh phone
 * account through AppDriver, sign it in, open SystemSettingActivity and click through to a
 * sub-screen. The helpers wrap a shared pattern: click a view, run the main looper until a started
 * activity, toast or dialog appears, then follow it with the driver. Some results are also checked
 * on the server side with AppDriver.post. Every test uses a distinct phone number, and the tests
 * that set the stockapp.lastVersion system property clear it in a finally block.
 */
package com.lorleren.mystock;

import static com.lorleren.mystock.ProfileTest.returnResult;
import static com.lorleren.mystock.ProfileTest.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorleren.bean.ArticleBean;
import com.lorleren.bean.KLineBean;
import com.lorleren.component.CustomVersionDialog;
import com.lorleren.tools.Constant;
import com.lorleren.tools.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/** The settings reached from the person page: general, refresh, binding, password, about, and the update check. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * JUnit builds a new SettingsTest for each test method, so each test gets its own driver;
	 * settings(), open() and the tests all start screens through it.
	 */
	final AppDriver driver = new AppDriver();

	static StockApplication app() {
		return (StockApplication) RuntimeEnvironment.getApplication();
	}

	/**
	 * Password of the account that settings() registered. It stays null until settings() runs, and
	 * the binding and password tests type it back in.
	 */
	String password;

	/** Logs a new phone account in and opens the settings as the person page does. */
	Activity settings(String phone, String nick) {
		// registerAccount returns the password it chose, which is kept for the tests to type
		// later.
		password = AppDriver.registerAccount(phone, nick);
		driver.loginAs(phone, password);
		return driver.start(new Intent(app(), SystemSettingActivity.class));
	}

	/** Clicks a view and opens the screen it starts, once its request (if any) has answered. */
	Activity open(Activity from, int id) {
		from.findViewById(id).performClick();
		// peekNextStartedActivity only looks at the queued intent and leaves it in place, so
		// followStarted can still start that screen. The wait covers clicks that start the screen
		// only after a request has answered.
		AppDriver.waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
		return driver.followStarted();
	}

	/**
	 * Matches the latest toast's exact text. An older toast with the same text satisfies it at
	 * once, which is why enterPassword resets the toasts first.
	 */
	static void waitToast(String text) {
		AppDriver.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	static Dialog dialog() {
		// Asserting isShowing makes the caller fail at once when the newest dialog was already
		// dismissed. When no dialog was shown at all, d is null and the call throws.
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		return d;
	}

	@Test
	public void wifiImagesSettingIsKeptAndClearingTheCacheEmptiesIt() throws IOException {
		Activity settings = settings("13400002001", "setting1");
		Activity general = open(settings, R.id.tv_gender);
		// The preference defaults to false here, so a single click that switches it on is what
		// makes the next assertion hold.
		general.findViewById(R.id.ll_loadImageOnWifi).performClick();
		assertTrue(app().getDataFromPref(Constant.PREF_LOADIMAGEONWIFI, false));

		// An article, a K-line (table and memory) and a file in the cache
		ArticleBean article = new ArticleBean();
		article.setUuid("a1");
		article.setKey(ArticleBean.KEY_FAVORITE);
		app().saveData2DB(Collections.singletonList(article), 1);
		app().saveKLineData2DB("600000.sh", 1, 1, new ArrayList<KLineBean>(Collections.singletonList(new KLineBean("600000.sh", 1, 1000))), 1);
		File cached = FileUtils.getInstance().createNewFile("cached.png");

		general.findViewById(R.id.tv_clearLocalCache).performClick();
		dialog().findViewById(R.id.ll_positive).performClick();
		// Lets the clearing run on the looper before its toast and the emptied stores are checked.
		AppDriver.idle(10);
		assertEquals("清除完毕", ShadowToast.getTextOfLatestToast());
		assertTrue(app().getDataFromDB(ArticleBean.KEY_FAVORITE, ArticleBean.class).isEmpty());
		assertEquals(0, app().kLineCache.size());
		assertTrue(app().getKLineDataFromCache("600000.sh", 1).isEmpty());
		assertFalse(cached.exists());

		// Leaving tells the settings (and so the person page) that the cache was cleared.
		general.findViewById(R.id.ll_back).performClick();
		// returnResult hands the general screen's result to the settings screen, and that screen
		// then sets RESULTCODE_CLEARCACHE when it is left.
		returnResult(general, settings);
		settings.findViewById(R.id.ll_back).performClick();
		assertEquals(SystemSettingActivity.RESULTCODE_CLEARCACHE, shadowOf(settings).getResultCode());

		// A newly started general screen still shows the lit Wi-Fi icon, which proves the
		// preference outlived the screen that set it.
		ImageView wifiIcon = (ImageView) driver.start(new Intent(app(), GenderSettingActivity.class)).findViewById(R.id.iv_loadImageOnWifi);
		assertEquals(R.drawable.ic_show_image_on_wifi_lighted, shadowOf(wifiIcon.getDrawable()).getCreatedFromResId());
	}

	/** The interval rows (RelativeLayouts) of a list; row.getChildAt(0) is its check mark. */
	static List<ViewGroup> rows(Activity a, int listId) {
		// Only RelativeLayout children count. Other children of the list are skipped, so index i
		// of the result is the i-th interval row, not the i-th child.
		List<ViewGroup> rows = new ArrayList<ViewGroup>();
		ViewGroup list = (ViewGroup) a.findViewById(listId);
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i) instanceof RelativeLayout)
				rows.add((ViewGroup) list.getChildAt(i));
		return rows;
	}

	/**
	 * Returns the index of the first row whose check mark is visible, counted the way rows()
	 * counts, or -1 when none is. For example, the default Wi-Fi list marks row 1.
	 */
	static int checked(Activity a, int listId) {
		List<ViewGroup> rows = rows(a, listId);
		for (int i = 0; i < rows.size(); i++)
			if (rows.get(i).getChildAt(0).getVisibility() == View.VISIBLE)
				return i;
		return -1;
	}

	@Test
	public void quoteRefreshIntervalsAreKept() {
		Activity settings = settings("13400002002", "setting2");
		Activity refresh = open(settings, R.id.tv_refreshSet);
		// Defaults: 5 s on Wi-Fi, off on the mobile network
		assertEquals(1, checked(refresh, R.id.ll_wifi_time_remain));
		assertEquals(0, checked(refresh, R.id.ll_gprs_time_remain));
		// Row 2 of the Wi-Fi list and row 3 of the mobile list are stored as 10 and 15 seconds
		// when the screen is left. The defaults passed to getDataFromPref apply only when nothing
		// was stored.
		rows(refresh, R.id.ll_wifi_time_remain).get(2).performClick();
		rows(refresh, R.id.ll_gprs_time_remain).get(3).performClick();
		assertEquals(2, checked(refresh, R.id.ll_wifi_time_remain));
		refresh.findViewById(R.id.ll_back).performClick();
		assertEquals(10, app().getDataFromPref("WIFITIME", 5));
		assertEquals(15, app().getDataFromPref("GPRSTIME", 0));

		// A new screen must rebuild its marks from the stored values.
		refresh = driver.start(new Intent(app(), RefreshSettingActivity.class));
		assertEquals(2, checked(refresh, R.id.ll_wifi_time_remain));
		assertEquals(3, checked(refresh, R.id.ll_gprs_time_remain));
	}

	/**
	 * Positions of the accounts in lv_sns, used as child indexes of the list view.
	 */
	static final int PHONE = 0, WECHAT = 1, WEIBO = 2, QQ = 3;

	static String row(Activity bindSns, int row) {
		ListView rows = (ListView) bindSns.findViewById(R.id.lv_sns);
		// Running the looper first lets the list redraw after a bind or unbind before the row is
		// read. getChildAt reaches only the rows that are laid out.
		AppDriver.idle(10);
		return ((TextView) rows.getChildAt(row).findViewById(R.id.tv_snsAccount)).getText().toString();
	}

	static void clickRow(Activity bindSns, int row) {
		((ListView) bindSns.findViewById(R.id.lv_sns)).getChildAt(row).findViewById(R.id.rl_snsItem).performClick();
		AppDriver.idle(10);
	}

	/** Types into the password dialog on top and confirms it; waits for the toast it leads to. */
	static void enterPassword(String password, String toast) {
		Dialog d = dialog();
		((TextView) d.findViewById(R.id.et_passwd)).setText(password);
		// Clearing the toasts makes waitToast wait for the toast this confirmation causes, even
		// when an earlier attempt showed the same text.
		ShadowToast.reset();
		d.findViewById(R.id.ll_positive).performClick();
		waitToast(toast);
	}

	@Test
	public void weiboQqAndWeChatAreBoundWithThePasswordAndUnbound() {
		Activity bindSns = open(settings("13400002003", "setting3"), R.id.tv_bindSns);
		assertEquals("13400002003", row(bindSns, PHONE));
		assertEquals("未绑定", row(bindSns, WEIBO));

		clickRow(bindSns, WEIBO);
		// All three attempts go to the same dialog. dialog() asserts that it still shows, so a
		// refused password must leave it open for the next try.
		enterPassword("abc", "密码长度应为6-16位");
		enterPassword("wrong999", "密码错误");
		enterPassword(password, "绑定成功");
		assertTrue(row(bindSns, WEIBO).startsWith("weibo_"));

		clickRow(bindSns, QQ);
		enterPassword(password, "绑定成功");
		assertTrue(row(bindSns, QQ).startsWith("qq_"));

		// WeChat answers through WXEntryActivity, which passes the code on in the WXBIND broadcast.
		clickRow(bindSns, WECHAT);
		// Following the started activity runs WXEntryActivity. Idling afterwards lets its
		// broadcast reach the binding screen before the password dialog is read.
		assertEquals("com.lorleren.mystock.wxapi.WXEntryActivity", driver.followStarted().getClass().getName());
		AppDriver.idle(10);
		enterPassword(password, "绑定成功");
		assertTrue(row(bindSns, WECHAT).startsWith("wx_"));

		clickRow(bindSns, WEIBO);
		// Tapping a bound row asks to unbind instead of binding again.
		assertEquals("解绑以后将无法用新浪登陆爱股说,,确认解绑吗？", ((TextView) dialog().findViewById(R.id.tv_unbindMesage)).getText());
		dialog().findViewById(R.id.ll_positive).performClick();
		waitToast("取消绑定成功");
		assertEquals("未绑定", row(bindSns, WEIBO));
	}

	/** Signs in with this device's Weibo account (registered on the server under weiboUid) through LoginActivity. */
	void loginByWeibo(String weiboUid, String nick) {
		// Creates the Weibo account on the server first, so the sign-in below finds an existing
		// account.
		AppDriver.post("/mobile/sns/create", "platform=0&openid=" + weiboUid + "&nickname=" + nick + "&access_token=t&expires_in=100");
		app().getSharedPreferences("sns_standin", Context.MODE_PRIVATE).edit().putString("weibo_uid", weiboUid).commit();
		// Launching runs the start flow up to the login screen, which is then found among the
		// started screens. The last LoginActivity found is used, and if there is none, login stays
		// null.
		driver.launch();
		Activity login = null;
		for (ActivityController<? extends Activity> c : driver.screens)
			if (c.get() instanceof LoginActivity)
				login = c.get();
		login.findViewById(R.id.ll_sinaLogin).performClick();
		final Activity l = login;
		AppDriver.waitFor(() -> l.isFinishing());
		// the intent that opens MainActivity, left unstarted as loginAs does
		assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void accountWithoutPasswordSetsOneFirstThenBindsAPhone() {
		loginByWeibo("7770002004", "setting4");
		Activity bindSns = open(driver.start(new Intent(app(), SystemSettingActivity.class)), R.id.tv_bindSns);
		// This account was made through Weibo and has no password yet, so opening the binding
		// screen first asks it to set one.
		assertEquals("请设置爱股说账号密码", ((TextView) dialog().findViewById(R.id.tv_message)).getText());
		enterPassword("abc_defg", "密码只能由字母和数字组成");
		enterPassword("first123", "设置密码成功");

		clickRow(bindSns, PHONE);
		Activity bindPhone = driver.followStarted();
		bindPhone.findViewById(R.id.ll_bindPhone).performClick();
		assertEquals("请先获取验证码", ShadowToast.getTextOfLatestToast());
		// Ten digits, which must be refused for its format before any code is sent.
		type(bindPhone, R.id.et_phone, "1340000200");
		bindPhone.findViewById(R.id.ll_confirmCodeBtn).performClick();
		assertEquals("手机号格式不正确", ShadowToast.getTextOfLatestToast());
		type(bindPhone, R.id.et_phone, "13400002104");
		bindPhone.findViewById(R.id.ll_confirmCodeBtn).performClick();
		waitToast("验证码已下发到手机，请注意查收");
		assertEquals("60秒", ((TextView) bindPhone.findViewById(R.id.tv_confirmCode)).getText().toString());
		type(bindPhone, R.id.et_confirmCode, "000000x");
		bindPhone.findViewById(R.id.ll_bindPhone).performClick();
		assertEquals("验证码不正确", ShadowToast.getTextOfLatestToast());
		// the code the SMS brought
		type(bindPhone, R.id.et_confirmCode, AppDriver.server.state.smsCode("13400002104", 3));
		bindPhone.findViewById(R.id.ll_bindPhone).performClick();
		returnResult(bindPhone, bindSns);
		// Binding the phone asks for the account password again, now the one set above.
		enterPassword("first123", "绑定成功");
		assertEquals("13400002104", row(bindSns, PHONE));

		// The account now also signs in with the phone and the password.
		assertEquals(3, AppDriver.post("/mobile/user/members/simpleLogin", "un=13400002104&pw=first123&isEncode=0").get("state").getAsInt());
	}

	@Test
	public void passwordChangeChecksTheInputThenTakesTheNewToken() {
		Activity modify = open(settings("13400002005", "setting5"), R.id.tv_chanagePasswd);
		// Each row holds an old password, a new password and the expected toast. These refusals
		// show at once, so the toast is read right after the click without waiting.
		String[][] refused = { { "abc", "newpass1", "旧密码长度应为6-16位" },
				{ password, "abc!defg", "新密码只能由字母和数字组成" },
				{ password, password, "新密码和旧密码不能一样" } };
		for (String[] r : refused) {
			type(modify, R.id.et_oldPasswd, r[0]);
			type(modify, R.id.et_newPasswd, r[1]);
			modify.findViewById(R.id.ll_passwdModify).performClick();
			assertEquals(r[2], ShadowToast.getTextOfLatestToast());
		}
		type(modify, R.id.et_oldPasswd, "wrong999");
		type(modify, R.id.et_newPasswd, "newpass1");
		modify.findViewById(R.id.ll_passwdModify).performClick();
		// A wrong old password is refused only after a request, so the toast is waited for, and
		// the screen stays open.
		waitToast("原密码错误");
		assertFalse(modify.isFinishing());

		// Saved to prove that a successful change replaces both the static token and the token
		// kept with the stored login user.
		String oldToken = StockApplication.token;
		type(modify, R.id.et_oldPasswd, password);
		modify.findViewById(R.id.ll_passwdModify).performClick();
		waitToast("修改密码成功");
		assertTrue(modify.isFinishing());
		assertNotEquals(oldToken, StockApplication.token);
		assertEquals(StockApplication.token, app().getLoginUser().getToken());
		// Still signed in with the new token; the new password signs in, the old one no longer does.
		open(driver.start(new Intent(app(), SystemSettingActivity.class)), R.id.tv_chanagePasswd);
		// simpleLogin answers state 3 for a sign-in that succeeds and 1 for one refused, as these
		// two calls show.
		assertEquals(3, AppDriver.post("/mobile/user/members/simpleLogin", "un=13400002005&pw=newpass1").get("state").getAsInt());
		assertEquals(1, AppDriver.post("/mobile/user/members/simpleLogin", "un=13400002005&pw=" + password).get("state").getAsInt());
	}

	@Test
	public void aboutChecksTheVersionDownloadsTheNewOneAndOpensAboutUsAndTheGuide() throws IOException {
		Activity about = open(settings("13400002006", "setting6"), R.id.tv_about);
		assertTrue(AppDriver.texts(about).contains("3.2"));
		about.findViewById(R.id.ll_version).performClick();
		waitToast("已经是最新版本");

		// Setting this property makes the next check offer 3.3. It is cleared in finally so other
		// tests see the default again.
		System.setProperty("stockapp.lastVersion", "3.3");
		try {
			about.findViewById(R.id.ll_version).performClick();
			// Waiting on the dialog's type skips any other dialog that happens to be newest at
			// that moment.
			AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomVersionDialog);
			Dialog offer = dialog();
			assertTrue(((TextView) offer.findViewById(R.id.tv_title)).getText().toString().endsWith("3.3"));
			assertTrue(((TextView) offer.findViewById(R.id.tv_message)).getText().toString().startsWith("新版本3.3"));
			downloadAndInstall(offer, "3.3");
		} finally {
			System.clearProperty("stockapp.lastVersion");
		}

		Activity page = open(about, R.id.ll_aboutUs);
		assertEquals("http://www.app.example/about.html", shadowOf((WebView) page.findViewById(R.id.wv_content)).getLastLoadedUrl());
		page.findViewById(R.id.ll_back).performClick();
		assertEquals(WelcomeActivity.class, open(about, R.id.tv_welcome).getClass());
	}

	@Test
	public void webPageShowsItsTitleAndSharesIt() throws IOException {
		driver.loginAs("13400002008", AppDriver.registerAccount("13400002008", "setting8"));
		// as a link in a text opens it (URLTools): the address may lack its http://
		Activity page = driver.start(new Intent(app(), WebPageActivity.class).putExtra(WebPageActivity.PAGRAM_URL, "www.app.example/about.html"));
		WebView view = (WebView) page.findViewById(R.id.wv_content);
		String url = shadowOf(view).getLastLoadedUrl();
		assertEquals("http://www.app.example/about.html", url);

		// Without a title yet there is nothing to share.
		page.findViewById(R.id.ll_more).performClick();
		page.findViewById(R.id.ll_qZone).performClick();
		AppDriver.idle(10);
		assertEquals("获取文章标题失败", ShadowToast.getTextOfLatestToast());

		// Robolectric has no page engine: the test fetches the page the view asked for and hands its title over.
		String html = new String(ProfileTest.readAll(new URL(System.getProperty("stockapp.server") + new URL(url).getFile()).openStream()), "UTF-8");
		// The title sits between the tags; 7 is the length of "<title>", so the substring starts
		// right after it.
		String title = html.substring(html.indexOf("<title>") + 7, html.indexOf("</title>"));
		// Handing the title to the view's chrome client sets the header text and allows sharing.
		shadowOf(view).getWebChromeClient().onReceivedTitle(view, title);
		assertEquals("关于我们", ((TextView) page.findViewById(R.id.tv_articleTitle)).getText().toString());
		AppDriver.idle(1000);
		page.findViewById(R.id.ll_more).performClick();
		assertEquals(View.VISIBLE, page.findViewById(R.id.view_mask).getVisibility());
		page.findViewById(R.id.ll_qZone).performClick();
		AppDriver.idle(10);
		assertEquals("QQ空间分享成功", ShadowToast.getTextOfLatestToast());
	}

	/** Clicks 更新 in the version dialog: the apk comes down with its progress and is handed to the installer. */
	static void downloadAndInstall(Dialog offer, String version) throws IOException {
		final TextView progress = (TextView) offer.findViewById(R.id.tv_progress);
		// A sorted set seeded with 0% collects each distinct progress text seen while polling. A
		// size above 1 therefore means some other text showed before the installer started.
		final Set<String> seen = new TreeSet<String>();
		seen.add("0%");
		offer.findViewById(R.id.ll_positive).performClick();
		AppDriver.waitFor(() -> {
			seen.add(progress.getText().toString());
			return shadowOf(app()).peekNextStartedActivity() != null;
		});
		// the progress moved while the apk came down
		assertTrue(seen.toString(), seen.size() > 1);
		// Unlike the peek above, getNextStartedActivity takes the intent off the queue.
		Intent install = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		byte[] expected = ProfileTest.readAll(new URL(System.getProperty("stockapp.server") + "/download/mystock-" + version + ".apk").openStream());
		// The file the intent points to must match, byte for byte, the apk the server offers for
		// that version.
		assertArrayEquals(expected, ProfileTest.readAll(new FileInputStream(install.getData().getPath())));
	}

	@Test
	public void newerVersionIsOfferedAtStartOncePerVersion() {
		Intent main = driver.loginAs("13400002007", AppDriver.registerAccount("13400002007", "setting7"));
		System.setProperty("stockapp.lastVersion", "3.4");
		try {
			driver.start(main);
			AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomVersionDialog);
			assertTrue(((TextView) dialog().findViewById(R.id.tv_title)).getText().toString().endsWith("3.4"));
			dialog().findViewById(R.id.ll_negative).performClick();
			// Clearing the shown dialogs stops the declined dialog from being mistaken for a new
			// offer below.
			ShadowDialog.reset();
			// The next start does not offer the same version again.
			driver.start(main);
			// Gives a start-up check enough looper time to show its dialog if it were going to.
			AppDriver.idle(1000);
			assertFalse(ShadowDialog.getLatestDialog() instanceof CustomVersionDialog);
		} finally {
			System.clearProperty("stockapp.lastVersion");
		}
	}
}
