/*
 * Robolectric tests drive the chance list on MainActivity end to end against the server the app
 * talks to. A poster registered through Player publishes tagged chances, and a second user checks
 * what the list shows; that user is logged in with a watch list and followed topics. The row
 * helper waits until loading has ended and the list is visible before it looks for a row, so every
 * assertion on a row also waits for the network. controller always returns the last screen the
 * driver started. The push test keeps its service controller in a field so that stopPush can
 * destroy it after the test.
 */
package com.lorleren.mystock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorleren.bean.ChanceBean;
import com.lorleren.component.ChanceAdapter;
import com.lorleren.component.PullToRefreshListView;
import com.lorleren.mystock.StockGameTest.Player;
import com.lorleren.tools.PushService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import standin.Messages;

// a tall screen, so that several chance rows (each with its K-line) show at once
@Config(qualifiers = "w360dp-h2400dp")
@RunWith(RobolectricTestRunner.class)
public class ChanceTest {

	/**
	 * JUnit builds a new instance for each test, so each test gets its own driver and its own list
	 * of started screens.
	 */
	private final AppDriver driver = new AppDriver();
	/**
	 * Only the push test sets this; in every other test it stays null.
	 */
	private ServiceController<PushService> push;

	@After
	public void stopPush() {
		// Destroying the started PushService keeps it from running on into later tests. The null
		// check covers the tests that never start it.
		if (push != null)
			push.destroy();
	}

	@Test
	public void squareAndMyChancesWithTheirUnreadCounts() {
		Player a = Player.register("13000000101", "机会甲");
		// The viewer holds 000858.sz and follows the topic, so of these three chances only the
		// 600000.sh one falls outside my chances.
		post(a, "话题帖101", "机会话题101");
		post(a, "浦发101", "600000.sh:浦发银行");
		post(a, "五粮液101", "000858.sz:五粮液");
		Activity m = main(driver, "13000000102", "机会乙", "000858.sz", "机会话题101");
		// the square: every chance, a stock's with its quote, a topic's with its topic
		row(m, "五粮液101");
		assertTrue(AppDriver.texts(m).containsAll(List.of("浦发101", "话题帖101", "#五粮液#", "#机会话题101#", "155.84", "-0.79%")));
		// Child 1 of the tab layout is its unread dot. It is lit because chances of the viewer's
		// stock and topic have arrived.
		View myDot = ((ViewGroup) m.findViewById(R.id.ll_myChance)).getChildAt(1);
		assertEquals(View.VISIBLE, myDot.getVisibility());
		// my chances: those of my stocks and my topics only, though older square ones were still on their way
		ArticleTest.pullUp((PullToRefreshListView) m.findViewById(R.id.pv_chanceContent));
		// The tab is switched right after a pull-up, while the older square page may still be
		// loading. This checks that the late page does not land in my chances.
		m.findViewById(R.id.ll_myChance).performClick();
		row(m, "五粮液101");
		assertTrue(AppDriver.texts(m).contains("话题帖101"));
		// The viewer does not hold this stock, so its absence shows the filter at work.
		assertFalse(AppDriver.texts(m).contains("浦发101"));
		assertEquals(View.GONE, myDot.getVisibility());
		// a switch there and back while the unread count is on its way does not stop the counting
		controller().pause().resume();
		// Each switch waits for a row in the list it opens before switching again. The unread
		// count still in flight must survive both switches.
		m.findViewById(R.id.ll_chanceSquare).performClick();
		row(m, "浦发101");
		m.findViewById(R.id.ll_myChance).performClick();
		row(m, "五粮液101");

		// a new chance of my stock: back on the screen, the banner counts it and the square's dot lights
		post(a, "五粮液101新", "000858.sz:五粮液");
		// No push service is started in this test, so the new chance is noticed only through this
		// resume.
		controller().pause().resume();
		AppDriver.waitFor(() -> m.findViewById(R.id.ll_chanceTip).getVisibility() == View.VISIBLE);
		assertEquals("1", ((TextView) m.findViewById(R.id.tv_newChanceCount)).getText().toString());
		// The square's dot lights because the new chance arrived while the viewer was on my
		// chances.
		assertEquals(View.VISIBLE, ((ViewGroup) m.findViewById(R.id.ll_chanceSquare)).getChildAt(1).getVisibility());
		// the banner pulls it in
		m.findViewById(R.id.ll_chanceTip).performClick();
		// Clicking the banner loads the new row, and the banner then hides.
		row(m, "五粮液101新");
		assertEquals(View.GONE, m.findViewById(R.id.ll_chanceTip).getVisibility());
	}

