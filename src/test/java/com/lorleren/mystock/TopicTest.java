/*
 * Robolectric tests, run at a 360×2400 dp screen configuration, for topic screens: subscribing to
 * chance topics, the topics page's latest and hot lists with paging and caching, choosing hot
 * while latest is still loading, the standalone topic list screen, a topic's detail page, and a
 * topic that does not exist. Players created through StockGameTest.Player post and follow topics
 * directly on the server before the UI is driven. Server-side effects are checked by calling the
 * server again as the logged-in user. The helpers waitRunning, item, topic and text wrap the
 * polling, row building and view lookups the tests share.
 */
package com.lorleren.mystock;

import static com.lorleren.mystock.ChanceTest.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorleren.bean.TopicBean;
import com.lorleren.component.ChanceTopicAdapter;
import com.lorleren.component.PullToRefreshListView;
import com.lorleren.component.TopicDetailAdapter;
import com.lorleren.component.TopicListAdapter;
import com.lorleren.mystock.StockGameTest.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.Callable;

import standin.Chances;

@Config(qualifiers = "w360dp-h2400dp")
@RunWith(RobolectricTestRunner.class)
public class TopicTest {

	/**
	 * JUnit creates a new test instance for each test method, so every test starts with a fresh
	 * driver.
	 */
	private final AppDriver driver = new AppDriver();

	@Test
	public void chanceTopicsAreSubscribedFromTheRecommendedListAndDroppedFromMine() {
		// Another account posts under the topic first, so the topic exists and appears in the
		// recommended tab for the user who logs in next.
		post(Player.register("13000000201", "订阅甲"), "订阅帖201", "订阅话题201");
		Activity m = ChanceTest.main(driver, "13000000202", "订阅乙");
		// The Player is built from the app's current uid and token, so its server calls are made
		// as the user logged in by ChanceTest.main.
		Player me = new Player(StockApplication.uid, StockApplication.token);
		m.findViewById(R.id.ll_myChanceTopic).performClick();
		Activity topics = driver.start(ArticleTest.nextStarted(ChanceTopicActivity.class));
		ListView lv = ((PullToRefreshListView) topics.findViewById(R.id.pv_content)).getRefreshableView();
		ViewGroup tabs = topics.findViewById(R.id.ll_topicTab);
		assertTrue(AppDriver.texts(topics).containsAll(List.of("我的订阅", "推荐订阅")));

		// Child 1 of the tab bar is the recommended tab and child 0 is the user's own
		// subscriptions.
		tabs.getChildAt(1).performClick();
		View row = item(lv, "订阅话题201");
		assertTrue(MessageTest.find(row, "订阅帖201") != null && MessageTest.find(row, "订阅") != null);
		row.findViewById(R.id.ll_subscribe).performClick();
		AppDriver.waitFor(ArticleTest.toast("订阅成功"));
		assertEquals("取消", text(item(lv, "订阅话题201"), R.id.tv_subscribe));
		// Subscriptions are listed on the server as hashes of topic names, so the check compares
		// against Chances.md5 of the name.
		String code = Chances.md5("订阅话题201");
		assertTrue(me.call("/topic/mobile/myMD5List", "").toString().contains(code));

		tabs.getChildAt(0).performClick();
		item(lv, "订阅话题201").findViewById(R.id.ll_chanceTopic).performClick();
		assertEquals("订阅话题201", ArticleTest.nextStarted(TopicDetailActivity.class).getStringExtra(TopicDetailActivity.PARAM_TOPICNAME));
		item(lv, "订阅话题201").findViewById(R.id.ll_subscribe).performClick();
		AppDriver.waitFor(ArticleTest.toast("取消订阅成功"));
		// Cancelling from the user's own tab must remove the row, leaving the list empty, and must
		// remove the hash on the server.
		assertEquals(0, lv.getAdapter().getCount());
		assertFalse(me.call("/topic/mobile/myMD5List", "").toString().contains(code));
	}

