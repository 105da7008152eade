/*
 * Robolectric tests that open a stock's page, wait until its quote text has arrived, and then
 * check the page's behaviour: the quote figures and colour, the detail screen, sharing, suspended,
 * Hong Kong and unknown codes, adding to and removing from the watch list, the page's article
 * list, and posting from the page. Each test builds its own AppDriver and mostly reaches the page
 * through KLineTest.openStock. The helpers waitForText and articleTexts poll the drawn texts
 * through AppDriver.waitFor, so assertions only run once the awaited text is on screen. Server
 * state is read or seeded directly with AppDriver.post, WatchListTest.call and ArticleTest.as
 * alongside the UI.
 */
package com.lorleren.mystock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorleren.component.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.Articles;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class StockPageTest {

	/** Waits until the page shows that text (the company info has arrived). */
	static List<String> waitForText(final Activity page, final String text) {
		// Polls the page's drawn texts until the given text is among them.
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return AppDriver.texts(page).contains(text);
			}
		});
		// The texts are collected again after the wait instead of being kept from the last poll,
		// so the caller gets the page as it stands once the text is present.
		return AppDriver.texts(page);
	}

	@Test
	public void stockPageShowsPriceChangeAndMarketState() {
		AppDriver driver = new AppDriver();
		Activity page = KLineTest.openStock(driver, "13300000201", "600000.sh", "浦发银行");
		// The share text later labels 5.74 as the latest price, so waiting for it means the quote
		// reply has been applied to the page.
		List<String> texts = waitForText(page, "5.74");
		// The market state is read from the server rather than fixed, so the expected label
		// follows it: a value of 1 must show the open label, and any other value the closed one.
		int market = AppDriver.post("/mobile/list/getOneCompany", "companyCode=600000.sh").get("marketState").getAsInt();
		// The change figures follow from 5.74 against the previous close of 5.83 shown on the
		// detail screen: 5.74 − 5.83 = −0.09, and −0.09 / 5.83 ≈ −1.54%.
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("浦发银行", "(600000.sh)", "-0.09", "-1.54%",
				market == 1 ? "开市" : "休市", "2024-05-31  15:00:00", "下单", "添加关注")));
		// A falling price must be drawn in the green colour resource. The colour is compared as a
		// resolved int, not by its resource id.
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
		// The idle above lets the click's start request be recorded, so followStarted can launch
		// the detail activity it asked for.
		Activity detail = driver.followStarted();
		assertEquals(CompanyInfoDetail.class, detail.getClass());
		List<String> texts = AppDriver.texts(detail);
		// Label and value pairs are stored flat, so even indexes hold labels and odd indexes hold
		// the value expected after them.
		String[] figures = { "今开", "5.77", "昨收", "5.83", "最高", "5.77", "最低", "5.73", "成交量", "143626196",
				"成交额", "826141059.56", "市值", "166460000000", "市盈率", "5.10" };
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("浦发银行", "(600000.sh)")));
		// The loop steps by two. Each value must be the text drawn directly after its label's
		// first occurrence, which checks the layout order and not just that both texts are
		// present.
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
		// Opening the share panel must make the mask overlay visible.
		assertEquals(View.VISIBLE, page.findViewById(R.id.view_mask).getVisibility());
		page.findViewById(R.id.ll_sinaWeiBo).performClick();
		AppDriver.idle(100);
		// The first share target reports the text it would share through the log under this tag,
		// and the last log entry is the newest.
		List<ShadowLog.LogItem> shared = ShadowLog.getLogsForTag("WeiboShareStandIn");
		String text = shared.get(shared.size() - 1).msg;
		for (String part : new String[] { "浦发银行(600000.sh)", "最新价:5.74", "涨跌额:-0.09", "涨跌幅：-1.54%",
				"http://www.stockshare.example/company_main.html?companycode=600000.sh" }) {
			assertTrue(text, text.contains(part));
		}
		// The second target reports its result as a toast instead of through the log.
		page.findViewById(R.id.ll_qZone).performClick();
		AppDriver.idle(100);
		assertEquals("QQ空间分享成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void suspendedHongKongAndUnknownStocks() {
		AppDriver driver = new AppDriver();
		final Activity suspended = KLineTest.openStock(driver, "13300000204", "600001.sh", "停牌示例");
		List<String> texts = waitForText(suspended, "停牌");
		// On a suspended stock, the suspension marker must be followed directly by two "--" texts.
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
		// The order area must be GONE, taking no space, not merely invisible.
		assertEquals(View.GONE, hk.findViewById(R.id.ll_order).getVisibility());

		final Activity unknown = driver.start(KLineTest.stockPage("699999.sh", "无此股"));
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.showedToast("没有找到该股票");
			}
		});
		// After the not-found toast, the refresh area must remain clickable.
		assertTrue(unknown.findViewById(R.id.ll_refresh).isClickable());
	}

	/** Scrolls the page's list to its first article (below the info and K-line rows) until it shows text. */
	static List<String> articleTexts(final Activity page, final String text) {
		// PullToRefreshListView wraps the real ListView, and the selection has to be set on that
		// inner view.
		final ListView lv = ((PullToRefreshListView) page.findViewById(R.id.pv_content)).getRefreshableView();
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The selection is set again on every poll, and the 20 ms idle lets the list lay
				// out, so articles that arrive after the first attempt are still scrolled into
				// view.
				lv.setSelection(2);
				AppDriver.idle(20);
				return AppDriver.texts(page).contains(text);
			}
		});
		return AppDriver.texts(page);
	}

	@Test
	public void stockPageFromTheWatchListShowsTheStocksArticles() {
		AppDriver driver = new AppDriver();
		String pw = AppDriver.registerAccount("12900000002", "股页乙");
		// A second account posts one article tagged with each of two stocks, so the page for one
		// stock can be checked to show only its own article.
		ArticleTest.as("12900000002", pw, "/mobile/microblog/publish", "content=" + ArticleTest.enc("浦发分红不错") + "&tags="
				+ ArticleTest.enc("600000.sh:浦发银行"));
		ArticleTest.as("12900000002", pw, "/mobile/microblog/publish", "content=" + ArticleTest.enc("招行零售强") + "&tags="
				+ ArticleTest.enc("600036.sh:招商银行"));
		// WatchListTest.call sends StockApplication's uid and token, so it runs after loginAs to
		// put the stock on this account's list before the main screen opens.
		Intent main = driver.loginAs("12900000001", AppDriver.registerAccount("12900000001", "股页甲"));
		WatchListTest.call("/mobile/user/mystock/save?companyCode=600000.sh", null);
		Activity m = driver.start(main);
		AppDriver.idle(500);
		WatchListTest.openStockTab(m);
		WatchListTest.rowOf(m, "浦发银行").findViewById(R.id.ll_stockItem).performClick();
		AppDriver.idle(100);
		final Activity page = driver.followStarted();
		assertEquals(CompanyMainActivity.class, page.getClass());
		waitForText(page, "5.74");
		List<String> texts = articleTexts(page, "浦发分红不错");
		// The row shows the author's nickname. The post tagged with the other stock must not
		// appear on this page.
		assertTrue(texts.toString(), texts.contains("股页乙"));
		assertFalse(texts.contains("招行零售强"));
	}

	@Test
	public void addTheStockToTheWatchListFromItsPageAndRemoveIt() {
		AppDriver driver = new AppDriver();
		final Activity page = KLineTest.openStock(driver, "12900000003", "600036.sh", "招商银行");
		waitForText(page, "35.75");
		page.findViewById(R.id.ll_addStock).performClick();
		waitForText(page, "取消关注");
		// One tap must update both the server's list and the application's in-memory copy returned
		// by getMyStock.
		assertEquals(Arrays.asList("600036.sh"), WatchListTest.heldCodes());
		assertEquals("600036.sh", ((StockApplication) page.getApplication()).getMyStock().get(0).getCode());
		page.findViewById(R.id.ll_addStock).performClick();
		waitForText(page, "添加关注");
		assertEquals("取消成功", ShadowToast.getTextOfLatestToast());
		assertTrue(WatchListTest.heldCodes().isEmpty());
		assertTrue(((StockApplication) page.getApplication()).getMyStock().isEmpty());
		// an add that the server refuses leaves the page asking to add, so the next tap adds again
		WatchListTest.call("/mobile/user/mystock/save?companyCode=600036.sh", null);
		// The server already holds the code, so this tap is refused. The refusal toast proves that
		// the page still offered to add the stock.
		page.findViewById(R.id.ll_addStock).performClick();
		AppDriver.waitFor(() -> "已在自选股中".equals(ShadowToast.getTextOfLatestToast()));
		// The toast count is taken before the second tap, so the wait ends only when that tap
		// produces a new toast. The server list must still hold the code exactly once.
		int shown = ShadowToast.shownToastCount();
		page.findViewById(R.id.ll_addStock).performClick();
		AppDriver.waitFor(() -> ShadowToast.shownToastCount() > shown);
		assertEquals(Arrays.asList("600036.sh"), WatchListTest.heldCodes());
	}

	@Test
	public void writeAPostAboutTheStockFromItsPage() {
		AppDriver driver = new AppDriver();
		final Activity page = KLineTest.openStock(driver, "12900000004", "601318.sh", "中国平安");
		waitForText(page, "44.34");
		page.findViewById(R.id.ll_discuss).performClick();
		Activity publish = driver.followStarted();
		EditText text = (EditText) publish.findViewById(R.id.editArea);
		// The publish screen starts with the stock's tag prefilled in the form #code:name#.
		assertEquals("#601318.sh:中国平安#", text.getText().toString());
		text.append("保险龙头");
		publish.findViewById(R.id.ll_publish).performClick();
		// ArticleTest.back returns from the publish screen to the stock page, whose article list
		// must then show the new post, including its prefilled tag.
		ArticleTest.back(page, publish);
		articleTexts(page, "#601318.sh:中国平安#保险龙头");
		assertEquals("发表博文成功", ShadowToast.getTextOfLatestToast());
		// The server must have stored the post's tag as "code:name" without the # marks, and the
		// post must be found by the bare code.
		List<Articles.Article> posts = Articles.of(AppDriver.server).byTag("601318.sh");
		assertEquals(Arrays.asList("601318.sh:中国平安"), posts.get(0).tags);
	}
}
