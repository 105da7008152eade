package com.lorleren.mystock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorleren.component.PullToRefreshListView;
import com.lorleren.component.ShareView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.Articles;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class ArticleTest {

	@Test
	public void publishInStockZoneWithItsChecksAndAnEmotion() {
		// A new driver clears the login state that static fields keep from earlier tests.
		AppDriver driver = new AppDriver();
		// loginAs only returns the MainActivity intent; this test opens the zone screen directly
		// instead.
		driver.loginAs("13800000001", AppDriver.registerAccount("13800000001", "文章甲"));
		Activity zone = start(driver, StockZoneActivity.class);
		// Clicking write queues the publish screen's intent, which followStarted then builds and
		// returns.
		zone.findViewById(R.id.ll_writeBlog).performClick();
		Activity publish = driver.followStarted();
		assertTrue(AppDriver.texts(publish).contains("发表博文"));
		EditText text = (EditText) publish.findViewById(R.id.editArea);

		// The checks run in this order: empty text, spaces only, fewer than four characters, then
		// too long.
		publish.findViewById(R.id.ll_publish).performClick();
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		text.setText("   ");
		publish.findViewById(R.id.ll_publish).performClick();
		assertEquals("内容不能全部为空格", ShadowToast.getTextOfLatestToast());
		text.setText("看好");
		publish.findViewById(R.id.ll_publish).performClick();
		assertEquals("内容不能少于4个字", ShadowToast.getTextOfLatestToast());
		// A char array of 141 NULs turned into 141 copies of 涨, which the screen rejects as too
		// long.
		text.setText(new String(new char[141]).replace('\0', '涨'));
		// Runs pending main-looper work before the click, so the click sees the new text.
		AppDriver.idle(100);
		publish.findViewById(R.id.ll_publish).performClick();
		assertEquals("输入字数超过限制", ShadowToast.getTextOfLatestToast());
		// The surrogate pair after 涨 is dropped by the field, leaving one character.
		text.setText("涨\uD83D\uDE00");
		assertEquals("涨", text.getText().toString());

		text.setText("PE>10 今天大涨 ");
		// Opening the emotion panel builds its grid; the first grid with an adapter is its first
		// page.
		publish.findViewById(R.id.ll_insertEmotion).performClick();
		AppDriver.idle(100);
		// Item 0 appends "[微笑]" after the text already typed.
		clickItem(firstGrid(publish.findViewById(R.id.ll_emotion)), 0);
		assertEquals("PE>10 今天大涨 [微笑]", text.getText().toString());
		publish.findViewById(R.id.ll_publish).performClick();
		// Hands the publish result to the zone screen, which reloads its list and shows the new
		// article.
		back(zone, publish);
		AppDriver.waitFor(() -> AppDriver.texts(zone).contains("PE>10 今天大涨 [微笑]"));
		assertEquals("发表博文成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void readAnArticleWithItsCommentsAndLoadMore() {
		AppDriver driver = new AppDriver();
		String pwB = AppDriver.registerAccount("13800000002", "作者乙");
		String uuid = publish("13800000002", pwB, "看好银行 [微笑]");
		// Twelve comments, numbered 1 to 12, posted by the author before the reader logs in.
		for (int i = 1; i <= 12; i++)
			as("13800000002", pwB, "/mobile/microblog/addComments", "puuid=" + uuid + "&content=" + enc("评论" + i));
		driver.loginAs("13800000003", AppDriver.registerAccount("13800000003", "读者丙"));
		Activity detail = openArticle(driver, uuid);
		// Comments come newest first, so 评论12 and 评论11 show while 评论1 is only on a later page.
		assertTrue(AppDriver.texts(detail).containsAll(Arrays.asList("作者乙", "12", "评论12", "评论11")));
		String html = shadowOf((WebView) detail.findViewById(R.id.wv_articleContent)).getLastLoadDataWithBaseURL().data;
		// The content page is built with the emotion code replaced by an img tag for its drawable.
		assertTrue(html, html.contains("看好银行 <img src=file:///android_res/drawable/emotion_smile.png"));
		ListView lv = list(detail);
		// Two leading rows plus the first page of ten comments.
		assertEquals(2 + 10, lv.getAdapter().getCount());
		pullUp((PullToRefreshListView) detail.findViewById(R.id.pv_content));
		// The pull loads the last two comments, giving 2 + 12 rows.
		AppDriver.waitFor(() -> lv.getAdapter().getCount() == 2 + 12);
		// Only rows on screen have views, so the list is scrolled to its end before texts can find
		// 评论1.
		lv.setSelection(lv.getCount() - 1);
		AppDriver.idle(300);
		assertTrue(AppDriver.texts(detail).contains("评论1"));
	}

	@Test
	public void commentAsAnotherAccountReplyRepostAndLike() {
		AppDriver driver = new AppDriver();
		String uuid = publish("13800000004", AppDriver.registerAccount("13800000004", "作者戊"), "周末聊聊");
		AppDriver.registerAccount("13800000005", "马甲己");
		driver.loginAs("13800000006", AppDriver.registerAccount("13800000006", "读者庚"));
		// Lets the logged-in reader's uid post as 马甲己, which makes the pick screen list both
		// accounts.
		Articles.of(AppDriver.server).letActAs(StockApplication.uid, AppDriver.server.state.userByPhone("13800000005").uid);
		Activity detail = openArticle(driver, uuid);

		detail.findViewById(R.id.ll_comment).performClick();
		Activity publish = driver.followStarted();
		// The publish screen starts with the logged-in account as the one to post as.
		assertEquals("读者庚", text(publish, R.id.tv_vpMember));
		publish.findViewById(R.id.ll_vpMembers).performClick();
		Activity pick = driver.followStarted();
		assertTrue(AppDriver.texts(pick).containsAll(Arrays.asList("选择发布用户", "读者庚", "马甲己")));
		((ListView) pick.findViewById(R.id.list)).getChildAt(1).performClick();
		AppDriver.idle(100);
		// The pick screen's result is what sets the chosen account on the publish screen.
		back(publish, pick);
		assertEquals("马甲己", text(publish, R.id.tv_vpMember));
		((EditText) publish.findViewById(R.id.editArea)).setText("好文章");
		publish.findViewById(R.id.ll_publish).performClick();
		back(detail, publish);
		waitForText(detail, "好文章");
		assertEquals("发表成功", ShadowToast.getTextOfLatestToast());

		// The comment's menu: row 0 replies to it, opening the publish screen as 回复评论.
		detail.findViewById(R.id.ll_commentDetail).performClick();
		AppDriver.idle(100);
		menuItem(0).performClick();
		AppDriver.idle(100);
		publish = driver.followStarted();
		assertTrue(AppDriver.texts(publish).contains("回复评论"));
		((EditText) publish.findViewById(R.id.editArea)).setText("同意");
		publish.findViewById(R.id.ll_publish).performClick();
		back(detail, publish);
		// A reply shows its own text, then || and the quoted comment with its author.
		waitForText(detail, "同意||马甲己:好文章");

		// Reposting with the text left as is still publishes, shown as 转发博文.
		detail.findViewById(R.id.ll_brocast).performClick();
		publish = driver.followStarted();
		publish.findViewById(R.id.ll_publish).performClick();
		back(detail, publish);
		waitForText(detail, "转发博文");
		detail.findViewById(R.id.ll_recommend).performClick();
		waitForText(detail, "已赞");
		assertEquals("点赞成功", ShadowToast.getTextOfLatestToast());
		ListView lv = list(detail);
		// Row 1 counts three: the comment, the reply and the repost.
		assertEquals("3", ((TextView) lv.getChildAt(1).findViewById(R.id.tv_commentCount)).getText().toString());

		// The reader's newest article is the repost, whose rUuid points at the original.
		assertEquals(uuid, articlesOf(StockApplication.uid).get(0).getAsJsonObject().get("rUuid").getAsString());
		JsonObject original = articlesOf(AppDriver.server.state.userByPhone("13800000004").uid).get(0).getAsJsonObject();
		// The original's rc, cc and bc fields read 1, 3 and 1 after the like, the comment, the
		// reply and the repost.
		assertEquals("1 3 1", original.get("rc") + " " + original.get("cc") + " " + original.get("bc"));
	}

	@Test
	public void favoriteAndUnfavoriteWithMyFavorites() {
		AppDriver driver = new AppDriver();
		String uuid = publish("13800000007", AppDriver.registerAccount("13800000007", "作者辛"), "值得收藏的一篇");
		driver.loginAs("13800000008", AppDriver.registerAccount("13800000008", "读者壬"));
		Activity detail = openArticle(driver, uuid);
		// The detail screen's pop menu: delete is hidden on someone else's article, and the view
		// tagged "1" favourites it.
		View menu = detail.findViewById(R.id.blogPopMenu);
		detail.findViewById(R.id.ll_menu).performClick();
		assertEquals(View.GONE, menu.findViewById(R.id.ll_del).getVisibility());
		assertEquals("收藏", ((TextView) menu.findViewById(R.id.tv_favorite)).getText().toString());
		menu.findViewWithTag("1").performClick();
		AppDriver.waitFor(toast("收藏成功"));

		Activity favorites = start(driver, MyFavoriteActivity.class);
		waitForText(favorites, "值得收藏的一篇");

		// The bottom bar's favourite button toggles it off again.
		detail.findViewById(R.id.ll_favorite).performClick();
		AppDriver.waitFor(toast("取消收藏成功"));
		detail.findViewById(R.id.ll_menu).performClick();
		assertEquals("收藏", ((TextView) menu.findViewById(R.id.tv_favorite)).getText().toString());
		Activity again = start(driver, MyFavoriteActivity.class);
		// Waits for the loading dialog to close, so the missing title is not checked before the
		// list has loaded.
		AppDriver.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(!AppDriver.texts(again).contains("值得收藏的一篇"));
	}

	@Test
	public void aListRowsToolsBarRepostsAndFavoritesThatRowAndMyFavoritesDropsOnlyTheDeletedOne() {
		AppDriver driver = new AppDriver();
		String pwB = AppDriver.registerAccount("13800000021", "原作亥");
		String first = publish("13800000021", pwB, "原帖一"), second = publish("13800000021", pwB, "原帖二");
		String pw = AppDriver.registerAccount("13800000022", "转发甲");
		// The logged-in user reposts both originals, so the zone shows rows 转一 and 转二.
		as("13800000022", pw, "/mobile/microblog/broadcast", "suuid=" + first + "&content=" + enc("转一"));
		as("13800000022", pw, "/mobile/microblog/broadcast", "suuid=" + second + "&content=" + enc("转二"));
		driver.loginAs("13800000022", pw);
		ListView zone = list(start(driver, StockZoneActivity.class));
		// the second row's repost is prefilled with that row's text
		tool(zone, "转一", R.id.ll_tool_brocast);
		// The repost of a repost starts with "//@" plus the reposter's nick and that row's text.
		assertEquals("//@转发甲 :转一", nextStarted(PublishActivity.class).getStringExtra("TAG"));

		// Favouriting 转二 a second time is refused with 该文章已经收藏; tool clears toasts first so each
		// wait sees only the new one.
		tool(zone, "转二", R.id.tv_tool_favorite);
		AppDriver.waitFor(toast("收藏成功"));
		tool(zone, "转一", R.id.tv_tool_favorite);
		AppDriver.waitFor(toast("收藏成功"));
		tool(zone, "转二", R.id.tv_tool_favorite);
		AppDriver.waitFor(toast("该文章已经收藏"));

		Activity favorites = start(driver, MyFavoriteActivity.class);
		// Waits until both favourites show before opening one of them.
		row(list(favorites), "转二");
		row(list(favorites), "转一").findViewById(R.id.ll_summary).performClick();
		Activity detail = driver.start(nextStarted(ArticleDetailActivity.class));
		AppDriver.waitFor(() -> detail.findViewById(R.id.wv_articleContent) != null);
		detail.findViewById(R.id.ll_menu).performClick();
		// The view tagged "0" deletes; the confirm dialog's positive button sends it.
		detail.findViewById(R.id.blogPopMenu).findViewWithTag("0").performClick();
		AppDriver.idle(100);
		ShadowDialog.getLatestDialog().findViewById(R.id.ll_positive).performClick();
		AppDriver.waitFor(() -> detail.isFinishing());
		// Delivering the finished detail's result lets the favourites list drop the deleted row
		// only.
		back(favorites, detail);
		assertTrue(!AppDriver.texts(favorites).contains("转一"));
		assertTrue(AppDriver.texts(favorites).contains("转二"));
	}

	@Test
	public void deleteMyCommentAndMyArticle() {
		AppDriver driver = new AppDriver();
		String pw = AppDriver.registerAccount("13800000009", "作者癸");
		String uuid = publish("13800000009", pw, "写错了要删");
		as("13800000009", pw, "/mobile/microblog/addComments", "puuid=" + uuid + "&content=" + enc("我的评论"));
		String pwOther = AppDriver.registerAccount("13800000010", "路人子");
		as("13800000010", pwOther, "/mobile/microblog/addComments", "puuid=" + uuid + "&content=" + enc("别人的评论"));
		driver.loginAs("13800000009", pw);
		Activity detail = openArticle(driver, uuid);
		ListView lv = list(detail);

		// Row 2 is the other reader's later comment, whose menu offers 举报; row 3 is the user's
		// own, whose menu offers 删除.
		lv.getChildAt(2).findViewById(R.id.ll_commentDetail).performClick();
		assertEquals("举报", ((TextView) menuItem(1)).getText().toString());
		lv.getChildAt(3).findViewById(R.id.ll_commentDetail).performClick();
		View delete = menuItem(1);
		assertEquals("删除", ((TextView) delete).getText().toString());
		delete.performClick();
		AppDriver.idle(100);
		ShadowDialog.getLatestDialog().findViewById(R.id.ll_positive).performClick();
		AppDriver.waitFor(toast("删除文章评论成功"));
		assertTrue(!AppDriver.texts(detail).contains("我的评论"));
		// With one comment deleted, the article row's count falls from 2 to 1.
		assertEquals("1", ((TextView) lv.getChildAt(1).findViewById(R.id.tv_commentCount)).getText().toString());

		detail.findViewById(R.id.ll_menu).performClick();
		View menu = detail.findViewById(R.id.blogPopMenu);
		// On one's own article the pop menu hides report; the view tagged "0" deletes it after a
		// confirm.
		assertEquals(View.GONE, menu.findViewById(R.id.ll_report).getVisibility());
		menu.findViewWithTag("0").performClick();
		AppDriver.idle(100);
		ShadowDialog.getLatestDialog().findViewById(R.id.ll_positive).performClick();
		AppDriver.idle(100);
		AppDriver.waitFor(() -> detail.isFinishing());
		// The server lists no articles for the author afterwards.
		assertEquals(0, articlesOf(StockApplication.uid).size());
		Intent again = new Intent(RuntimeEnvironment.getApplication(), ArticleDetailActivity.class);
		// Opening the deleted uuid again only yields a not-found toast.
		driver.start(again.putExtra(ArticleDetailActivity.PAGRAM_UUID, uuid));
		AppDriver.waitFor(toast("文章不存在或已被删除"));
	}

	@Test
	public void reportAnArticleAndAComment() {
		AppDriver driver = new AppDriver();
		String pw = AppDriver.registerAccount("13800000011", "作者丑");
		String uuid = publish("13800000011", pw, "加微信领牛股");
		as("13800000011", pw, "/mobile/microblog/addComments", "puuid=" + uuid + "&content=" + enc("私聊我"));
		driver.loginAs("13800000012", AppDriver.registerAccount("13800000012", "读者寅"));
		Activity detail = openArticle(driver, uuid);
		List<Articles.Report> reports = Articles.of(AppDriver.server).reports;

		detail.findViewById(R.id.ll_menu).performClick();
		// The view tagged "2" opens the report screen.
		detail.findViewById(R.id.blogPopMenu).findViewWithTag("2").performClick();
		AppDriver.idle(100);
		Activity report = driver.followStarted();
		assertTrue(AppDriver.texts(report).containsAll(Arrays.asList("垃圾广告", "不实信息", "其他")));
		((ViewGroup) report.findViewById(R.id.gv_reportReason)).getChildAt(4).findViewById(R.id.ll_reportReason).performClick();
		((EditText) report.findViewById(R.id.et_reportContent)).setText("骗子");
		report.findViewById(R.id.ll_submitReport).performClick();
		AppDriver.waitFor(toast("举报成功,我们会尽快处理"));
		assertTrue(report.isFinishing());
		Articles.Report last = reports.get(reports.size() - 1);
		// The recorded report carries the article uuid, type 1, the picked reason and the typed
		// text.
		assertEquals(uuid + " 1 4 骗子", last.uuid + " " + last.type + " " + last.reason + " " + last.content);

		((ListView) list(detail)).getChildAt(2)
				.findViewById(R.id.ll_commentDetail).performClick();
		menuItem(1).performClick();
		AppDriver.idle(100);
		report = driver.followStarted();
		final int before = reports.size();
		report.findViewById(R.id.ll_submitReport).performClick();
		AppDriver.waitFor(() -> reports.size() > before);
		last = reports.get(reports.size() - 1);
		assertEquals("2 0", last.type + " " + last.reason);

		// The author deletes the article behind the open detail screen; reporting it then fails
		// and the report screen stays open.
		as("13800000011", pw, "/mobile/microblog/delArticle", "auuid=" + uuid);
		detail.findViewById(R.id.ll_menu).performClick();
		detail.findViewById(R.id.blogPopMenu).findViewWithTag("2").performClick();
		AppDriver.idle(100);
		report = driver.followStarted();
		report.findViewById(R.id.ll_submitReport).performClick();
		AppDriver.waitFor(toast("举报的内容不存在"));
		assertTrue(!report.isFinishing());

		// opened once it is gone: 举报 asks to load it again
		Intent gone = new Intent(RuntimeEnvironment.getApplication(), ArticleDetailActivity.class);
		// Loaded after deletion, the detail screen has no article, so report asks to reload
		// instead of opening a screen.
		Activity missing = driver.start(gone.putExtra(ArticleDetailActivity.PAGRAM_UUID, uuid));
		AppDriver.waitFor(toast("文章不存在或已被删除"));
		missing.findViewById(R.id.ll_menu).performClick();
		missing.findViewById(R.id.blogPopMenu).findViewWithTag("2").performClick();
		AppDriver.waitFor(toast("请重新加载文章"));
	}

	@Test
	public void shareAnArticleToWeChatMomentsWeiboAndQZone() {
		AppDriver driver = new AppDriver();
		String uuid = publish("13800000013", AppDriver.registerAccount("13800000013", "作者卯"), "分享给大家");
		driver.loginAs("13800000014", AppDriver.registerAccount("13800000014", "读者辰"));
		Activity detail = openArticle(driver, uuid);
		ShareView panel = (ShareView) detail.findViewById(R.id.sharePanel);
		int[] targets = { R.id.ll_weChatFriend, R.id.ll_weChatZone, R.id.ll_sinaWeiBo, R.id.ll_qZone };
		// Each target opens the panel, is clicked, and must close it again; settle lets the show
		// and hide animations finish.
		for (int target : targets) {
			detail.findViewById(R.id.ll_share).performClick();
			settle(detail);
			assertTrue(panel.isShow());
			panel.findViewById(target).performClick();
			settle(detail);
			assertTrue(!panel.isShow());
		}
		String wx = logs("WXAPIStandIn"), weibo = logs("WeiboShareStandIn"), qq = logs("TencentStandIn");
		// Both WeChat targets appear, as scenes 0 and 1, with the article text and 分享自.
		assertTrue(wx, wx.contains("to scene 0") && wx.contains("to scene 1") && wx.contains("分享给大家 分享自"));
		// The Weibo link carries the author's uid and the article uuid.
		assertTrue(weibo, weibo.contains("article-info.html?uid=" + Articles.of(AppDriver.server).get(uuid).uid + "&uuid=" + uuid));
		assertTrue(qq, qq.contains("分享文章 http://www.stockblog.example/article-info.html"));
		assertEquals("QQ空间分享成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void followATopicAnAtNickAndAUrlInAText() {
		AppDriver driver = new AppDriver();
		AppDriver.registerAccount("13800000015", "股友巳");
		long friend = AppDriver.server.state.userByPhone("13800000015").uid;
		String pw = AppDriver.registerAccount("13800000016", "作者午");
		// Two topics, a known and an unknown @nick and a URL, which the list row turns into five
		// clickable spans.
		String uuid = publish("13800000016", pw, "关注 #新能源# 和 #600000.sh:浦发银行# 问 @股友巳 与 @无此人 看 http://www.example.com/page?a=1");
		driver.loginAs("13800000016", pw);
		Activity zone = start(driver, StockZoneActivity.class);
		waitForText(zone, "作者午");
		Spanned text = (Spanned) ((TextView) zone.findViewById(R.id.tv_summary)).getText();
		ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
		// Spans come back in no set order, so they are sorted by where they start in the text.
		Arrays.sort(spans, (x, y) -> text.getSpanStart(x) - text.getSpanStart(y));
		assertEquals(5, spans.length);
		View widget = zone.findViewById(R.id.tv_summary);

		spans[0].onClick(widget);
		// Each span click queues a screen, consumed at once so the next nextStarted sees the next
		// one.
		assertEquals("新能源", nextStarted(TopicDetailActivity.class).getStringExtra(TopicDetailActivity.PARAM_TOPICNAME));
		spans[1].onClick(widget);
		Intent company = nextStarted(CompanyMainActivity.class);
		// A stock topic splits at its colon into code and name extras.
		assertEquals("600000.sh 浦发银行", company.getStringExtra("STOCKCODE") + " " + company.getStringExtra("TOCKNAME"));
		spans[2].onClick(widget);
		assertEquals(friend, nextStarted(StockGameUserInfoActivity.class).getLongExtra(StockGameUserInfoActivity.PARAM_UID, 0));
		spans[3].onClick(widget);
		// The unknown nick starts no screen and only shows a toast.
		AppDriver.waitFor(toast("用户不存在"));
		spans[4].onClick(widget);
		Activity web = driver.start(nextStarted(WebPageActivity.class));
		// The URL span opens the web page screen, which loads that URL.
		assertEquals("http://www.example.com/page?a=1", shadowOf((WebView) web.findViewById(R.id.wv_content)).getLastLoadedUrl());

		// in the article's own page the server made them links: a known @nick, a stock and a topic
		WebView body = (WebView) openArticle(driver, uuid).findViewById(R.id.wv_articleContent);
		Map<String, String> links = new HashMap<String, String>();
		// Collects every link in the content page as text to href.
		Matcher a = Pattern.compile("<a href=\"([^\"]+)\">([^<]+)</a>").matcher(shadowOf(body).getLastLoadDataWithBaseURL().data);
		while (a.find())
			links.put(a.group(2), a.group(1));
		// Only the known nick, the stock and the topic become links in the page; the unknown nick
		// and the URL stay plain text.
		assertEquals(Set.of("#新能源#", "#600000.sh:浦发银行#", "@股友巳"), links.keySet());
		// Clicking a link is simulated through the page's WebViewClient, which starts the matching
		// screen.
		shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, links.get("@股友巳"));
		assertEquals(friend, nextStarted(UserInfoActivity.class).getLongExtra("UID", 0));
		shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, links.get("#600000.sh:浦发银行#"));
		company = nextStarted(CompanyMainActivity.class);
		assertEquals("600000.sh 浦发银行", company.getStringExtra("STOCKCODE") + " " + company.getStringExtra("TOCKNAME"));
		shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, links.get("#新能源#"));
		assertEquals("新能源", nextStarted(TopicDetailActivity.class).getStringExtra(TopicDetailActivity.PARAM_TOPICNAME));
	}

	@Test
	public void viewAnArticleImageFullScreen() {
		AppDriver driver = new AppDriver();
		String pw = AppDriver.registerAccount("13800000017", "作者未");
		// A picture URL in the text becomes the article's image in list rows.
		String uuid = publish("13800000017", pw, "K线图 http://img.stockapp.example/pic/k1.png");
		driver.loginAs("13800000017", pw);
		Activity zone = start(driver, StockZoneActivity.class);
		waitForText(zone, "作者未");
		View image = zone.findViewById(R.id.iv_articleImage);
		assertEquals(View.VISIBLE, image.getVisibility());
		image.performClick();
		AppDriver.idle(100);
		Intent open = nextStarted(ImageUploadActivity.class);
		assertEquals("http://img.stockapp.example/pic/k1.png", open.getStringExtra(ImageUploadActivity.PARAM_KEY_IMAGE_SRC));
		Activity viewer = driver.start(open);
		assertTrue(AppDriver.texts(viewer).contains("查看图片"));
		View picture = viewer.findViewById(R.id.iv_review);
		// The viewer shows the picture at the full width of the window.
		assertEquals(viewer.getWindow().getDecorView().getWidth(), picture.getWidth());

		// a repost's quoted image opens the same way
		new StockGameTest.Player(StockApplication.uid, StockApplication.token).call("/mobile/microblog/broadcast",
				"suuid=" + uuid + "&content=" + enc("转发看图"));
		// The repost row shows the quoted article's image, and clicking it opens the same viewer.
		row(list(start(driver, StockZoneActivity.class)), "转发看图").findViewById(R.id.iv_subArticle_image).performClick();
		assertEquals("http://img.stockapp.example/pic/k1.png",
				nextStarted(ImageUploadActivity.class).getStringExtra(ImageUploadActivity.PARAM_KEY_IMAGE_SRC));
	}

	@Test
	public void followedUsersFeedAndAUserHomePage() {
		AppDriver driver = new AppDriver();
		String pwB = AppDriver.registerAccount("13800000018", "作者申");
		publish("13800000018", pwB, "申的观点");
		publish("13800000019", AppDriver.registerAccount("13800000019", "作者酉"), "酉的观点");
		// loginAs's intent opens MainActivity, whose discover page leads to the zone later.
		Activity main = driver.start(driver.loginAs("13800000020", AppDriver.registerAccount("13800000020", "读者戌")));
		Intent home = new Intent(RuntimeEnvironment.getApplication(), UserInfoActivity.class);
		home.putExtra("UID", AppDriver.server.state.userByPhone("13800000018").uid);
		Activity user = driver.start(home);
		waitForText(user, "申的观点");
		assertTrue(AppDriver.texts(user).containsAll(Arrays.asList("TA的主页", "作者申", "加关注")));
		// The user's page counts the one article 作者申 published.
		assertEquals("1", text(user, R.id.tv_userInfoArticleCount));
		// The relation button follows, and then reads 取消关注.
		user.findViewById(R.id.ll_userInfoRelation).performClick();
		AppDriver.waitFor(toast("关注成功"));
		waitForText(user, "取消关注");

		// 发现 → 股友圈
		main.findViewById(R.id.ll_find).performClick();
		main.findViewById(R.id.ll_discover_page_zone).performClick();
		Activity zone = driver.start(nextStarted(StockZoneActivity.class));
		waitForText(zone, "申的观点");
		// The zone shows articles from followed users only, so 作者酉's stays out.
		assertTrue(!AppDriver.texts(zone).contains("酉的观点"));
	}

	// ---- helpers ----

	static Activity start(AppDriver driver, Class<?> screen) {
		// Starts a screen with an intent that names only its class.
		return driver.start(new Intent(RuntimeEnvironment.getApplication(), screen));
	}

	static ListView list(Activity a) {
		// The list inside the pull-to-refresh wrapper, where rows are read and scrolled.
		return ((PullToRefreshListView) a.findViewById(R.id.pv_content)).getRefreshableView();
	}

	/** Publishes text as this account through the stand-in and returns the article's uuid. */
	static String publish(String phone, String pw, String text) {
		return as(phone, pw, "/mobile/microblog/publish", "content=" + enc(text)).get("uuid").getAsString();
	}

	/** The next screen the app starts, which must be of this class. */
	static Intent nextStarted(Class<?> cls) {
		// The intent is kept in an array so the lambda can store it; each call takes one intent
		// off the queue and fails if its class differs.
		final Intent[] next = new Intent[1];
		AppDriver.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals(cls.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	/** Lets the screen's animations run to their end, drawing frames as the display would. */
	static void settle(Activity a) {
		View root = a.getWindow().getDecorView();
		// A bitmap the size of the window; drawing into it makes the views run their animations as
		// on a display.
		Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
		// Three rounds of 300 ms each, 900 ms in all, with a draw after each.
		for (int i = 0; i < 3; i++) {
			AppDriver.idle(300);
			root.draw(canvas);
		}
	}

	static String logs(String tag) {
		StringBuilder out = new StringBuilder();
		// Joins all messages logged under this tag, one per line.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			out.append(item.msg).append('\n');
		return out.toString();
	}

	static Callable<Boolean> toast(final String text) {
		// Compares against the latest toast only, so an earlier matching toast is missed once
		// another replaces it.
		return () -> text.equals(ShadowToast.getTextOfLatestToast());
	}

	static JsonArray articlesOf(long uid) {
		// Reads a user's articles with no login headers; only data.articles is returned.
		return AppDriver.post("/mobile/user/articles", "uid=" + uid + "&fetchUser=0&startTime=-1&endTime=0&limit=10")
				.getAsJsonObject("data").getAsJsonArray("articles");
	}

	/** Row of the menu dialog shown last (the comment menu). */
	static View menuItem(int position) {
		// Lets the dialog appear, then builds a fresh row view from its adapter instead of looking
		// for a shown child.
		AppDriver.idle(100);
		ListView lv = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_menu);
		return lv.getAdapter().getView(position, null, lv).findViewById(R.id.tv_itemName);
	}

	/** The shown row of the list with this text, once the list shows it. */
	static View row(ListView lv, String text) {
		View[] row = new View[1];
		// Retries inside waitFor until the list shows a row with the text; the array carries the
		// row out of the lambda.
		AppDriver.waitFor(() -> (row[0] = shownRow(lv, text)) != null);
		return row[0];
	}

	/** The shown row of the list with this text, or null. */
	static View shownRow(ListView lv, String text) {
		// Checks the list's attached children only, so rows scrolled off screen are not found.
		for (int i = 0; i < lv.getChildCount(); i++)
			if (MessageTest.find(lv.getChildAt(i), text) != null)
				return lv.getChildAt(i);
		return null;
	}

	/** Opens the tools bar of the list row with this text and clicks one of its tools. */
	static void tool(ListView lv, String text, int id) {
		// Opens the row's tools bar, clears the toast, then looks the row up again before clicking
		// the tool.
		row(lv, text).findViewById(R.id.ll_tool).performClick();
		ShadowToast.reset();
		row(lv, text).findViewById(R.id.ll_toolsBar).findViewById(id).performClick();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void waitForText(final Activity a, final String text) {
		// Waits until the screen's visible texts include this exact string.
		AppDriver.waitFor(() -> AppDriver.texts(a).contains(text));
	}

	/** Opens an article as the article lists do, and lets its content finish loading. */
	static Activity openArticle(AppDriver driver, String uuid) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticleDetailActivity.class);
		intent.putExtra(ArticleDetailActivity.PAGRAM_AUID, Articles.of(AppDriver.server).get(uuid).uid);
		intent.putExtra(ArticleDetailActivity.PAGRAM_UUID, uuid);
		intent.putExtra(ArticleDetailActivity.PAGRAM_ITEMPOSITION, 0);
		final Activity detail = driver.start(intent);
		// The content view only exists once the screen has loaded the article.
		AppDriver.waitFor(() -> detail.findViewById(R.id.wv_articleContent) != null);
		// The page engine is not there under Robolectric: report the article's page as loaded, as WebView does.
		WebView wv = (WebView) detail.findViewById(R.id.wv_articleContent);
		shadowOf(wv).getWebViewClient().onPageFinished(wv, null);
		// Lets the work started by the page-loaded callback run.
		AppDriver.idle(300);
		return detail;
	}

	static String enc(String s) {
		try {
			// Encodes form values as UTF-8 so Chinese text and symbols survive the form body.
			return URLEncoder.encode(s, "UTF-8");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Delivers callee's result to caller, as Android does when callee finishes. */
	static void back(Activity caller, Activity callee) {
		// The callee must have finished; its result code and intent are then handed to the
		// caller's onActivityResult.
		assertTrue(callee.isFinishing());
		shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
		AppDriver.idle(100);
	}

	static GridView firstGrid(View v) {
		// Depth-first search that skips grids with no adapter yet and returns the first grid that
		// has one.
		if (v instanceof GridView && ((GridView) v).getAdapter() != null)
			return (GridView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				GridView g = firstGrid(((ViewGroup) v).getChildAt(i));
				if (g != null)
					return g;
			}
		return null;
	}

	static void clickItem(AdapterView<?> list, int position) {
		// Clicks with the row's position also given as its id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** Drags the list up by a finger past its end, which makes PullToRefreshListView load more. */
	static void pullUp(PullToRefreshListView pv) {
		ListView lv = pv.getRefreshableView();
		// Scrolls to the last row first, since the list only loads more when pulled at its end.
		lv.setSelection(lv.getCount() - 1);
		AppDriver.idle(300);
		long t = SystemClock.uptimeMillis();
		// The finger starts 20 px above the bottom and moves up 40 px every 10 ms ten times, 400
		// px in all, then lifts.
		float x = pv.getWidth() / 2f, y = pv.getHeight() - 20;
		pv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++)
			pv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * 40, 0));
		pv.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y - 400, 0));
	}

	/** Posts a form to the stand-in as the user with this phone and password (logs in the stand-in way). */
	static JsonObject as(String phone, String pw, String path, String form) {
		// Logs in on every call with the plain password, then sends the returned uid and token as
		// headers.
		JsonObject login = AppDriver.post("/mobile/user/members/simpleLogin", "un=" + phone + "&pw=" + pw + "&isEncode=0");
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("stockapp.server") + path).openConnection();
			c.setRequestProperty("uid", login.get("uid").getAsString());
			c.setRequestProperty("token", login.get("token").getAsString());
			c.setDoOutput(true);
			c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
			return JsonParser.parseReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