	@Test
	public void theTopicsPageListsLatestAndHotTopicsPagedAndKeepsThemInTheCache() {
		Player a = Player.register("13000000211", "话题页甲");
		// Eleven topics are posted, one more than the first page holds, since the first load must
		// reach exactly 10 rows. The oldest topic, index 0, therefore only appears after paging.
		String[] uuid = new String[11];
		for (int i = 0; i < 11; i++)
			uuid[i] = post(a, "话题页帖" + i, "话题页211-" + i);
		// Three other accounts follow the oldest topic so that it ranks first in the hot list
		// while coming last in the latest list.
		for (int i = 0; i < 3; i++)
			Player.register("1300000022" + i, "热心" + i).call("/topic/mobile/isfocus", "status=1&identify=" + ArticleTest.enc("话题页211-0"));
		Activity m = ChanceTest.main(driver, "13000000212", "话题页乙");
		m.findViewById(R.id.ll_message).performClick();
		PullToRefreshListView pv = m.findViewById(R.id.pv_topic);
		List<TopicBean> rows = ((TopicListAdapter) pv.getRefreshableView().getAdapter()).getData();
		// Newest comes first, so topic 10 is at row 0, and 10 rows means topics 10 down to 1.
		waitRunning(() -> rows.size() == 10 && "话题页211-10".equals(rows.get(0).getName()));
		assertTrue(AppDriver.texts(m).containsAll(List.of("话题页211-10", "话题页帖10")));
		// the next start shows these rows from the cache at once
		MainActivity again = Robolectric.buildActivity(MainActivity.class, m.getIntent()).create().start().visible().get();
		AppDriver.idle(100);
		assertTrue(AppDriver.texts(again).contains("话题页211-10"));

		ArticleTest.pullUp(pv);
		waitRunning(() -> rows.size() > 10);
		// The pulled-up page appends to the same data list, so the oldest topic lands at index 10.
		assertEquals("话题页211-0", rows.get(10).getName());
		// a row opens its newest article, or the topic
		View first = pv.getRefreshableView().getChildAt(0);
		first.findViewById(R.id.ll_topicListArticle).performClick();
		// Row 0 is topic 10, so its article part must open the newest article, whose uuid was the
		// last one returned by post.
		assertEquals(uuid[10], ArticleTest.nextStarted(ArticleDetailActivity.class).getStringExtra(ArticleDetailActivity.PAGRAM_UUID));
		first.findViewById(R.id.ll_topicListTopic).performClick();
		assertEquals("话题页211-10", ArticleTest.nextStarted(TopicDetailActivity.class).getStringExtra(TopicDetailActivity.PARAM_TOPICNAME));

		// hot: the most followed first
		m.findViewById(R.id.ll_topicHot).performClick();
		waitRunning(() -> !rows.isEmpty() && "话题页211-0".equals(rows.get(0).getName()));
	}

	@Test
	public void hotChosenWhileTheLatestTopicsAreLoadingListsTheHotOnes() throws Exception {
		Player a = Player.register("13000000291", "切换甲");
		post(a, "切换帖早", "切换热291");
		post(a, "切换帖晚", "切换新291");
		Player.register("13000000292", "切换乙").call("/topic/mobile/isfocus", "status=1&identify=" + ArticleTest.enc("切换热291"));
		Activity m = ChanceTest.main(driver, "13000000293", "切换丙");
		m.findViewById(R.id.ll_message).performClick();
		Thread.sleep(1000); // the latest topics' reply now waits on the main thread
		m.findViewById(R.id.ll_topicHot).performClick();
		PullToRefreshListView pv = m.findViewById(R.id.pv_topic);
		List<TopicBean> rows = ((TopicListAdapter) pv.getRefreshableView().getAdapter()).getData();
		// Passes only when the hot topic is present and either the latest-only topic is absent or
		// ranks below it. A latest reply that arrived after the hot tap and replaced the rows
		// would fail this.
		waitRunning(() -> {
			int hot = -1, latest = -1;
			for (int i = 0; i < rows.size(); i++) {
				if ("切换热291".equals(rows.get(i).getName()))
					hot = i;
				if ("切换新291".equals(rows.get(i).getName()))
					latest = i;
			}
			return hot >= 0 && (latest < 0 || hot < latest);
		});
	}

	@Test
	public void theTopicListScreenShowsLatestAndHotAndStartsFromItsCache() {
		post(Player.register("13000000231", "列表甲"), "列表帖231", "列表话题231");
		ChanceTest.main(driver, "13000000232", "列表乙");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TopicListActivity.class);
		Activity list = driver.start(intent);
		MessageTest.waitForText(list, "列表话题231");
		assertTrue(AppDriver.texts(list).containsAll(List.of("最新", "最热", "列表帖231")));
		ViewGroup header = list.findViewById(R.id.ll_headerSelection);
		header.getChildAt(1).performClick();
		AppDriver.idle(100);
		// The chosen header item's text turns opaque white (0xFFFFFFFF as ARGB).
		assertEquals(0xFFFFFFFF, ((TextView) ((ViewGroup) header.getChildAt(1)).getChildAt(0)).getCurrentTextColor());
		MessageTest.waitForText(list, "列表话题231");
		list.findViewById(R.id.ll_back).performClick();
		assertTrue(list.isFinishing());

