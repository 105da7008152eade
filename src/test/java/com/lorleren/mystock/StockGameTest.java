/*
 * Exercises the stock game screens under Robolectric against the game that AppDriver's server
 * runs. Player lets a test act on that server directly, sending a uid and token, either to set up
 * positions, orders and follows or to read back what the screens did. login wraps the app's own
 * session in a Player, so both paths act as one user. Screens are opened by intent through the
 * driver, and until polls the looper because rows, prices and toasts arrive after requests answer.
 * setPrice changes shared server state, so every test that uses it restores the old price in
 * finally.
 */
package com.lorleren.mystock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorleren.component.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** The simulated stock game, from its screens, against the stand-in's game. Phones 1350000xxxx. */
@RunWith(RobolectricTestRunner.class)
public class StockGameTest {

	/** A user of the stand-in acting with its own login, for trades a test sets up rather than types. */
	static class Player {
		/**
		 * uid and token are sent as request headers on every call.
		 */
		final long uid;
		final String token;

		Player(long uid, String token) {
			this.uid = uid;
			this.token = token;
		}

		/**
		 * Registers through AppDriver, then signs in over HTTP with isEncode=0 to get a uid and
		 * token of its own without touching the app's session.
		 */
		static Player register(String phone, String nick) {
			String pw = AppDriver.registerAccount(phone, nick);
			JsonObject o = AppDriver.post("/mobile/user/members/simpleLogin", "isEncode=0&un=" + phone + "&pw=" + pw);
			return new Player(o.get("uid").getAsLong(), o.get("token").getAsString());
		}

		JsonObject call(String path, String form) {
			try {
				// Any failure, including an error status that makes getInputStream throw, is
				// wrapped in IllegalStateException, so tests and lambdas need not declare checked
				// exceptions.
				HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("stockapp.server") + path).openConnection();
				c.setRequestProperty("uid", String.valueOf(uid));
				c.setRequestProperty("token", token);
				c.setDoOutput(true);
				c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
				return JsonParser.parseReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		/**
		 * Fails the test with the full answer unless the server answers state 2, which every order
		 * placed here expects.
		 */
		void order(int type, int bargainType, String code, int count, String price, int period) {
			JsonObject o = call("/mobile/delegate/stock", "type=" + type + "&bargainType=" + bargainType + "&stockcode=" + code
					+ "&count=" + count + "&delegationprice=" + price + "&delegateTime=" + period);
			assertEquals(o.toString(), 2, o.get("state").getAsInt());
		}

		JsonArray list(String path) {
			return call(path, "").getAsJsonArray("data");
		}

		/**
		 * Returns another player's game page as this player sees it, with fixed list limits. Tests
		 * read followStat, subscribeCount and desc from it.
		 */
		JsonObject page(long ouid) {
			return call("/mobile/stockgame/syncUserInfo", "eqLimit=3&stLimit=3&cmLimit=10&ouid=" + ouid);
		}
	}

	private AppDriver driver;

	@Before
	public void setUp() {
		driver = new AppDriver();
	}

	/** Registers and logs in through LoginActivity; the returned player acts with the app's own login. */
	private Player login(String phone, String nick) {
		// After loginAs, the app's static uid and token hold the new session, so the Player built
		// from them is the same signed-in user as the screens.
		driver.loginAs(phone, AppDriver.registerAccount(phone, nick));
		return new Player(StockApplication.uid, StockApplication.token);
	}

	private Activity open(Class<?> screen, Object... extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		// extras come as key, value pairs. A Long value goes in as a long extra and any other
		// value is cast to String, so another type throws ClassCastException and an odd count
		// throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < extras.length; i += 2) {
			if (extras[i + 1] instanceof Long)
				intent.putExtra((String) extras[i], (Long) extras[i + 1]);
			else
				intent.putExtra((String) extras[i], (String) extras[i + 1]);
		}
		return driver.start(intent);
	}

	private Activity openBuy(String code, String name) {
		Activity buy = open(StockGameBuyActivity.class, StockGameBuyActivity.PARAM_STOCKCODE, code, StockGameBuyActivity.PARAM_STOCKNAME, name);
		// The maximum count shows -- until the screen has loaded the stock. Waiting here lets
		// tests parse it as a number and type into a loaded screen.
		until(() -> !"--".equals(text(buy, R.id.tv_maxBuyCount)));
		return buy;
	}

