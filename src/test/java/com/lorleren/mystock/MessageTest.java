/*
 * Drives the private-message screens under Robolectric against the server named by the
 * stockapp.server system property. It covers the conversation list, a chat with paging, sending
 * and input checks, pictures and @-nick links, and the user search. Each test logs the app in as a
 * fresh account through AppDriver. Other accounts post to the same server directly over HTTP with
 * their own uid and token headers, creating the messages the app then shows. The static helpers
 * find a visible TextView by exact text, climb to a row layout by id and pop the last started
 * activity, and PeopleTest and PushTest reuse them.
 */
package com.lorleren.mystock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorleren.bean.MessageBean;
import com.lorleren.component.PullToRefreshListView;
import com.lorleren.tools.AtSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {

	/** Another user of the stand-in server, logged in on "another phone": posts with its own uid and token. */
	static class Other {
		/**
		 * uid and token come from the simpleLogin answer and go out as request headers on every
		 * post. nick is kept for the chat intent built by chatWith.
		 */
		final long uid;
		final String nick, token;

		Other(String phone, String nick) {
			// The password registerAccount returns is sent in the login form along with the phone.
			String pw = AppDriver.registerAccount(phone, nick);
			JsonObject login = AppDriver.post("/mobile/user/members/simpleLogin", "un=" + phone + "&pw=" + pw + "&isEncode=0");
			this.uid = login.get("uid").getAsLong();
			this.nick = nick;
			this.token = login.get("token").getAsString();
		}

		JsonObject post(String path, String form) throws Exception {
			// The base URL is read on each call, so while a test has changed stockapp.server,
			// posts made here go to the changed address too.
			HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("stockapp.server") + path).openConnection();
			c.setRequestProperty("uid", String.valueOf(uid));
			c.setRequestProperty("token", token);
			// setDoOutput plus writing the body turns the request into a POST carrying the form.
			c.setDoOutput(true);
			c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
			// HttpURLConnection throws from getInputStream on an error status, and getAsJsonObject
			// throws if the answer is not a JSON object, so a failed call ends the test.
			return JsonParser.parseReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
		}

		void send(long to, String content) throws Exception {
			// content is appended to the form as given, so any encoding it needs is the caller's.
			post("/mobile/msg/sendTalkMsgByme", "duid=" + to + "&content=" + content);
		}
	}

	/** The chat with other, opened as the message list and the user pages open it. */
	static Intent chatWith(Other other) {
		// The chat is keyed by the other user's uid; the nick goes along as a second extra.
		return new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
				.putExtra(ChatActivity.PARAM_OTHER_UID, other.uid).putExtra(ChatActivity.PARAM_OTHER_NICK, other.nick);
	}

	static void waitForText(final Activity a, final String text) {
		// AppDriver.texts gives a list, and contains matches a whole shown text exactly, so a
		// longer text that merely includes the wanted one does not end the wait.
		AppDriver.waitFor(() -> AppDriver.texts(a).contains(text));
	}

	/** The visible TextView showing text, or null. */
	static TextView find(View v, String text) {
		// A view that is not VISIBLE is skipped together with everything under it, so text inside
		// a gone section is never found.
		if (v.getVisibility() != View.VISIBLE)
			return null;
		// toString drops any spans, so a link-styled text still matches by its plain characters.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return (TextView) v;
		// Depth-first in child order: when two views show the same text, the first one in layout
		// order is returned.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView t = find(((ViewGroup) v).getChildAt(i), text);
				if (t != null)
					return t;
			}
		return null;
	}

	static View ancestor(View v, int id) {
		// Starts with v itself and climbs parents until the id matches; a null v, or no ancestor
		// with that id, ends in an exception once the top of the tree is passed.
		while (v.getId() != id)
			v = (View) v.getParent();
		return v;
	}

	static Intent nextStarted() {
		// getNextStartedActivity removes the intent it returns, so each started activity is seen
		// once; null when none is queued.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void inboxListsConversationsOpensOneAndDeletesOne() throws Exception {
		AppDriver driver = new AppDriver();
		// b sends one message and c two, so the list is expected to show unread counts 1 and 2
		// beside the two nicks.
		Other b = new Other("13200000012", "inboxB");
		Other c = new Other("13200000013", "inboxC");
		driver.loginAs("13200000011", AppDriver.registerAccount("13200000011", "inboxA"));
		long me = StockApplication.uid;
		b.send(me, "早上好");
		c.send(me, "在吗");
		c.send(me, "回个话");

		Activity list = driver.start(new Intent(RuntimeEnvironment.getApplication(), MessageListActivity.class));
		// c's last message is the latest overall; once it shows, both conversations have loaded.
		waitForText(list, "回个话");
		assertTrue(AppDriver.texts(list).containsAll(Arrays.asList("inboxB", "早上好", "1", "inboxC", "2")));

		// The click goes to the row layout ll_msgEnter that holds the nick label, not to the
		// label.
		ancestor(find(list.getWindow().getDecorView(), "inboxB"), R.id.ll_msgEnter).performClick();
		// Lets the click's activity start run before the started intent is read.
		AppDriver.idle(100);
		Intent chat = nextStarted();
		assertEquals(b.uid, chat.getLongExtra(ChatActivity.PARAM_OTHER_UID, 0));
		assertEquals("inboxB", chat.getStringExtra(ChatActivity.PARAM_OTHER_NICK));

		// A long click asks for confirmation in a dialog; its positive button sends the delete.
		ancestor(find(list.getWindow().getDecorView(), "inboxC"), R.id.ll_msgEnter).performLongClick();
		AppDriver.idle(100);
		ShadowDialog.getLatestDialog().findViewById(R.id.ll_positive).performClick();
		// The row only goes once the server has confirmed with this toast.
		AppDriver.waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		AppDriver.idle(100);
		assertFalse(AppDriver.texts(list).contains("inboxC"));
		// the server dropped it from my list only; C still has the conversation
		Activity again = driver.start(new Intent(RuntimeEnvironment.getApplication(), MessageListActivity.class));
		// Waiting for b's message shows the reopened list has loaded before the absence of inboxC
		// is checked.
		waitForText(again, "早上好");
		assertFalse(AppDriver.texts(again).contains("inboxC"));
		// Seen from c, exactly one conversation remains: the one with this account.
		assertEquals(1, c.post("/mobile/msg/getMyMsgList", "limit=10&fType=1").getAsJsonArray("data").size());
	}

	@Test
	public void aPullUpAfterAFailedRefreshRunsAsARefreshAndEndsItsFooter() throws Exception {
		AppDriver driver = new AppDriver();
		Other b = new Other("13200000102", "pullB");
		driver.loginAs("13200000101", AppDriver.registerAccount("13200000101", "pullA"));
		b.send(StockApplication.uid, "第一条");
		Activity list = driver.start(new Intent(RuntimeEnvironment.getApplication(), MessageListActivity.class));
		waitForText(list, "第一条");
		// Leaving the list means the next start builds it anew.
		list.findViewById(R.id.ll_back).performClick();

		// opened again while the server answers with a failure: the saved rows show, the refresh fails
		String server = System.getProperty("stockapp.server");
		// The changed address makes the server answer with a failure.
		System.setProperty("stockapp.server", server + "/down");
		// Reset, so that the wait below ends only on a toast raised by the failed refresh.
		ShadowToast.reset();
		try {
			list = driver.start(new Intent(RuntimeEnvironment.getApplication(), MessageListActivity.class));
			AppDriver.waitFor(() -> ShadowToast.shownToastCount() > 0);
		} finally {
			// Restored in finally, because the property is process-wide and a timed-out wait would
			// otherwise leave later requests pointed at the failing address.
			System.setProperty("stockapp.server", server);
		}
		// This message exists only on the server, so seeing it after the pull-up proves the pull
		// loaded fresh data.
		b.send(StockApplication.uid, "第二条");
		PullToRefreshListView pv = (PullToRefreshListView) list.findViewById(R.id.pv_content);
		ArticleTest.pullUp(pv);
		waitForText(list, "第二条");
		// Gives the footer time to close; a scroll of 0 means it is put away.
		AppDriver.idle(1000);
		assertEquals(0, pv.getScrollY());
	}

	@Test
	public void chatShowsHistorySendsAndRejectsEmptyInput() throws Exception {
		AppDriver driver = new AppDriver();
		Other b = new Other("13200000022", "chatB");
		driver.loginAs("13200000021", AppDriver.registerAccount("13200000021", "chatA"));
		// i runs 0 to 25, which is 26 messages: one more than a page of 25, so only 旧话0 is left
		// for the older page.
		for (int i = 0; i <= 25; i++)
			b.send(StockApplication.uid, "旧话" + i);

		// the latest page of 25 first, the older one when pulled down
		Activity chat = driver.start(chatWith(b));
		PullToRefreshListView pv = (PullToRefreshListView) chat.findViewById(R.id.pv_content);
		ListView lv = pv.getRefreshableView();
		AppDriver.waitFor(() -> lv.getCount() == 25);
		assertTrue(AppDriver.texts(chat).containsAll(Arrays.asList("chatB", "旧话1")));
		assertFalse(AppDriver.texts(chat).contains("旧话0"));
		// Pulls down for the older page; its message is put at the top, making 26 rows with 旧话0 at
		// position 0.
		pv.doPullRefreshing(false, 0);
		AppDriver.waitFor(() -> lv.getCount() == 26);
		assertEquals("旧话0", ((MessageBean) lv.getItemAtPosition(0)).getContent());

		EditText input = (EditText) chat.findViewById(R.id.et_inputMessage);
		View send = chat.findViewById(R.id.ll_sendMessageBtn);
		// Both checks are read right after the click, so they run before any request; empty text
		// and spaces-only text get different toasts.
		send.performClick();
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		input.setText("   ");
		send.performClick();
		assertEquals("内容不能全为空格", ShadowToast.getTextOfLatestToast());

		input.setText("回你一句");
		send.performClick();
		// The input is emptied synchronously by the click, before the server answers.
		assertEquals("", input.getText().toString());
		// After the 26 old rows the reply is row 26; the wait ends when its getSendSate reads 1.
		AppDriver.waitFor(() -> ((MessageBean) lv.getItemAtPosition(26)).getSendSate() == 1);
		// Seen from b there are now 27 messages. The newest 25 are 旧话2 to 旧话25 (24 of them) plus
		// the reply, which is last at index 24.
		JsonObject talk = b.post("/mobile/msg/getTalkMessage", "duid=" + StockApplication.uid + "&fType=1&limit=25");
		assertEquals(25, talk.getAsJsonArray("data").size());
		assertEquals("回你一句", talk.getAsJsonArray("data").get(24).getAsJsonObject().get("content").getAsString());
	}

	@Test
	public void aPictureInAChatShowsAndOpensFullScreen() throws Exception {
		AppDriver driver = new AppDriver();
		Other b = new Other("13200000091", "picB");
		driver.loginAs("13200000092", AppDriver.registerAccount("13200000092", "picA"));
		// The body is an img tag followed by text; the chat shows the text, with the picture in an
		// image view of the same message.
		b.send(StockApplication.uid, ArticleTest.enc("<img src=\"http://img.stockapp.example/m91.png\">看图"));
		Activity chat = driver.start(chatWith(b));
		waitForText(chat, "看图");
		// The picture is looked up under the text's own parent, so it belongs to this message and
		// not to another row.
		View picture = ((View) find(chat.getWindow().getDecorView(), "看图").getParent()).findViewById(R.id.iv_messageImage);
		assertEquals(View.VISIBLE, picture.getVisibility());
		picture.performClick();
		AppDriver.idle(100);
		// A click on the picture opens the full-screen screen with the img src as its extra.
		assertEquals("http://img.stockapp.example/m91.png", nextStarted().getStringExtra(ImageUploadActivity.PARAM_KEY_IMAGE_SRC));
	}

	@Test
	public void atNickInChatOpensThatUsersPage() throws Exception {
		AppDriver driver = new AppDriver();
		Other b = new Other("13200000032", "atB");
		Other c = new Other("13200000033", "atC");
		driver.loginAs("13200000031", AppDriver.registerAccount("13200000031", "atA"));
		// atC is a registered nick; atNobody is not, and is used for the failing case.
		b.send(StockApplication.uid, "问问@atC 吧");
		b.send(StockApplication.uid, "或者@atNobody");

		Activity chat = driver.start(chatWith(b));
		// The second message is the newer, so once it shows both are on screen.
		waitForText(chat, "或者@atNobody");
		clickAt(find(chat.getWindow().getDecorView(), "问问@atC 吧"));
		// The page is not started at once by the click, so the test waits for a queued start
		// instead of idling a fixed time.
		AppDriver.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent page = nextStarted();
		assertEquals(StockGameUserInfoActivity.class.getName(), page.getComponent().getClassName());
		// The started page carries the uid of the user the nick names.
		assertEquals(c.uid, page.getLongExtra(StockGameUserInfoActivity.PARAM_UID, 0));

		clickAt(find(chat.getWindow().getDecorView(), "或者@atNobody"));
		// An unknown nick raises a toast and starts nothing, so the queue of started activities is
		// empty.
		AppDriver.waitFor(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(null, nextStarted());
	}

	private static void clickAt(TextView message) {
		((Spanned) message.getText()).getSpans(0, message.length(), AtSpan.class)[0].onClick(message);
	}

	@Test
	public void searchFindsUsersOnlineAndOpensOne() throws Exception {
		AppDriver driver = new AppDriver();
		Other b = new Other("13200000042", "findMeOne");
		// A second matching user, only there to be found by the search.
		new Other("13200000043", "findMeTwo");
		driver.loginAs("13200000041", AppDriver.registerAccount("13200000041", "seeker"));

		Activity search = driver.start(new Intent(RuntimeEnvironment.getApplication(), SearchFromNetActivity.class));
		EditText input = (EditText) search.findViewById(R.id.et_searchInput);
		// Setting the text alone starts the search. The lower-case query matches both nicks, so
		// matching ignores case.
		input.setText("findme");
		waitForText(search, "findMeTwo");
		assertTrue(AppDriver.texts(search).contains("findMeOne"));
		// The clear option 清除 shows together with the results.
		assertTrue(AppDriver.texts(search).contains("清除"));

		// The click goes to the row layout ll_relationshipItem holding the nick, which opens that
		// user's page.
		ancestor(find(search.getWindow().getDecorView(), "findMeOne"), R.id.ll_relationshipItem).performClick();
		AppDriver.idle(100);
		assertEquals(b.uid, nextStarted().getLongExtra(StockGameUserInfoActivity.PARAM_UID, 0));

		input.setText("nobodyHasThisNick");
		// A query nobody matches empties the result list.
		AppDriver.waitFor(() -> !AppDriver.texts(search).contains("findMeOne"));
		search.findViewById(R.id.ll_clear).performClick();
		AppDriver.idle(100);
		// The clear option goes away after ll_clear is clicked.
		assertFalse(AppDriver.texts(search).contains("清除"));
	}
}