		// A new instance built from the same intent must show the topic within 100 ms, which
		// requires the cache.
		Activity again = Robolectric.buildActivity(TopicListActivity.class, intent).create().start().visible().get();
		AppDriver.idle(100);
		assertTrue(AppDriver.texts(again).contains("列表话题231"));
	}

	@Test
	public void aTopicPageIsFollowedShowsItsEssenceAndAllDiscussionsAndTakesPosts() {
		Player host = Player.register("13000000241", "主持甲");
		post(host, "详情开篇241", "详情话题241");
		String liked = post(Player.register("13000000242", "讨论乙"), "精彩讨论241", "详情话题241");
		// The host recommends the other account's post. That post is the only one the first
		// selector below must list.
		host.call("/mobile/microblog/recommend", "uuid=" + liked);
		ChanceTest.main(driver, "13000000243", "详情读者");
		Player me = new Player(StockApplication.uid, StockApplication.token);
		Activity t = driver.start(topic("详情话题241"));
		MessageTest.waitForText(t, "精彩讨论241");
		assertTrue(AppDriver.texts(t).containsAll(List.of("详情话题241", "详情开篇241", "主持甲", "订阅", "0", "全部讨论", "精华")));
		// The count of 2 is the host's opening post plus the recommended discussion.
		assertEquals("2", ArticleTest.text(t, R.id.tv_topicArticleCount));
		t.findViewById(R.id.ll_focus).performClick();
		AppDriver.waitFor(ArticleTest.toast("订阅成功"));
		assertEquals("已订阅", ArticleTest.text(t, R.id.tv_focusState));
		assertTrue(me.call("/topic/mobile/myMD5List", "").toString().contains(Chances.md5("详情话题241")));

		TopicDetailAdapter adapter = (TopicDetailAdapter) ArticleTest.list(t).getAdapter();
		// The first selector must list only the recommended post, and the second must list both
		// posts.
		t.findViewById(R.id.rl_topicLast).performClick();
		AppDriver.waitFor(() -> adapter.getArticleList().size() == 1);
		assertEquals("精彩讨论241", adapter.getArticleList().get(0).getSummary());
		t.findViewById(R.id.rl_topicHost).performClick();
		AppDriver.waitFor(() -> adapter.getArticleList().size() == 2);

		t.findViewById(R.id.ll_write).performClick();
		Activity publish = driver.start(ArticleTest.nextStarted(PublishActivity.class));
		EditText text = publish.findViewById(R.id.editArea);
		// Writing from a topic page prefills the topic name wrapped in # marks.
		assertEquals("#详情话题241#", text.getText().toString());
		text.append("我也说说");
		publish.findViewById(R.id.ll_publish).performClick();
		ArticleTest.back(t, publish);
		AppDriver.waitFor(ArticleTest.toast("发表博文成功"));
		// The adapter must grow to three articles once the new post is published.
		AppDriver.waitFor(() -> adapter.getArticleList().size() == 3);
		MessageTest.waitForText(t, "#详情话题241#我也说说");
	}

	@Test
	public void aMissingTopicSaysSoAndItsHostIsOfferedNoSubscription() {
		String pw = AppDriver.registerAccount("13000000251", "主持丁");
		// The post is made on the server before this account logs in, which makes this account the
		// topic's host.
		ArticleTest.as("13000000251", pw, "/mobile/microblog/publish", "content=251&tags=" + ArticleTest.enc("主持话题251"));
		driver.loginAs("13000000251", pw);
		Activity missing = driver.start(topic("无此话题251"));
		MessageTest.waitForText(missing, "该话题不存在");
		Activity own = driver.start(topic("主持话题251"));
		MessageTest.waitForText(own, "主持丁");
		// On the host's own topic, the subscribe control must be GONE.
		assertEquals(View.GONE, own.findViewById(R.id.ll_focus).getVisibility());
	}

	// ---- helpers ----

	/** Waits for the condition while the clock runs (the pages slide and the dialogs go as time passes). */
	static void waitRunning(Callable<Boolean> condition) {
		// Each check is preceded by a 100 ms idle, so the clock keeps moving even when the
		// condition depends only on time passing and not on a new reply.
		AppDriver.waitFor(() -> {
			AppDriver.idle(100);
			return condition.call();
		});
	}

	static Intent topic(String name) {
		return new Intent(RuntimeEnvironment.getApplication(), TopicDetailActivity.class).putExtra(TopicDetailActivity.PARAM_TOPICNAME, name);
	}

	/** The chance topic row of this name, as the list draws it, once the list holds it. */
	static View item(ListView lv, String name) {
		ChanceTopicAdapter adapter = (ChanceTopicAdapter) lv.getAdapter();
		// A one-element array lets the lambda hand the found index back out. The assignment inside
		// the return always yields true once a name matches.
		int[] at = { -1 };
		AppDriver.waitFor(() -> {
			for (int i = 0; i < adapter.getData().size(); i++)
				if (name.equals(adapter.getData().get(i).getName()))
					return (at[0] = i) >= 0;
			return false;
		});
		// getView is called with a null convertView, so the row is built fresh from the adapter's
		// data. This works even for rows not laid out on screen, and clicks act through the
		// adapter's own listeners.
		return adapter.getView(at[0], null, lv);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
