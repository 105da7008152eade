package com.lorleren.mystock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import com.litesuits.orm.LiteOrm;
import com.litesuits.orm.db.DataBase;
import com.lorleren.bean.KLineBean;
import com.lorleren.component.KLineView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class KLineTest {

	/** Logs in and opens a stock's page as the watch list does (code and name extras). */
	static Activity openStock(AppDriver driver, String phone, String code, String name) {
		String pw = AppDriver.registerAccount(phone, "股" + phone.substring(7));
		driver.loginAs(phone, pw);
		return driver.start(stockPage(code, name));
	}

	static Intent stockPage(String code, String name) {
		return new Intent(RuntimeEnvironment.getApplication(), CompanyMainActivity.class)
				.putExtra(CompanyMainActivity.PAGRAM_STOCKCODE, code).putExtra(CompanyMainActivity.PAGRAM_STOCKNAME, name);
	}

	/**
	 * Runs the looper and draws the screen as frames would (Robolectric draws none, and the charts ask for
	 * their data when drawn) until the condition holds.
	 */
	static void drawUntil(final Activity a, final Callable<Boolean> condition) {
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				View d = a.getWindow().getDecorView();
				d.draw(new Canvas(Bitmap.createBitmap(Math.max(1, d.getWidth()), Math.max(1, d.getHeight()), Bitmap.Config.ARGB_8888)));
				return condition.call();
			}
		});
	}

	/** Draws until the chart shows rows of that type. */
	static void drawChart(Activity a, final KLineView kv, final int type) {
		drawUntil(a, new Callable<Boolean>() {
			public Boolean call() {
				return kv.getkLineType() == type && kv.getState() == KLineView.STATE_DRAW && !kv.getData().isEmpty();
			}
		});
	}

	static void switchTab(Activity a, KLineView kv, int tab, int type) {
		a.findViewById(tab).performClick();
		drawChart(a, kv, type);
	}

	static void assertBar(KLineBean bar, String day, double open, double high, double low, double close, long vol) {
		assertEquals(day, bar.getStrTime());
		assertEquals(open, bar.getOpen(), 1e-9);
		assertEquals(high, bar.getHight(), 1e-9);
		assertEquals(low, bar.getLow(), 1e-9);
		assertEquals(close, bar.getClose(), 1e-9);
		assertEquals(vol, bar.getVol());
	}

	@Test
	public void intradayOnTheStockPageThenDailyWeeklyMonthlyFullScreen() {
		AppDriver driver = new AppDriver();
		Activity page = openStock(driver, "13300000101", "600000.sh", "浦发银行");
		KLineView small = (KLineView) page.findViewById(R.id.kv_kline);
		drawChart(page, small, 0);
		// one point a minute over both sessions; the volume of a minute is the difference of the cumulative ones
		List<KLineBean> min = small.getData();
		assertEquals(242, min.size());
		assertEquals("09:30", min.get(0).getStrTime());
		assertEquals(8506698, min.get(0).getVol());
		assertEquals(0, min.get(1).getVol());
		assertEquals(5.77, min.get(1).getC(), 1e-9);
		assertEquals("09:50", min.get(20).getStrTime());
		assertEquals(21140530 - 8506698, min.get(20).getVol());
		assertEquals("13:00", min.get(121).getStrTime());
		assertEquals("15:00", min.get(241).getStrTime());
		assertEquals("-1.54%", min.get(241).getStrZdf());

		// a tap on the small chart opens it full screen
		small.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
		small.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 50, 50, 0));
		AppDriver.idle(100);
		final Activity full = driver.followStarted();
		assertEquals(KLineActivity.class, full.getClass());
		KLineView kv = (KLineView) full.findViewById(R.id.kv_kline);
		drawUntil(full, new Callable<Boolean>() {
			public Boolean call() {
				return AppDriver.texts(full).contains("5.74");
			}
		});
		assertTrue(AppDriver.texts(full).containsAll(Arrays.asList("浦发银行", "143626196", "15:00")));
		drawChart(full, kv, 0);
		assertEquals(242, kv.getData().size());

		switchTab(full, kv, R.id.ll_dailyKLine, 1);
		List<KLineBean> days = kv.getData();
		assertEquals(21, days.size());
		assertBar(days.get(0), "05-03", 7.09, 7.15, 6.93, 6.94, 151243468);
		assertBar(days.get(20), "05-31", 5.77, 5.77, 5.73, 5.74, 143626196);

		switchTab(full, kv, R.id.ll_weeklyKLine, 2);
		assertEquals(5, kv.getData().size());
		assertBar(kv.getData().get(4), "05-31", 5.96, 5.96, 5.70, 5.74, 550995503);

		switchTab(full, kv, R.id.ll_monthlyKLine, 3);
		assertEquals(1, kv.getData().size());
		assertBar(kv.getData().get(0), "05-31", 7.09, 7.15, 5.70, 5.74, 2635354365L);

		// closing hands the type shown back to the stock page, whose chart follows it
		full.findViewById(R.id.ll_close).performClick();
		assertTrue(full.isFinishing());
		shadowOf(page).receiveResult(full.getIntent(), shadowOf(full).getResultCode(), shadowOf(full).getResultIntent());
		drawChart(page, small, 3);
		assertEquals(7.15, small.getData().get(0).getHight(), 1e-9);
	}

	@Test
	public void kLineRowsAreKeptInTheDatabaseAndMemoryAndRefreshedFromTheNewestOn() {
		AppDriver driver = new AppDriver();
		Activity page = openStock(driver, "13300000102", "600036.sh", "招商银行");
		KLineView kv = (KLineView) page.findViewById(R.id.kv_kline);
		drawChart(page, kv, 0);
		switchTab(page, kv, R.id.ll_dailyKLine, 1);
		assertEquals(21, kv.getData().size());

		StockApplication app = (StockApplication) page.getApplication();
		String key = app.createKLineCacheKey("600036.sh", 1);
		final List<KLineBean> memory = app.kLineCache.get(key);
		assertEquals(kv.getData().size(), memory.size());
		// the data version is kept once a reload has met the cache
		switchTab(page, kv, R.id.ll_weeklyKLine, 2);
		switchTab(page, kv, R.id.ll_dailyKLine, 1);
		assertEquals(20240531L, app.getDataFromPref(key, 0L));
		assertEquals(21, memory.size());
		// the memory limit counts the points held, at 1 KB each, not the lists
		int points = 0;
		for (List<KLineBean> held : app.kLineCache.snapshot().values())
			points += held.size();
		assertEquals(points * 1024, app.kLineCache.size());

		// yesterday's cache: the newest bar is not in the database yet, and the app restarted (memory empty)
		DataBase db = LiteOrm.newInstance(app, "yzxz.db");
		db.delete(Collections.singletonList(memory.get(20)));
		db.close();
		app.kLineCache.evictAll();
		List<KLineBean> stored = app.getKLineDataFromCache("600036.sh", 1);
		assertEquals(20, stored.size());
		assertEquals("05-30", stored.get(19).getStrTime());

		// switching back to the daily tab refreshes from the newest cached bar on, with the cached version
		switchTab(page, kv, R.id.ll_weeklyKLine, 2);
		switchTab(page, kv, R.id.ll_dailyKLine, 1);
		drawUntil(page, new Callable<Boolean>() {
			public Boolean call() {
				return kv.getData().size() == 21;
			}
		});
		app.kLineCache.evictAll();
		List<KLineBean> days = app.getKLineDataFromCache("600036.sh", 1);
		assertEquals(21, days.size());
		for (int i = 1; i < days.size(); i++) {
			assertTrue(days.get(i - 1).getTime() < days.get(i).getTime());
		}
		assertEquals(35.75, days.get(20).getClose(), 1e-9);
	}

	@Test
	public void smallKLinesInTheWatchListByRowAndByTheTypeMenu() {
		AppDriver driver = new AppDriver();
		Intent main = driver.loginAs("12900000101", AppDriver.registerAccount("12900000101", "股线甲"));
		WatchListTest.call("/mobile/user/mystock/save?companyCode=600036.sh", null);
		WatchListTest.call("/mobile/user/mystock/save?companyCode=600000.sh", null);
		Activity m = driver.start(main);
		AppDriver.idle(500);
		WatchListTest.openStockTab(m);
		assertEquals(View.GONE, WatchListTest.rowOf(m, "浦发银行").findViewById(R.id.ll_kLine).getVisibility());
		// the row's chart button opens its intraday chart, only in that row
		WatchListTest.rowOf(m, "浦发银行").findViewById(R.id.ll_kLineBtn).performClick();
		AppDriver.idle(100);
		KLineView pufa = (KLineView) WatchListTest.rowOf(m, "浦发银行").findViewById(R.id.kv_kline);
		drawChart(m, pufa, 0);
		assertEquals(242, pufa.getData().size());
		assertEquals(View.GONE, WatchListTest.rowOf(m, "招商银行").findViewById(R.id.ll_kLine).getVisibility());

		// the type menu opens every row's chart on the chosen type
		m.findViewById(R.id.iv_kLineTypeBtn).performClick();
		m.findViewById(R.id.iv_kLineTypeBtn_weekly).performClick();
		AppDriver.idle(500);
		KLineView zhaoshang = (KLineView) WatchListTest.rowOf(m, "招商银行").findViewById(R.id.kv_kline);
		drawChart(m, zhaoshang, 2);
		drawChart(m, pufa, 2);
		assertEquals(5, pufa.getData().size());

		// a tap on a small chart opens it full screen on its type
		pufa.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
		pufa.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 50, 50, 0));
		AppDriver.idle(100);
		Activity full = driver.followStarted();
		assertEquals(KLineActivity.class, full.getClass());
		KLineView kv = (KLineView) full.findViewById(R.id.kv_kline);
		drawChart(full, kv, 2);
		assertBar(kv.getData().get(4), "05-31", 5.96, 5.96, 5.70, 5.74, 550995503);
	}
}
