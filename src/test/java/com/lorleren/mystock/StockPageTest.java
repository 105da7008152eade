package com.lorleren.mystock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class StockPageTest {

	/** Waits until the page shows that text (the company info has arrived). */
	static List<String> waitForText(final Activity page, final String text) {
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return AppDriver.texts(page).contains(text);
			}
		});
		return AppDriver.texts(page);
	}

	@Test
	public void stockPageShowsPriceChangeAndMarketState() {
		AppDriver driver = new AppDriver();
		Activity page = KLineTest.openStock(driver, "13300000201", "600000.sh", "浦发银行");
		List<String> texts = waitForText(page, "5.74");
		int market = AppDriver.post("/mobile/list/getOneCompany", "companyCode=600000.sh").get("marketState").getAsInt();
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("浦发银行", "(600000.sh)", "-0.09", "-1.54%",
				market == 1 ? "开市" : "休市", "2024-05-31  15:00:00", "下单", "添加关注")));
		assertEquals(page.getResources().getColor(R.color.green),
				((TextView) page.findViewById(R.id.tv_stockPrice)).getCurrentTextColor());
	}

	@Test
	public void moreShowsTheDetailedFigures() {
		AppDriver driver = new AppDriver();
		Activity page = KLineTest.openStock(driver, "13300000202", "600000.sh", "浦发银行");
		waitForText(page, "5.74");
		page.findViewById(R.id.iv_more).performClick();
		AppDriver.idle(100);
		Activity detail = driver.followStarted();
		assertEquals(CompanyInfoDetail.class, detail.getClass());
		List<String> texts = AppDriver.texts(detail);
		String[] figures = { "今开", "5.77", "昨收", "5.83", "最高", "5.77", "最低", "5.73", "成交量", "143626196",
				"成交额", "826141059.56", "市值", "166460000000", "市盈率", "5.10" };
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("浦发银行", "(600000.sh)")));
		for (int i = 0; i < figures.length; i += 2) {
			assertEquals(figures[i + 1], texts.get(texts.indexOf(figures[i]) + 1));
		}
	}

	@Test
	public void shareTheStock() {
		AppDriver driver = new AppDriver();
		Activity page = KLineTest.openStock(driver, "13300000203", "600000.sh", "浦发银行");
		waitForText(page, "5.74");
		page.findViewById(R.id.ll_stockShare).performClick();
		assertEquals(View.VISIBLE, page.findViewById(R.id.view_mask).getVisibility());
		page.findViewById(R.id.ll_sinaWeiBo).performClick();
		AppDriver.idle(100);
		List<ShadowLog.LogItem> shared = ShadowLog.getLogsForTag("WeiboShareStandIn");
		String text = shared.get(shared.size() - 1).msg;
		for (String part : new String[] { "浦发银行(600000.sh)", "最新价:5.74", "涨跌额:-0.09", "涨跌幅：-1.54%",
				"http://www.stockshare.example/company_main.html?companycode=600000.sh" }) {
			assertTrue(text, text.contains(part));
		}
		page.findViewById(R.id.ll_qZone).performClick();
		AppDriver.idle(100);
		assertEquals("QQ空间分享成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void suspendedHongKongAndUnknownStocks() {
		AppDriver driver = new AppDriver();
		final Activity suspended = KLineTest.openStock(driver, "13300000204", "600001.sh", "停牌示例");
		List<String> texts = waitForText(suspended, "停牌");
		int at = texts.indexOf("停牌");
		assertEquals(Arrays.asList("停牌", "--", "--"), texts.subList(at, at + 3));
		// no trading today: the intraday chart shows its error note
		KLineTest.drawUntil(suspended, new Callable<Boolean>() {
			public Boolean call() {
				return suspended.findViewById(R.id.ll_dataError).getVisibility() == View.VISIBLE;
			}
		});

		// Hong Kong prices have three decimals and no order button
		Activity hk = driver.start(KLineTest.stockPage("00700.hk", "腾讯控股"));
		texts = waitForText(hk, "321.586");
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("-3.204", "-0.986%")));
		assertEquals(View.GONE, hk.findViewById(R.id.ll_order).getVisibility());

		final Activity unknown = driver.start(KLineTest.stockPage("699999.sh", "无此股"));
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.showedToast("没有找到该股票");
			}
		});
		assertTrue(unknown.findViewById(R.id.ll_refresh).isClickable());
	}
}