	/** Runs the main looper, advancing its clock so that layout passes run, until cond holds. */
	static void until(Callable<Boolean> cond) {
		AppDriver.waitFor(() -> {
			AppDriver.idle(20);
			return cond.call();
		});
	}

	static void untilShows(Activity a, String... texts) {
		until(() -> AppDriver.texts(a).containsAll(Arrays.asList(texts)));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Clicks v and returns the toast it showed at once. */
	static String click(Activity a, int id) {
		// When the click shows no toast, this still returns the latest earlier one, so consecutive
		// checks here each expect a text different from the one before.
		a.findViewById(id).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Collects texts depth first, a view's own text before its children's, so a row's texts come
	 * back in layout order.
	 */
	static List<String> textsOf(View v) {
		List<String> out = new ArrayList<String>();
		if (v instanceof TextView)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				out.addAll(textsOf(((ViewGroup) v).getChildAt(i)));
		return out;
	}

	static ListView list(Activity a, int id) {
		// The pull-to-refresh wrapper holds the ListView whose children are the rows.
		return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
	}

	/** The laid-out row of a list that shows text. */
	static View row(ListView list, String text) {
		// A ListView has children only for the rows laid out on screen, so a row outside the view
		// is not found and the search fails.
		for (int i = 0; i < list.getChildCount(); i++)
			if (textsOf(list.getChildAt(i)).contains(text))
				return list.getChildAt(i);
		throw new AssertionError("no row shows " + text);
	}

	/** Sets a stock's current price on the stand-in; returns the old one. */
	static double setPrice(String code, double price) {
		// The stocks map is the server's shared state, so every later request sees a change until
		// it is put back. Each caller restores the price in finally.
		JsonObject stock = AppDriver.server.state.stocks.get(code);
		double old = stock.get("c").getAsDouble();
		stock.addProperty("c", price);
		return old;
	}

	@Test
	public void gameHomeShowsMyAccountPositionsOrdersAndTrades() {
		Player me = login("13500000001", "sg8_home");
		me.order(0, 0, "600036.sh", 200, "", 0);
		me.order(1, 0, "000001.sz", 100, "10.00", 1);
		Activity game = open(StockGameActivity.class);
		// 200 x 35.75 held; cash 1,000,000 - (7,150 + 5 fee) - (1,000 + 5) frozen for the order
		untilShows(game, "7150.00", "991840.00", "-5.00");
		game.findViewById(R.id.rl_stockGame_tab_position).performClick();
		untilShows(game, "招商银行", "35.750", "35.775", "200", "7150.00", "-5.00", "平仓", "加仓");
		game.findViewById(R.id.rl_stockGame_tab_delegation).performClick();
		untilShows(game, "平安银行", "10.240", "10.000", "当日", "买入", "撤单");
		game.findViewById(R.id.rl_stockgame_tab_transaction).performClick();
		untilShows(game, "招商银行", "35.750", "35.775", "200", "买入");
		game.findViewById(R.id.rl_stockGame_tab_account).performClick();
		untilShows(game, "991840.00");
	}

	@Test
	public void buyAtMarketAndWithALimitOrderThatWaitsForItsPrice() {
		Player me = login("13500000002", "sg8_buy");
		Activity buy = openBuy("600000.sh", "浦发银行");
		untilShows(buy, "浦发银行", "5.740", "1000000.00");
		type(buy, R.id.et_buyCount, "300");
		// 300 x 5.740 = 1722.00, the amount at the market price.
		untilShows(buy, "1722.00");
		buy.findViewById(R.id.ll_buy).performClick();
		until(buy::isFinishing);
		assertEquals("交易成功", ShadowToast.getTextOfLatestToast());
		assertEquals(300, me.list("/mobile/stockgame/equity").get(0).getAsJsonObject().get("equitycount").getAsLong());

		buy = openBuy("600000.sh", "浦发银行");
		buy.findViewById(R.id.ll_agency).performClick();
		buy.findViewById(R.id.ll_delegateTime_week).performClick();
		assertEquals("委托价格(¥)", text(buy, R.id.tv_buyPriceLabel));
		type(buy, R.id.et_buyPrice, "5.5");
		type(buy, R.id.et_buyCount, "1000");
		// At the typed price, 1000 x 5.5 = 5500.00. Switching to market shows 1000 x 5.740 =
		// 5740.00, and switching back shows 5500.00 again.
		untilShows(buy, "5500.00");
		// the amount follows the price of the mode chosen
		buy.findViewById(R.id.ll_cash).performClick();
		untilShows(buy, "5740.00");
		buy.findViewById(R.id.ll_agency).performClick();
		untilShows(buy, "5500.00");
		buy.findViewById(R.id.ll_buy).performClick();
		until(buy::isFinishing);
		JsonObject order = me.list("/mobile/delegation/list").get(0).getAsJsonObject();
		assertEquals(5.5, order.get("delegationPrice").getAsDouble(), 1e-9);
		// The week button chosen above is stored as time 2, and the pending order keeps the typed
		// price and count.
		assertEquals(2, order.get("time").getAsInt());
		assertEquals(1000, order.get("delegationCount").getAsLong());
		// Dropping the price to 5.5 lets the order fill on the next reads: no pending order is
		// left, 300 + 1000 = 1300 shares are held, and the trade price is 5.5.
		double old = setPrice("600000.sh", 5.5);
		try {
			assertEquals(0, me.list("/mobile/delegation/list").size());
			assertEquals(1300, me.list("/mobile/stockgame/equity").get(0).getAsJsonObject().get("equitycount").getAsLong());
			assertEquals(5.5, me.list("/mobile/transaction/list").get(0).getAsJsonObject().get("bargainPrice").getAsDouble(), 1e-9);
		} finally {
			setPrice("600000.sh", old);
		}
	}

	@Test
	public void buyScreenChecksPriceCountAndTheReasonItAsksFor() {
		Player me = login("13500000003", "sg8_chk");
		Activity buy = openBuy("600036.sh", "招商银行");
		// Read after openBuy waited for a number, so parsing cannot meet the -- placeholder.
		long max = Long.parseLong(text(buy, R.id.tv_maxBuyCount));
		assertEquals(View.GONE, buy.findViewById(R.id.ll_reason).getVisibility());
		buy.findViewById(R.id.ll_agency).performClick();
		type(buy, R.id.et_buyPrice, "0");
		assertEquals("委托价格不能为0", click(buy, R.id.ll_buy));
		type(buy, R.id.et_buyPrice, "3.5.1");
		assertEquals("委托价格不正确,请重新输入", click(buy, R.id.ll_buy));
		type(buy, R.id.et_buyPrice, "35");
		type(buy, R.id.et_buyCount, "50");
		assertEquals("买入数量不能少于100股", click(buy, R.id.ll_buy));
		// One lot above the maximum, which must be refused before any order reaches the server, as
		// the empty order list below confirms.
		type(buy, R.id.et_buyCount, String.valueOf(max + 100));
		assertEquals("买入数量超过了最大可卖股数", click(buy, R.id.ll_buy));
		AppDriver.idle(200);
		assertFalse(buy.isFinishing());
		assertEquals(0, me.list("/mobile/delegation/list").size());

		// Once someone follows me, a trade needs its reason.
		Player fan = Player.register("13500000004", "sg8_fan");
		// The fan follows me through the server, so the reopened buy screen shows the reason
		// field.
		fan.call("/mobile/user/follow", "fuid=" + me.uid + "&uid=" + fan.uid);
		buy = openBuy("600036.sh", "招商银行");
		assertEquals(View.VISIBLE, buy.findViewById(R.id.ll_reason).getVisibility());
		type(buy, R.id.et_buyCount, "100");
		assertEquals("请填写调仓理由", click(buy, R.id.ll_buy));
		type(buy, R.id.et_reason, "银行股估值低");
		buy.findViewById(R.id.ll_buy).performClick();
		until(buy::isFinishing);
		assertEquals("银行股估值低", me.list("/mobile/transaction/list").get(0).getAsJsonObject().get("reason").getAsString());
	}

	@Test
	public void sellAHeldStockFromThePositionsList() {
		Player me = login("13500000005", "sg8_sell");
		me.order(0, 0, "601318.sh", 500, "", 0);
		Activity game = open(StockGameActivity.class);
		game.findViewById(R.id.rl_stockGame_tab_position).performClick();
		untilShows(game, "中国平安");
		row(list(game, R.id.pv_stock_game_position), "中国平安").findViewById(R.id.ll_stock_game_close).performClick();
		// followStarted is retried on each poll until the screen it returns is the sell screen.
		until(() -> driver.followStarted() instanceof StockGameSoldActivity);
		Activity sold = driver.top();
		// 500 is the whole position bought above, the most that can be sold.
		until(() -> "500".equals(text(sold, R.id.tv_maxSoldCount)));
		untilShows(sold, "中国平安", "44.340");
		type(sold, R.id.et_soldCount, "50");
		assertEquals("卖出数量不能少于100股", click(sold, R.id.ll_sold));
		type(sold, R.id.et_soldCount, "600");
		assertEquals("卖出数量超过了最大可卖股数", click(sold, R.id.ll_sold));
		sold.findViewById(R.id.ll_agency).performClick();
		type(sold, R.id.et_soldPrice, "0");
		assertEquals("委托价格不能为0", click(sold, R.id.ll_sold));
		// above the limit-up price (44.53 x 1.1): refused by the game
		type(sold, R.id.et_soldPrice, "50");
		type(sold, R.id.et_soldCount, "100");
		sold.findViewById(R.id.ll_sold).performClick();
		until(() -> "委托价格超出涨跌停范围".equals(ShadowToast.getTextOfLatestToast()));
		sold.findViewById(R.id.ll_cash).performClick();
		type(sold, R.id.et_soldCount, "200");
		sold.findViewById(R.id.ll_sold).performClick();
		until(sold::isFinishing);
		JsonObject held = me.list("/mobile/stockgame/equity").get(0).getAsJsonObject();
		assertEquals(300, held.get("equitycount").getAsLong());
		// 1,000,000 - (22,170 + 6.65 commission) + (8,868 - 5 commission - 8.87 stamp duty)
		assertEquals(986677.48, me.call("/mobile/stockgame/accountInfo", "").get("balance").getAsDouble(), 0.01);
		assertEquals(1, me.list("/mobile/transaction/list").get(0).getAsJsonObject().get("bargaintype").getAsInt());
	}

	@Test
	public void cancelAPendingOrder() {
		Player me = login("13500000006", "sg8_cxl");
		me.order(1, 0, "600519.sh", 100, "1600.00", 2);
		// 100 x 1600 = 160,000 is frozen, together with another 48: 1,000,000 - 160,048 = 839,952.
		assertEquals(839952, me.call("/mobile/stockgame/accountInfo", "").get("balance").getAsDouble(), 0.01);
		Activity game = open(StockGameActivity.class);
		game.findViewById(R.id.rl_stockGame_tab_delegation).performClick();
		untilShows(game, "贵州茅台", "1600.000", "当周");
		row(list(game, R.id.pv_stock_game_delegation), "贵州茅台").findViewById(R.id.ll_stock_game_cancel).performClick();
		until(() -> "撤单成功".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(AppDriver.texts(game).contains("贵州茅台"));
		assertEquals(0, me.list("/mobile/delegation/list").size());
		assertEquals(1000000, me.call("/mobile/stockgame/accountInfo", "").get("balance").getAsDouble(), 0.01);
	}

	@Test
	public void findAStockToBuyFromTheOrderButton() {
		login("13500000007", "sg8_find");
		Activity game = open(StockGameActivity.class);
		game.findViewById(R.id.ll_order).performClick();
		Activity search = driver.followStarted();
		type(search, R.id.et_searchInput, "招商");
		ListView results = (ListView) search.findViewById(R.id.lv_searchContent);
		// Typing 招商 must narrow the results to a single row before that row is tapped.
		until(() -> results.getChildCount() == 1);
		results.getChildAt(0).findViewById(R.id.rl_searchItem).performClick();
		// Choosing a result finishes the search and starts the buy screen for that stock.
		until(search::isFinishing);
		Activity buy = driver.followStarted();
		assertTrue(buy instanceof StockGameBuyActivity);
		untilShows(buy, "招商银行", "600036.sh", "35.750");
	}

	@Test
	public void leaderboardByDayWeekMonthAndFollowingATraderFromIt() {
		Player star = Player.register("13500000008", "sg8_star");
		star.order(0, 0, "000858.sz", 100, "", 0);
		Player me = login("13500000009", "sg8_fan2");
		double old = setPrice("000858.sz", 171);
		try {
			Activity rank = open(StockGameRankActivity.class);
			ListView lv = list(rank, R.id.pv_stock_game_rank);
			// 100 x (171 - 155.84) - 5 fee = +1,511 on 1,000,000 leads the board
			until(() -> lv.getChildCount() > 0 && textsOf(lv.getChildAt(0)).containsAll(Arrays.asList("sg8_star", "0.15%", "订阅")));
			// Each click on the period switch moves to the next label in this order, ending back
			// on daily, and the star must lead every board.
			for (String period : new String[] { "周收益率", "月收益率", "日收益率" }) {
				rank.findViewById(R.id.ll_stockGameRankType).performClick();
				assertEquals(period, text(rank, R.id.tv_stockGameRankType));
				until(() -> lv.getChildCount() > 0 && textsOf(lv.getChildAt(0)).contains("sg8_star"));
			}
			row(lv, "sg8_star").findViewById(R.id.ll_subscribe).performClick();
			// Subscribing turns the button to 取消 and the count to 1; the second click turns both
			// back.
			until(() -> textsOf(row(lv, "sg8_star")).containsAll(Arrays.asList("取消", "1")));
			assertEquals(1, me.page(star.uid).get("followStat").getAsInt());
			row(lv, "sg8_star").findViewById(R.id.ll_subscribe).performClick();
			until(() -> textsOf(row(lv, "sg8_star")).containsAll(Arrays.asList("订阅", "0")));
			assertEquals(0, me.page(star.uid).get("subscribeCount").getAsInt());
		} finally {
			setPrice("000858.sz", old);
		}
	}

	// Tall enough to lay out the whole page: the player, a position row and the article rows.
	@Config(qualifiers = "h900dp")
	@Test
	public void anotherTradersPageWithPositionsTradesArticlesFollowMessageAndShare() {
		Player star = Player.register("13500000010", "sg8_page");
		star.order(0, 0, "000001.sz", 300, "", 0);
		star.call("/mobile/microblog/publish", "content=sg8_own_post");
		Player me = login("13500000011", "sg8_viewer");
		// Tagging the post with the player's investing topic, built with ArticleTest.enc, is what
		// lists it among the posts about that player.
		me.call("/mobile/microblog/publish", "content=sg8_about_post&tags=" + ArticleTest.enc("sg8_page的投资"));
		Activity page = open(StockGameUserInfoActivity.class, StockGameUserInfoActivity.PARAM_UID, star.uid);
		// The page must show no investment style yet, the position bought above at 10.240, and the
		// follow button.
		untilShows(page, "sg8_page", "还没有写投资风格", "平安银行", "10.240", "加关注");
		ListView lv = list(page, R.id.pv_content);
		// the article tabs: posts about the player's investing (come with the page), then the player's own
		untilShows(page, "sg8_about_post", "sg8_viewer");
		lv.findViewById(R.id.ll_article_from_own).performClick();
		untilShows(page, "sg8_own_post");
		assertFalse(AppDriver.texts(page).contains("sg8_about_post"));
		lv.findViewById(R.id.ll_article_from_other).performClick();
		untilShows(page, "sg8_about_post");
		lv.findViewById(R.id.ll_transaction).performClick();
		untilShows(page, "平安银行", "买入", "10.240");
		lv.findViewById(R.id.ll_focusStatus).performClick();
		untilShows(page, "取消关注");
		assertEquals("1", ((TextView) lv.findViewById(R.id.tv_fansCount)).getText().toString());
		assertEquals(1, me.page(star.uid).get("followStat").getAsInt());

		lv.findViewById(R.id.ll_contactUser).performClick();
		AppDriver.idle(50);
		// The chat screen is only checked as the next intent, not started, and that intent must
		// carry the player's uid.
		Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(star.uid, chat.getLongExtra(ChatActivity.PARAM_OTHER_UID, 0));

		page.findViewById(R.id.ll_share).performClick();
		page.findViewById(R.id.ll_sinaWeiBo).performClick();
		AppDriver.idle(50);
		// Sharing logs the shared content under this tag, and it must link to this player's page.
		String shared = ShadowLog.getLogsForTag("WeiboShareStandIn").get(0).msg;
		assertTrue(shared, shared.contains("syncInvest.html?ouid=" + star.uid));
	}

	@Test
	public void editMyInvestmentStyleAndTheResubmitDialogOnFailure() {
		Player me = login("13500000012", "sg8_style");
		Activity page = open(StockGameUserInfoActivity.class, StockGameUserInfoActivity.PARAM_UID, me.uid);
		untilShows(page, "sg8_style", "你还没写投资风格");
		ListView lv = list(page, R.id.pv_content);
		// On one's own page ll_userOpt stays hidden.
		assertEquals(View.GONE, lv.findViewById(R.id.ll_userOpt).getVisibility());

		editStyle(page, "长线价值投资");
		until(() -> "长线价值投资".equals(me.page(me.uid).get("desc").getAsString()));
		untilShows(page, "长线价值投资");
		until(() -> "投资风格修改成功".equals(ShadowToast.getTextOfLatestToast()));

		// The server refuses 120 characters, so the page offers to resubmit, and the stored style
		// stays the earlier one.
		char[] tooLong = new char[120];
		Arrays.fill(tooLong, '长');
		editStyle(page, new String(tooLong));
		until(() -> retryDialog() != null);
		Dialog retry = retryDialog();
		retry.findViewById(R.id.ll_positive).performClick();
		// Resubmitting the same text fails again, and the same dialog shows again rather than a
		// new one.
		until(() -> retryDialog() == retry);
		retry.findViewById(R.id.ll_negative).performClick();
		assertFalse(retry.isShowing());
		assertEquals("长线价值投资", me.page(me.uid).get("desc").getAsString());
	}

	/** The resubmit dialog, while it shows. */
	private static Dialog retryDialog() {
		// getShownDialogs also keeps dialogs that were already dismissed, so only a dialog still
		// showing counts; the first match is returned.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && textsOf(d.getWindow().getDecorView()).contains("投资风格修改失败，是否重新提交?"))
				return d;
		return null;
	}

	/** Taps the style, types text and taps elsewhere, as the page reads its touches. */
	private static void editStyle(Activity page, String text) {
		View area = page.findViewById(R.id.ll_editDesc);
		int[] at = new int[2];
		area.getLocationInWindow(at);
		// Touches 5 pixels inside the area's top left, in window coordinates as the activity
		// receives touches. The touch at 5,5 afterwards lands outside the area and ends the
		// editing.
		touch(page, at[0] + 5, at[1] + 5);
		((EditText) area.findViewById(R.id.et_desc)).setText(text);
		touch(page, 5, 5);
	}

	private static void touch(Activity a, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point and time make a tap.
		a.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void allPositionsAndTradesOfATrader() {
		Player star = Player.register("13500000013", "sg8_more");
		star.order(0, 0, "600036.sh", 100, "", 0);
		star.order(0, 0, "601318.sh", 200, "", 0);
		login("13500000014", "sg8_more2");
		Activity more = open(StockGameMoreTransactionActivity.class, StockGameMoreTransactionActivity.PARAM_UID, star.uid);
		// The default tab lists the held stocks with buttons to follow a sale or a buy.
		untilShows(more, "招商银行", "中国平安", "跟卖", "跟买");
		more.findViewById(R.id.ll_transaction).performClick();
		untilShows(more, "招商银行", "中国平安", "买入", "44.340");
		more.findViewById(R.id.ll_position).performClick();
		untilShows(more, "中国平安");
		// The order button of a position row opens the buy screen for that stock.
		row(list(more, R.id.pv_stock_game_position), "中国平安").findViewById(R.id.ll_stock_game_order).performClick();
		until(() -> driver.followStarted() instanceof StockGameBuyActivity);
		untilShows(driver.top(), "中国平安", "601318.sh");
	}
}
