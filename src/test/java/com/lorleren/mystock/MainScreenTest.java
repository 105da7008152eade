/*
 * Robolectric tests of MainActivity's tab bar and its exit dialog; each test logs in a new account
 * through AppDriver. The tab test clicks each tab in turn. It checks that the paged layout
 * scrolled to that tab's page, the header title and that the clicked tab is disabled. The exit
 * tests press back, act in the dialog and then read the service intents the app sent. From these
 * they learn whether PushService was told to stop.
 */
package com.lorleren.mystock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private final AppDriver driver = new AppDriver();

	private Activity main(String phone, String nick) {
		String pw = AppDriver.registerAccount(phone, nick);
		Intent intent = driver.loginAs(phone, pw);
		// Logging in has to lead to MainActivity and not to another screen.
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		Activity m = driver.start(intent);
		AppDriver.idle(500);
		return m;
	}

	@Test
	public void eachTabShowsItsPageAndThePersonPageShowsTheNick() {
		Activity m = main("13700000201", "ms201");
		View pages = m.findViewById(R.id.ScrollLayout);
		assertEquals(View.VISIBLE, m.findViewById(R.id.ll_chanceSelection).getVisibility());
		int[] tabs = { R.id.ll_myStock, R.id.ll_message, R.id.ll_find, R.id.ll_person, R.id.ll_chance };
		// This holds the page index for each tab. The layout's scrollX is the page index times its
		// width; for example, page 4 at 360 px wide is 1440.
		int[] page = { 1, 2, 3, 4, 0 };
		// A null title means the header title is hidden on that page.
		String[] title = { "自选股", null, "发现", "个人", null };
		for (int i = 0; i < tabs.length; i++) {
			m.findViewById(tabs[i]).performClick();
			AppDriver.idle(1000);
			assertEquals(page[i] * pages.getWidth(), pages.getScrollX());
			TextView name = m.findViewById(R.id.tv_activityName);
			if (title[i] == null)
				assertEquals(View.GONE, name.getVisibility());
			else
				assertEquals(title[i], name.getText().toString());
			// The tab whose page is shown is disabled.
			assertFalse(m.findViewById(tabs[i]).isEnabled());
		}
		// the topic page shows its own header, the stock page its buttons, the person page the nick
		assertEquals(View.VISIBLE, m.findViewById(R.id.ll_chanceSelection).getVisibility());
		assertEquals(View.GONE, m.findViewById(R.id.ll_topicSection).getVisibility());
		assertEquals(View.GONE, m.findViewById(R.id.ll_stockRefresh).getVisibility());
		assertEquals("ms201", ((TextView) m.findViewById(R.id.tv_userName)).getText().toString());
		m.findViewById(R.id.ll_message).performClick();
		AppDriver.idle(1000);
		assertEquals(View.VISIBLE, m.findViewById(R.id.ll_topicSection).getVisibility());
		assertTrue(AppDriver.texts(m).containsAll(List.of("最新", "最热")));
	}

	@Test
	public void backAsksBeforeExitingAndTheChoiceKeepsThePushServiceRunning() {
		Activity m = main("13700000202", "ms202");
		Dialog dialog = backToExitDialog(m);
		ImageView radio = dialog.findViewById(R.id.iv_selectedIcon);
		// The radio starts unselected, and a click on the dialog's content selects it.
		assertEquals(R.drawable.ic_radio_unselected, shadowOf(radio.getDrawable()).getCreatedFromResId());
		dialog.findViewById(R.id.rl_exitDialogContent).performClick();
		assertEquals(R.drawable.ic_radio_selected, shadowOf(radio.getDrawable()).getCreatedFromResId());
		dialog.findViewById(R.id.ll_positive).performClick();
		AppDriver.idle(100);
		assertTrue(m.isFinishing());
		// With the choice ticked, the exit kills the process and sends no stop to PushService.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertNull(stopRequest());
	}

	@Test
	public void exitWithoutTheChoiceStopsThePushService() {
		Activity m = main("13700000203", "ms203");
		backToExitDialog(m).findViewById(R.id.ll_positive).performClick();
		AppDriver.idle(100);
		assertTrue(m.isFinishing());
		// Without the choice, the exit sends ACTION_STOP to PushService.
		assertEquals("ACTION_STOP", stopRequest().getAction());
	}

	private Dialog backToExitDialog(Activity m) {
		// onKeyDown is called directly, with a back key press.
		m.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("退出", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
		return dialog;
	}

	/** The ACTION_STOP intent sent to PushService since the last call, or null. */
	private static Intent stopRequest() {
		Intent i, stop = null;
		// Every started service intent is drained and the last ACTION_STOP is kept, so other
		// starts, such as the push service's first one, do not count.
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			if ("ACTION_STOP".equals(i.getAction()))
				stop = i;
		return stop;
	}
}
