/*
 * Checks two screens against the server. The contacts screen lists only the users the logged-in
 * account follows, grouped under letter headers and scrolled by a letter side bar. The
 * relationship screen lists a user's fans or followed users, with a follow button per row. Each
 * test first sets up follows through Player calls to the server, then drives the screens through
 * one AppDriver. Rows are found by nick with MessageTest's view helpers, and each opened screen is
 * read back from the start it queues.
 */
package com.lorleren.mystock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.lorleren.component.PullToRefreshListView;
import com.lorleren.mystock.StockGameTest.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** Contacts (the people I follow) with the letter side bar, and the follow / fan lists. Phones 1310000xxxx. */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {

	/**
	 * JUnit makes a new instance per test, so each test gets its own driver.
	 */
	private final AppDriver driver = new AppDriver();

	/** Logs a new account in through the app; the player acts with the app's own login. */
	private Player login(String phone, String nick) {
		driver.loginAs(phone, AppDriver.registerAccount(phone, nick));
		// After loginAs, StockApplication holds the new uid and token, so the Player's calls are
		// made as the app's own user.
		return new Player(StockApplication.uid, StockApplication.token);
	}

	/** The row of the list that shows nick. */
	private static View row(View list, String nick) {
		// Finds the nick's TextView, then climbs to the row layout that takes the row's clicks.
		return MessageTest.ancestor(MessageTest.find(list, nick), R.id.ll_relationshipItem);
	}

	/** Clicks a view and opens the screen it starts. */
	private Activity open(View v) {
		v.performClick();
		// Waits until a start is queued before handing over to driver.followStarted; peek leaves
		// the intent in the queue for it.
		StockGameTest.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return driver.followStarted();
	}

	private static void touch(View v, int action, float y) {
		long now = SystemClock.uptimeMillis();
		// A single event at x 5 and the given y with no meta state, its down time and event time
		// both now.
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5, y, 0));
	}

	// Short enough that the contacts do not all fit, so the side bar has to scroll the list.
	@Config(qualifiers = "h240dp")
	@Test
	public void contactsAreTheUsersIFollowUnderTheirLettersAndTheSideBarJumpsToALetter() {
		// fan follows this account without being followed back, so fan_pp must stay off the
		// contacts.
		Player zoe = Player.register("13100000002", "zoe_pp");
		Player amy = Player.register("13100000003", "amy_pp");
		Player bob = Player.register("13100000004", "bob_pp");
		Player nine = Player.register("13100000005", "9_pp");
		Player fan = Player.register("13100000006", "fan_pp");
		// Logged in last, so the app's login is this account when the screens open.
		Player me = login("13100000001", "me_pp");
		for (Player p : new Player[] { zoe, amy, bob, nine })
			me.call("/mobile/user/follow", "fuid=" + p.uid);
		fan.call("/mobile/user/follow", "fuid=" + me.uid);

		Activity messages = driver.start(new Intent(RuntimeEnvironment.getApplication(), MessageListActivity.class));
		Activity contacts = open(messages.findViewById(R.id.ll_contacts));
		assertTrue(contacts instanceof ContactActivity);
		ListView lv = contacts.findViewById(R.id.ll_content);
		// The letter headers are part of the rows, not rows of their own: four followed users give
		// four rows.
		StockGameTest.until(() -> lv.getCount() == 4);
		// 9_pp starts with a digit and sits under #, ahead of the letters; A then heads amy_pp.
		assertEquals(Arrays.asList("#", "9_pp", "A", "amy_pp"), AppDriver.texts(contacts).subList(3, 7));
		assertFalse(AppDriver.texts(contacts).contains("fan_pp"));

		// the bar holds the letters of the list: its top is "#", its bottom "Z"
		View bar = contacts.findViewById(R.id.ll_spellingSideBar);
		TextView tip = contacts.findViewById(R.id.tv_spellingTip);
		// The bar's last pixel row holds the bottom letter Z. The tip shows the letter while the
		// finger is down, and the list scrolls to that section.
		touch(bar, MotionEvent.ACTION_DOWN, bar.getHeight() - 1);
		assertEquals("Z", tip.getText().toString());
		assertEquals(View.VISIBLE, tip.getVisibility());
		// With the screen only 240dp high the list has to scroll to bring zoe_pp into view.
		StockGameTest.until(() -> lv.getFirstVisiblePosition() > 0);
		assertTrue(AppDriver.texts(contacts).containsAll(Arrays.asList("Z", "zoe_pp")));
		// Moving to the top selects # and brings the list back to its first row.
		touch(bar, MotionEvent.ACTION_MOVE, 0);
		assertEquals("#", tip.getText().toString());
		StockGameTest.until(() -> lv.getFirstVisiblePosition() == 0);
		// Lifting the finger hides the tip again.
		touch(bar, MotionEvent.ACTION_UP, 0);
		assertEquals(View.GONE, tip.getVisibility());

		// A contact's row opens that user's page with their uid.
		Activity page = open(row(lv, "amy_pp"));
		assertEquals(amy.uid, page.getIntent().getLongExtra(StockGameUserInfoActivity.PARAM_UID, 0));
		assertTrue(open(contacts.findViewById(R.id.ll_searchUser)) instanceof SearchFromNetActivity);
	}

	@Test
	public void fansAndFollowingListsFollowAndUnfollowFromTheList() {
		// both and this account follow each other; onlyfan_pp follows one way only.
		Player both = Player.register("13100000012", "both_pp");
		Player fan = Player.register("13100000013", "onlyfan_pp");
		Player me = login("13100000011", "me2_pp");
		me.call("/mobile/user/follow", "fuid=" + both.uid);
		both.call("/mobile/user/follow", "fuid=" + me.uid);
		fan.call("/mobile/user/follow", "fuid=" + me.uid);

		// my fans, from my own page
		Activity page = driver.start(new Intent(RuntimeEnvironment.getApplication(), StockGameUserInfoActivity.class)
				.putExtra(StockGameUserInfoActivity.PARAM_UID, me.uid));
		StockGameTest.untilShows(page, "me2_pp");
		// The fan count on the own page opens the fans list.
		Activity fans = open(page.findViewById(R.id.ll_fansCount));
		assertTrue(fans instanceof RelationshipActivity);
		StockGameTest.untilShows(fans, "粉丝", "both_pp", "onlyfan_pp");
		ListView lv = ((PullToRefreshListView) fans.findViewById(R.id.pv_relationList)).getRefreshableView();
		// The icon shows whether this account follows the row's user: followed for the mutual
		// follow, unfollow for the one-way fan.
		assertEquals(R.drawable.ic_relationship_followed, icon(lv, "both_pp"));
		assertEquals(R.drawable.ic_relationship_unfollow, icon(lv, "onlyfan_pp"));

		((View) row(lv, "onlyfan_pp").getParent()).findViewById(R.id.ll_relationshipIcon).performClick();
		// The button is found from the row layout's parent because it lies outside
		// ll_relationshipItem. A click follows onlyfan_pp, and the icon flips once that is done.
		StockGameTest.until(() -> icon(lv, "onlyfan_pp") == R.drawable.ic_relationship_followed);
		((View) row(lv, "both_pp").getParent()).findViewById(R.id.ll_relationshipIcon).performClick();
		// On a user already followed the same button unfollows.
		StockGameTest.until(() -> icon(lv, "both_pp") == R.drawable.ic_relationship_unfollow);
		// type=1 lists the users followed, under data.focus. After the two clicks only onlyfan_pp
		// is left.
		JsonArray focus = me.call("/mobile/user/followers", "type=1&uid=" + me.uid).getAsJsonObject("data").getAsJsonArray("focus");
		assertEquals(1, focus.size());
		assertEquals(fan.uid, focus.get(0).getAsJsonObject().get("uid").getAsLong());

		// The row still opens the user's page after its button has been used.
		Activity user = open(row(lv, "both_pp"));
		assertEquals(both.uid, user.getIntent().getLongExtra(StockGameUserInfoActivity.PARAM_UID, 0));

		// whom another user follows: my own row has no follow button
		Activity following = driver.start(new Intent(RuntimeEnvironment.getApplication(), RelationshipActivity.class)
				.putExtra(RelationshipActivity.PAGRAM_UID, fan.uid).putExtra(RelationshipActivity.PAGRAM_TYPE, 1));
		// fan follows this account, so its own row appears in fan's list, with the follow button
		// hidden.
		StockGameTest.untilShows(following, "关注", "me2_pp");
		View mine = ((View) row(following.getWindow().getDecorView(), "me2_pp").getParent());
		assertEquals(View.GONE, mine.findViewById(R.id.ll_relationshipIcon).getVisibility());
	}

	/** The drawable of the follow button on nick's row. */
	private static int icon(View list, String nick) {
		ImageView iv = ((View) row(list, nick).getParent()).findViewById(R.id.iv_relationship);
		// Robolectric's drawable shadow records the resource id it was created from, which lets
		// the test compare drawables by id.
		return shadowOf(iv.getDrawable()).getCreatedFromResId();
	}
}
