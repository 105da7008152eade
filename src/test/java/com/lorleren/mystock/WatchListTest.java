/*
 * Robolectric tests for the watch-list tab of the main screen: quotes and the refresh button, the
 * empty tip, timed refresh during market hours on Wi-Fi, adding from search, and deleting and
 * reordering in the editor. mainWith seeds the server's watch list for a new account and opens the
 * main screen, and openStockTab waits for the loading indicator before a test reads rows. rowOf
 * finds rows among the laid-out children, while heldCodes and call read the server directly with
 * the app's uid and token. The timer test changes Constant.networkState and the TimeUtils server
 * clock, and restores both in a finally block.
 */
package com.lorleren.mystock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorleren.component.PullToRefreshListView;
import com.lorleren.tools.Constant;
import com.lorleren.tools.TimeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WatchListTest {

	/**
	 * A fresh driver is created per test, because JUnit builds a new instance for each test
	 * method.
	 */
	private final AppDriver driver = new AppDriver();

	@Test
	public void watchListShowsQuotesAndRefreshButtonReloadsThem() {
		Activity m = mainWith("13700000101", "wl101", "600000.sh");
		openStockTab(m);
		// 浦发银行: 5.74 against a close of 5.83 -> -0.09, -1.54 %
		assertTrue(AppDriver.texts(m).containsAll(List.of("浦发银行", "600000", "5.74", "-1.54%")));
		assertEquals(View.GONE, m.findViewById(R.id.ll_emptyTip).getVisibility());
		// The success toast is matched by its prefix only, over all toasts shown since
		// openStockTab reset them.
		assertTrue(toastStartingWith("行情更新成功"));
		// the change column switches to the amount
		rowOf(m, "浦发银行").findViewById(R.id.ll_stockInfo).performClick();
		AppDriver.idle(100);
		assertTrue(AppDriver.texts(m).contains("-0.09"));

		// The stock is added on the server only, so only the refresh button can bring it into the
		// list. The reset makes the toast check below see only this refresh.
		call("/mobile/user/mystock/save?companyCode=00700.hk", null);
		ShadowToast.reset();
		m.findViewById(R.id.ll_stockRefresh).performClick();
		AppDriver.waitFor(() -> AppDriver.texts(m).contains("腾讯控股"));
		// The list shows two decimals, so the stock page's 321.586 appears here rounded to 321.59.
		assertTrue(AppDriver.texts(m).contains("321.59"));
		assertTrue(toastStartingWith("行情更新成功"));
		// The filter sits in the first child of the list. Choosing the mainland filter must keep
		// the .sh stock and hide the .hk one.
		listOf(m).getChildAt(0).findViewById(R.id.ll_filterType).performClick();
		AppDriver.idle(100);
		assertTrue(AppDriver.texts(m).containsAll(List.of("沪深", "浦发银行")));
		assertFalse(AppDriver.texts(m).contains("腾讯控股"));
	}

	@Test
	public void emptyWatchListShowsTheTipThatOpensSearch() {
		Activity m = mainWith("13700000102", "wl102");
		openStockTab(m);
		assertEquals(View.VISIBLE, m.findViewById(R.id.ll_emptyTip).getVisibility());
		// With an empty list, both the list and the edit button are GONE and only the tip shows.
		assertEquals(View.GONE, m.findViewById(R.id.pv_myStockList).getVisibility());
		assertEquals(View.GONE, m.findViewById(R.id.ll_stockEdit).getVisibility());
		m.findViewById(R.id.ll_emptyTip).performClick();
		assertEquals(SearchActivity.class, driver.followStarted().getClass());
	}

	@Test
	public void timerRefreshFollowsTheWifiIntervalWhileTheMarketIsOpen() {
		Activity m = mainWith("13700000103", "wl103", "600000.sh");
		Activity setting = driver.start(new Intent(m, RefreshSettingActivity.class));
		ViewGroup wifi = setting.findViewById(R.id.ll_wifi_time_remain);
		wifi.getChildAt(4).performClick(); // 10 s (the options are separated by lines)
		setting.findViewById(R.id.ll_back).performClick();
		try {
			// Wi-Fi is forced so the Wi-Fi interval just chosen applies. A weekday at hour 10 puts
			// the server clock inside trading time.
			Constant.networkState = Constant.NETWORK_TYPE.WIFI;
			setClock(Calendar.FRIDAY, 10);
			openStockTab(m);
			call("/mobile/user/mystock/save?companyCode=600036.sh", null);
			// The stock is saved on the server after the tab has loaded. With a 10 s interval it
			// must be absent at 7 s and present after 11 s, since 7000 < 10000 ≤ 11000.
			AppDriver.idle(7000);
			// (the watch list itself: the chance page may show a post about the stock)
			assertNull(MessageTest.find(listOf(m), "招商银行"));
			AppDriver.idle(4000);
			AppDriver.waitFor(() -> MessageTest.find(listOf(m), "招商银行") != null);

			// market closed: the next refresh schedules no timer
			setClock(Calendar.SATURDAY, 10);
			// 21 s lets any timer already scheduled fire under the weekend clock. After that
			// refresh nothing reschedules, so a stock saved later must still be missing after
			// another 45 s.
			AppDriver.idle(21000);
			AppDriver.waitFor(() -> m.findViewById(R.id.iv_stockLoading).getVisibility() == View.GONE);
			call("/mobile/user/mystock/save?companyCode=601318.sh", null);
			AppDriver.idle(45000);
			AppDriver.waitFor(() -> m.findViewById(R.id.iv_stockLoading).getVisibility() == View.GONE);
			assertNull(MessageTest.find(listOf(m), "中国平安"));
		} finally {
			// Both global values are reset even when an assertion fails, so other tests see no
			// forced network type and the real time.
			Constant.networkState = null;
			TimeUtils.getInstance().setServerCurrentTime(System.currentTimeMillis());
		}
	}

	@Test
	public void searchAddsAStockAndMarksTheHeldOnes() {
		Activity m = mainWith("13700000104", "wl104", "600036.sh");
		openStockTab(m);
		m.findViewById(R.id.ll_stockSearch).performClick();
		Activity search = driver.followStarted();
		EditText input = search.findViewById(R.id.et_searchInput);
		// each keystroke is searched; only the reply for the text now in the box is shown
		for (char c : "银行".toCharArray())
			input.append(String.valueOf(c));
		AppDriver.waitFor(() -> AppDriver.texts(search).contains("平安银行"));
		ListView results = search.findViewById(R.id.lv_searchContent);
		// Typing the two characters must yield three matching rows.
		assertEquals(3, results.getCount());
		// tv_stockAdd is visible on rows already held and GONE on rows not held, which is why the
		// held 600036.sh shows it.
		assertEquals(View.VISIBLE, rowOf(results, "招商银行").findViewById(R.id.tv_stockAdd).getVisibility());
		View pufa = rowOf(results, "浦发银行");
		assertEquals(View.GONE, pufa.findViewById(R.id.tv_stockAdd).getVisibility());

		pufa.findViewById(R.id.ll_stockAdd).performClick();
		AppDriver.waitFor(() -> rowOf(results, "浦发银行").findViewById(R.id.tv_stockAdd).getVisibility() == View.VISIBLE);
		// The new code comes first, so an add puts the stock on top of the server's list.
		assertEquals(List.of("600000.sh", "600036.sh"), heldCodes());
		// added meanwhile on another device: the refusal is told as the server words it
		call("/mobile/user/mystock/save?companyCode=000001.sz", null);
		ShadowToast.reset();
		rowOf(results, "平安银行").findViewById(R.id.ll_stockAdd).performClick();
		AppDriver.waitFor(() -> ShadowToast.showedToast("已在自选股中"));
		// The refusal must be the only outcome, with no success toast as well.
		assertFalse(ShadowToast.showedToast("添加成功"));

		input.setText("zz");
		AppDriver.waitFor(() -> search.findViewById(R.id.iv_loading).getVisibility() == View.GONE);
		// Text that matches nothing must leave zero rows once loading has ended.
		assertEquals(0, results.getCount());
	}

	@Test
	public void editorDeletesCheckedStocksAndSavesANewOrder() {
		Activity m = mainWith("13700000105", "wl105", "000001.sz", "600036.sh", "600000.sh");
		openStockTab(m);
		m.findViewById(R.id.ll_stockEdit).performClick();
		Activity edit = driver.followStarted();
		AppDriver.idle(100);
		ShadowToast.reset();
		edit.findViewById(R.id.ll_del).performClick();
		// Deleting with nothing checked only warns and opens no dialog.
		assertEquals("请选择要删除的股票", ShadowToast.getTextOfLatestToast());

		ListView list = edit.findViewById(R.id.dslv_editList);
		// long-press the first row and drop it on the last: 平安 招商 浦发 -> 招商 浦发 平安
		drag(list, 0, 2);
		rowOf(list, "招商银行").findViewById(R.id.ll_selection).performClick();
		edit.findViewById(R.id.ll_del).performClick();
		// Deletion needs the confirm dialog's positive button. The delete only happens after that
		// confirmation.
		ShadowDialog.getLatestDialog().findViewById(R.id.ll_positive).performClick();
		AppDriver.waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		AppDriver.idle(100);
		assertFalse(AppDriver.texts(edit).contains("招商银行"));

		edit.findViewById(R.id.ll_back).performClick();
		AppDriver.waitFor(edit::isFinishing);
		// After the drag the order is 招商 浦发 平安. Removing 招商 leaves 600000.sh then 000001.sz, which
		// leaving the editor must have saved to the server.
		assertEquals(List.of("600000.sh", "000001.sz"), heldCodes());
	}

	// ---- helpers ----

	/** Registers, logs in and opens the main screen; the codes are put on the watch list first (first code on top). */
	Activity mainWith(String phone, String nick, String... codes) {
		String pw = AppDriver.registerAccount(phone, nick);
		Intent main = driver.loginAs(phone, pw);
		// Codes are saved from last to first because each save puts its stock on top, so codes[0]
		// ends first.
		for (int i = codes.length - 1; i >= 0; i--)
			call("/mobile/user/mystock/save?companyCode=" + codes[i], null);
		Activity m = driver.start(main);
		AppDriver.idle(500);
		return m;
	}

	static void openStockTab(Activity m) {
		// The reset lets later toast checks see only what opening the tab produced.
		ShadowToast.reset();
		m.findViewById(R.id.ll_myStock).performClick();
		AppDriver.waitFor(() -> m.findViewById(R.id.iv_stockLoading).getVisibility() == View.GONE);
		// The extra 600 ms after the indicator hides lets the rows finish being laid out before
		// tests read them.
		AppDriver.idle(600);
	}

	static ListView listOf(Activity m) {
		return ((PullToRefreshListView) m.findViewById(R.id.pv_myStockList)).getRefreshableView();
	}

	static View rowOf(Activity m, String name) {
		return rowOf(listOf(m), name);
	}

	static View rowOf(ListView list, String name) {
		// Only laid-out children are searched, so a row scrolled off screen is not found and
		// raises AssertionError.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView tv = list.getChildAt(i).findViewById(R.id.tv_stockName);
			if (tv != null && name.contentEquals(tv.getText()))
				return list.getChildAt(i);
		}
		throw new AssertionError("no row " + name);
	}

	static boolean toastStartingWith(String prefix) {
		for (android.widget.Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts())
			if (String.valueOf(ReflectionHelpers.<String>getField(shadowOf(t), "text")).startsWith(prefix))
				return true;
		return false;
	}

	static void drag(ListView list, int from, int to) {
		View a = list.getChildAt(from), b = list.getChildAt(to);
		long t = SystemClock.uptimeMillis();
		// Presses at the centre of the source row. The 1000 ms idle lets the press become a long
		// press before the up event.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, a.getTop() + a.getHeight() / 2, 0));
		AppDriver.idle(1000);
		long u = SystemClock.uptimeMillis();
		// The up event reuses the down time t and lands on the centre of the target row. No move
		// events are sent in between.
		list.dispatchTouchEvent(MotionEvent.obtain(t, u, MotionEvent.ACTION_UP, 10, b.getTop() + b.getHeight() / 2, 0));
		AppDriver.idle(100);
	}

	/** Sets the app's server clock to 10:00 of a day of the given weekday. */
	static void setClock(int weekday, int hour) {
		Calendar cal = Calendar.getInstance();
		// The hour is taken from the argument, with minutes and seconds zeroed, and the day is
		// then stepped forward until the weekday matches, at most six steps.
		cal.set(2024, Calendar.JUNE, 1, hour, 0, 0);
		while (cal.get(Calendar.DAY_OF_WEEK) != weekday)
			cal.add(Calendar.DAY_OF_MONTH, 1);
		TimeUtils.getInstance().setServerCurrentTime(cal.getTimeInMillis());
	}

	/** The logged-in user's watch list on the stand-in server, in order. */
	static List<String> heldCodes() {
		List<String> codes = new ArrayList<String>();
		// Each element of the reply's "data" array is expected to carry a "code" string.
		JsonArray data = call("/mobile/user/mystock/getOptional", null).getAsJsonArray("data");
		for (JsonElement e : data)
			codes.add(e.getAsJsonObject().get("code").getAsString());
		return codes;
	}

	/** A request to the stand-in server as the logged-in user (GET, or POST when form is given). */
	static JsonObject call(String path, String form) {
		try {
			// The base URL comes from the stockapp.server system property, and the uid and token
			// headers identify the logged-in user.
			HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("stockapp.server") + path).openConnection();
			c.setRequestProperty("uid", String.valueOf(StockApplication.uid));
			c.setRequestProperty("token", StockApplication.token);
			if (form != null) {
				// Enabling output and writing a body makes HttpURLConnection send a POST instead
				// of its default GET.
				c.setDoOutput(true);
				c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
			}
			return JsonParser.parseReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (java.io.IOException e) {
			// The IOException is wrapped as unchecked, so the method can be called inside lambdas.
			// An error status also ends up here, because getInputStream throws for it.
			throw new IllegalStateException(e);
		}
	}
}