	@Test
	public void pullDownFetchesNewerChancesAndPullUpOlderOnes() {
		Player a = Player.register("13000000111", "翻页甲");
		// Eleven chances are posted, one more than the first page holds. The list shows 翻页10 down
		// to 翻页1, and only a pull-up brings 翻页0 in at index 10.
		for (int i = 0; i < 11; i++)
			post(a, "翻页" + i, "600519.sh:贵州茅台");
		Activity m = main(driver, "13000000112", "翻页乙");
		row(m, "翻页10");
		assertEquals(10, chances(m).size());
		ArticleTest.pullUp((PullToRefreshListView) m.findViewById(R.id.pv_chanceContent));
		AppDriver.waitFor(() -> chances(m).size() > 10);
		// The adapter data is read here because row 10 may be off screen.
		assertEquals("翻页0", chances(m).get(10).getSummary());

		// After the pull-down, the new chance sits at index 0 and 翻页10 moves to index 1, so the
		// newer page is put before the rows already held.
		post(a, "翻页新", "600519.sh:贵州茅台");
		pullDown((PullToRefreshListView) m.findViewById(R.id.pv_chanceContent));
		row(m, "翻页新");
		assertEquals("翻页10", chances(m).get(1).getSummary());
	}

	@Test
	public void theLastRowsAreShownFromTheCacheBeforeTheNetworkAnswers() {
		Player a = Player.register("13000000121", "缓存甲");
		// The uuid lets the poster delete the chance once the viewer's screen is destroyed, so
		// after that only a cached row can still show it.
		String uuid = post(a, "缓存121", "600000.sh:浦发银行");
		a.call("/mobile/microblog/addComments", "content=" + ArticleTest.enc("先评121") + "&puuid=" + uuid);
		Activity m = main(driver, "13000000122", "缓存乙");
		row(m, "先评121");
		ActivityController<? extends Activity> first = controller();
		// The screen is destroyed before the delete, so the cache keeps the row as it was last
		// shown.
		first.pause().stop().destroy();
		a.call("/mobile/microblog/delArticle", "auuid=" + uuid + "&uid=" + a.uid);

		// reopened: the rows (their comments are not stored) show before the list is asked for again
		ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class, m.getIntent()).create().start()
				.visible();
		// The screen is created, started and visible but not resumed, so the row can only come
		// from the cache.
		AppDriver.idle(100);
		assertTrue(AppDriver.texts(again.get()).contains("缓存121"));
		assertFalse(AppDriver.texts(again.get()).contains("先评121"));
		// Resuming fetches the list, which no longer holds the deleted chance, so the cached row
		// goes away.
		again.resume();
		AppDriver.waitFor(() -> !AppDriver.texts(again.get()).contains("缓存121"));
	}

	@Test
	public void aChanceOpensItsArticleStockTopicAuthorAndImage() {
		Player a = Player.register("13000000131", "打开甲");
		String uuid = post(a, "打开股票131", "000001.sz:平安银行");
		// A tag without the code:name form makes this a topic chance, and the link in its text
		// becomes the row's image.
		post(a, "带图 http://img.stockapp.example/p131.png", "打开话题131");
		Activity m = main(driver, "13000000132", "打开乙");
		View topicRow = row(m, "#打开话题131#");
		topicRow.findViewById(R.id.iv_chanceImage).performClick();
		assertEquals("http://img.stockapp.example/p131.png",
				ArticleTest.nextStarted(ImageUploadActivity.class).getStringExtra(ImageUploadActivity.PARAM_KEY_IMAGE_SRC));
		// The same tv_topic view opens the topic page on a topic row and the company page on a
		// stock row.
		topicRow.findViewById(R.id.tv_topic).performClick();
		assertEquals("打开话题131",
				ArticleTest.nextStarted(TopicDetailActivity.class).getStringExtra(TopicDetailActivity.PARAM_TOPICNAME));

		View stockRow = row(m, "打开股票131");
		stockRow.findViewById(R.id.tv_topic).performClick();
		// Only the code before the colon is passed on.
		assertEquals("000001.sz", ArticleTest.nextStarted(CompanyMainActivity.class).getStringExtra("STOCKCODE"));
		stockRow.findViewById(R.id.tv_nick).performClick();
		assertEquals(a.uid, ArticleTest.nextStarted(StockGameUserInfoActivity.class)
				.getLongExtra(StockGameUserInfoActivity.PARAM_UID, 0));
		stockRow.findViewById(R.id.ll_chanceContent).performClick();
		Intent article = ArticleTest.nextStarted(ArticleDetailActivity.class);
		assertEquals(uuid, article.getStringExtra(ArticleDetailActivity.PAGRAM_UUID));
		// The article is opened as a chance and is handed the whole tag.
		assertTrue(article.getBooleanExtra(ArticleDetailActivity.PAGRAM_ISCHANCE, false));
		assertEquals("000001.sz:平安银行", article.getStringExtra(ArticleDetailActivity.PAGRAM_PUBLISHTAG));
	}

	@Test
	public void commentReplyRepostAndDeletingMyCommentChangeTheCounts() {
		Player a = Player.register("13000000141", "评论甲");
		post(a, "评论141", "600000.sh:浦发银行");
		Activity m = main(driver, "13000000142", "评论乙");
		// The comment tool starts PublishActivity; write then fills in that screen and sends it.
		tool(m, "评论141", R.id.ll_tool_comment);
		write(m, "评论", "好机会142");
		AppDriver.waitFor(ArticleTest.toast("评论成功"));
		// Each comment, reply and repost adds one to the row's comment count: 1, then 2, then 3.
		count(m, "评论141", "1");
		row(m, "好机会142");

		row(m, "评论141").findViewById(R.id.ll_firstComment).performClick();
		// Item 0 of the first comment's menu starts a reply.
		ArticleTest.menuItem(0).performClick();
		write(m, "回复评论", "同意142");
		count(m, "评论141", "2");
		// The reply row is matched as the reply's text, then "||", then the nick and text of the
		// comment it answers.
		row(m, "同意142||评论乙:好机会142");

		tool(m, "评论141", R.id.ll_tool_brocast);
		write(m, "转发博文", "转发142");
		AppDriver.waitFor(ArticleTest.toast("转发成功"));
		count(m, "评论141", "3");

		// my newest comment, the repost's, is the first shown: its menu offers to delete it
		row(m, "评论141").findViewById(R.id.ll_firstComment).performClick();
		// For a comment of the viewer's own, item 1 of the menu is the delete.
		TextView del = (TextView) ArticleTest.menuItem(1);
		assertEquals("删除", del.getText().toString());
		del.performClick();
		AppDriver.idle(100);
		// The delete waits for this confirmation dialog; ll_positive confirms it.
		ShadowDialog.getLatestDialog().findViewById(R.id.ll_positive).performClick();
		AppDriver.waitFor(ArticleTest.toast("删除成功"));
		// The count falls back from 3 to 2, and the repost's text leaves the row.
		count(m, "评论141", "2");
		assertFalse(AppDriver.texts(m).contains("转发142"));
	}

	@Test
	public void theChanceMenuAddsTheStockToMyWatchListRemovesItAndOpensASimulatedBuy() {
		Player a = Player.register("13000000151", "菜单甲");
		post(a, "菜单151", "600519.sh:贵州茅台");
		Activity m = main(driver, "13000000152", "菜单乙");
		// This Player is built from the uid and token StockApplication holds, so the test can read
		// the viewer's watch list straight from the server.
		Player me = new Player(StockApplication.uid, StockApplication.token);
		TextView add = m.findViewById(R.id.tv_addStock);
		// Pass 0 adds the stock and pass 1 removes it; each pass uses the label and toast at its
		// own index. The add label is compared with its trailing space.
		String[] label = { "添加自选 ", "取消自选" }, toast = { "添加成功", "删除成功" };
		for (int i = 0; i < 2; i++) {
			// The menu is reopened on each pass, so its label reflects the current watch list.
			row(m, "菜单151").findViewById(R.id.ll_chanceMenu).performClick();
			AppDriver.idle(100);
			assertEquals(label[i], add.getText().toString());
			m.findViewById(R.id.ll_addStock).performClick();
			AppDriver.waitFor(ArticleTest.toast(toast[i]));
			// The server's watch list is checked, not only the toast: it holds 600519.sh after
			// pass 0 and not after pass 1.
			assertEquals(i == 0, me.call("/mobile/user/mystock/getOptional", "").toString().contains("600519.sh"));
		}
		row(m, "菜单151").findViewById(R.id.ll_chanceMenu).performClick();
		AppDriver.idle(100);
		// The order item hands the chance's stock code to the simulated buy screen.
		m.findViewById(R.id.ll_order).performClick();
		assertEquals("600519.sh", ArticleTest.nextStarted(StockGameBuyActivity.class).getStringExtra(StockGameBuyActivity.PARAM_STOCKCODE));
	}

	@Test
	public void aPushedChanceShowsTheBannerOnMainAndANotificationBehindIt() {
		Player a = Player.register("13000000161", "推送甲");
		post(a, "推送161旧", "600000.sh:浦发银行");
		Activity m = main(driver, "13000000162", "推送乙", "600000.sh");
		row(m, "推送161旧");
		Application app = RuntimeEnvironment.getApplication();
		// The device is given a known ANDROID_ID before the push service is built.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device162");
		// The app has already asked to start PushService. That started intent is used to build the
		// service, and startCommand runs it.
		push = Robolectric.buildService(PushService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// Each check idles for a second, which gives the service time to subscribe to the held
		// stock's channel.
		AppDriver.waitFor(() -> {
			AppDriver.idle(1000);
			return Messages.isSubscribed(AppDriver.server, "/company/privatemsg/600000.sh");
		});

		post(a, "推送161", "600000.sh:浦发银行");
		// While MainActivity is in front, a pushed chance lights the banner and posts no
		// notification.
		AppDriver.waitFor(() -> m.findViewById(R.id.ll_chanceTip).getVisibility() == View.VISIBLE);
		assertEquals("1", ((TextView) m.findViewById(R.id.tv_newChanceCount)).getText().toString());
		assertTrue(notifications().isEmpty());

		// Starting another screen puts the main screen behind it, so the next push turns into a
		// notification.
		driver.start(new Intent(app, SystemSettingActivity.class));
		post(a, "推送161后", "600000.sh:浦发银行");
		AppDriver.waitFor(() -> notifications().size() == 1);
		// The notification's custom view is inflated so that its text, the poster's nick and then
		// the chance text, can be searched.
		View shown = notifications().get(0).contentView.apply(app, new FrameLayout(app));
		assertNotNull(MessageTest.find(shown, "推送甲: 推送161后"));
	}

	// ---- helpers ----

	/** Publishes text as p, tagged with tag (a stock "code:name" or a topic), and returns its uuid. */
	static String post(Player p, String text, String tag) {
		// The uuid field of the response is the new chance's id.
		return p.call("/mobile/microblog/publish", "system_category=1&blog_category=1&content=" + ArticleTest.enc(text)
				+ "&tags=" + ArticleTest.enc(tag)).get("uuid").getAsString();
	}

	/** Logs in a new user, whose watch list holds the stock codes and who follows the topics given, on MainActivity. */
	static Activity main(AppDriver driver, String phone, String nick, String... holds) {
		String pw = AppDriver.registerAccount(phone, nick);
		// A hold that contains a dot is taken as a stock code and saved to the watch list. Any
		// other hold is a topic and is followed with status=1.
		for (String h : holds)
			ArticleTest.as(phone, pw, h.contains(".") ? "/mobile/user/mystock/save?companyCode=" + h : "/topic/mobile/isfocus",
					"identify=" + ArticleTest.enc(h) + "&status=1");
		// The intent from loginAs is started through the driver, and that screen is returned.
		Activity m = driver.start(driver.loginAs(phone, pw));
		AppDriver.idle(500);
		return m;
	}

	ActivityController<? extends Activity> controller() {
		// If the driver has started another screen after the main one, this no longer returns the
		// main screen.
		return driver.screens.get(driver.screens.size() - 1);
	}

	static ListView list(Activity m) {
		return ((PullToRefreshListView) m.findViewById(R.id.pv_chanceContent)).getRefreshableView();
	}

	static List<ChanceBean> chances(Activity m) {
		// The adapter's data list lets tests read rows that are not on screen.
		return ((ChanceAdapter) list(m).getAdapter()).getData();
	}

	/** The shown chance row with this text, once the list has loaded and shows it. */
	static View row(Activity m, String text) {
		ListView lv = list(m);
		View[] row = new View[1];
		AppDriver.waitFor(() -> {
			// No row is looked for while the loading view shows or the list is hidden. This keeps
			// rows left from the previous list from matching during a switch.
			if (m.findViewById(R.id.ll_chanceLoading).getVisibility() == View.VISIBLE || lv.getVisibility() != View.VISIBLE)
				return false;
			// The lambda cannot assign a local variable, so the row comes out through a one-slot
			// array.
			return (row[0] = ArticleTest.shownRow(lv, text)) != null;
		});
		return row[0];
	}

	static void count(Activity m, String text, String count) {
		// The row is looked up again on each check, because rows may be rebound while the count
		// changes.
		AppDriver.waitFor(() -> count.equals(((TextView) row(m, text).findViewById(R.id.tv_commentCount)).getText().toString()));
	}

	/** Opens the tools bar of the row and clicks one of its tools. */
	static void tool(Activity m, String text, int id) {
		row(m, text).findViewById(R.id.ll_tool).performClick();
		// The row is found afresh after the click before its bar is read.
		View bar = row(m, text).findViewById(R.id.ll_toolsBar);
		assertEquals(View.VISIBLE, bar.getVisibility());
		bar.findViewById(id).performClick();
	}

	/** Writes text in the publish screen the main screen opened (titled title) and hands it back. */
	void write(Activity m, String title, String text) {
		// Robolectric does not launch started activities by itself, so the publish screen is
		// started through the driver from the intent the main screen sent.
		Activity publish = driver.start(ArticleTest.nextStarted(PublishActivity.class));
		assertTrue(AppDriver.texts(publish).contains(title));
		((EditText) publish.findViewById(R.id.editArea)).setText(text);
		publish.findViewById(R.id.ll_publish).performClick();
		ArticleTest.back(m, publish);
	}

	/** Drags the list down by a finger from its top, which makes PullToRefreshListView refresh. */
	static void pullDown(PullToRefreshListView pv) {
		// The list is scrolled to row 0 first, because the pull is made from its top.
		pv.getRefreshableView().setSelection(0);
		AppDriver.idle(300);
		// The finger goes down at y 20 and moves 40 px every 10 ms for ten steps, up to y 420. It
		// lifts at 120 ms, making a 400 px drag.
		long t = SystemClock.uptimeMillis();
		float x = pv.getWidth() / 2f;
		pv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 20, 0));
		for (int i = 1; i <= 10; i++)
			pv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, 20 + i * 40, 0));
		pv.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, 420, 0));
	}

	static List<Notification> notifications() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The shadow NotificationManager lists every notification posted, so the tests can count
		// them.
		return shadowOf(nm).getAllNotifications();
	}
}
