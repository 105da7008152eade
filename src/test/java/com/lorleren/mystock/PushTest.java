/*
 * Tests PushService, which subscribes on a message broker to the user's private-message topic, to
 * one topic per watch-list stock and to the chance topics the server announces. It turns incoming
 * messages into chat reloads, main-screen dots or notifications. Each test logs in and starts the
 * service the way the app does. It then waits, with the clock running, until Messages reports the
 * expected subscriptions on AppDriver.server, since subscribing happens in the background. The
 * push field keeps the running service so that the @After method destroys it even when a test
 * fails.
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
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;

import com.lorleren.mystock.MessageTest.Other;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import standin.Messages;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private ServiceController<PushService> push;

	@After
	public void stopPush() {
		// Null when a test failed before it started the service.
		if (push != null)
			push.destroy();
	}

	/** Starts the push service as MainActivity does (PushService.actionStart), on a device with this id. */
	private void startPush(String deviceId) {
		Application app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
		// actionStart only queues a start intent. Robolectric runs no service by itself, so the
		// next line takes that intent and builds the service from it with startId 1.
		PushService.actionStart(app);
		push = Robolectric.buildService(PushService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
	}

	/** Waits until the broker has (or no longer has) a subscription to topic; the clock runs on meanwhile. */
	private static void waitSubscribed(final String topic, final boolean subscribed) {
		AppDriver.waitFor(() -> {
			// Each poll first advances the clock a second, so the service's timed work gets to run
			// between checks.
			AppDriver.idle(1000);
			return Messages.isSubscribed(AppDriver.server, topic) == subscribed;
		});
	}

	private static List<Notification> notifications() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Robolectric's shadow keeps every notification posted and not yet cancelled.
		return shadowOf(nm).getAllNotifications();
	}

	@Test
	public void subscribesOwnTopicsAndFollowsWatchListAndChanceTopicChanges() {
		AppDriver driver = new AppDriver();
		driver.loginAs("13200000051", AppDriver.registerAccount("13200000051", "pushA"));
		long me = StockApplication.uid;
		// This chance topic exists on the server before the service starts, so it has to be picked
		// up by the first subscribe.
		Messages.pushChanceTopicChanged(AppDriver.server, me, "chance51a", true);

		startPush("device51");
		waitSubscribed("/user/privatemsg/" + me, true);
		waitSubscribed("/user/stockchance/chance51a", true);

		// the watch list's add and delete requests push the change
		Player app = new Player(me, StockApplication.token);
		// The watch-list calls go through the server, which pushes the change to the service; the
		// topic is named after the stock code.
		app.call("/mobile/user/mystock/save", "companyCode=600036.sh");
		waitSubscribed("/company/privatemsg/600036.sh", true);
		app.call("/mobile/user/mystock/del", "companyCodes=600036.sh");
		waitSubscribed("/company/privatemsg/600036.sh", false);

		// Chance topics added or dropped later are followed while the service runs.
		Messages.pushChanceTopicChanged(AppDriver.server, me, "chance51b", true);
		waitSubscribed("/user/stockchance/chance51b", true);
		Messages.pushChanceTopicChanged(AppDriver.server, me, "chance51a", false);
		waitSubscribed("/user/stockchance/chance51a", false);
	}

	@Test
	public void logOutUnsubscribesAllAndStopsThePushService() {
		AppDriver driver = new AppDriver();
		driver.loginAs("13200000061", AppDriver.registerAccount("13200000061", "pushB"));
		long me = StockApplication.uid;
		Messages.pushChanceTopicChanged(AppDriver.server, me, "chance61", true);
		startPush("device61");
		waitSubscribed("/user/privatemsg/" + me, true);
		waitSubscribed("/user/stockchance/chance61", true);
		AppDriver.idle(5000);

		Activity settings = driver.start(new Intent(RuntimeEnvironment.getApplication(), SystemSettingActivity.class));
		// The exit entry asks for confirmation; its positive button logs out.
		settings.findViewById(R.id.tv_exit).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ll_positive).performClick();
		AppDriver.idle(100);
		assertTrue(settings.isFinishing());
		// Log-out drops every topic of the user, private and chance alike.
		waitSubscribed("/user/privatemsg/" + me, false);
		waitSubscribed("/user/stockchance/chance61", false);
		// the first resubscribe due after the log-out stops the service
		AppDriver.waitFor(() -> {
			AppDriver.idle(1000);
			return stopStarted();
		});
		// The stop is only queued as an intent; destroying the controller does what Android would
		// do with it.
		push.destroy();

		// a new login straight after: what the stopped service still had pending must not stop the new one
		driver.loginAs("13200000062", AppDriver.registerAccount("13200000062", "pushB2"));
		// The same device id as before, with a different user.
		startPush("device61");
		waitSubscribed("/user/privatemsg/" + StockApplication.uid, true);
		// After 31 more seconds of clock, no stop has been queued and the new user's topic is
		// still subscribed.
		AppDriver.idle(31000);
		assertFalse(stopStarted());
		assertTrue(Messages.isSubscribed(AppDriver.server, "/user/privatemsg/" + StockApplication.uid));
	}

	/** Whether the app asked, since the last look, to stop the push service. */
	private static boolean stopStarted() {
		boolean stop = false;
		Intent next;
		// Drains every queued service start, so a later call sees only newer ones; a single
		// ACTION_STOP among them is enough.
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			stop |= "ACTION_STOP".equals(next.getAction());
		return stop;
	}

	@Test
	public void messageReloadsTheOpenChatOrShowsANotificationThatOpensItsChat() throws Exception {
		AppDriver driver = new AppDriver();
		Other b = new Other("13200000072", "pushChatB");
		Other c = new Other("13200000073", "pushChatC");
		driver.loginAs("13200000071", AppDriver.registerAccount("13200000071", "pushChatA"));
		long me = StockApplication.uid;
		// This message exists before the service starts and is only loaded with the chat.
		b.send(me, "第一句");
		startPush("device71");
		waitSubscribed("/user/privatemsg/" + me, true);
		Activity chat = driver.start(MessageTest.chatWith(b));
		MessageTest.waitForText(chat, "第一句");

		b.send(me, "第二句");
		// While the chat with b is open, b's new message reloads it and posts no notification.
		MessageTest.waitForText(chat, "第二句");
		assertEquals(0, notifications().size());

		c.send(me, "来自C");
		// c's chat is not open, so c's message becomes a notification.
		AppDriver.waitFor(() -> notifications().size() == 1);
		Notification note = notifications().get(0);
		// The custom layout is inflated into a throwaway parent so its texts can be searched.
		View shown = note.contentView.apply(RuntimeEnvironment.getApplication(), new FrameLayout(RuntimeEnvironment.getApplication()));
		assertNotNull(MessageTest.find(shown, "pushChatC"));
		assertNotNull(MessageTest.find(shown, "来自C"));

		// Robolectric keeps the intent inside the PendingIntent; starting it opens c's chat.
		Activity opened = driver.start(shadowOf(note.contentIntent).getSavedIntent());
		assertTrue(opened instanceof ChatActivity);
		MessageTest.waitForText(opened, "来自C");
		assertTrue(AppDriver.texts(opened).contains("pushChatC"));
		// Opening the chat clears its notification.
		AppDriver.waitFor(() -> notifications().isEmpty());
	}

	@Test
	public void notificationOpensTheClosedAppOnTheChatItNames() throws Exception {
		AppDriver driver = new AppDriver();
		Other b = new Other("13200000082", "closedB");
		driver.loginAs("13200000081", AppDriver.registerAccount("13200000081", "closedA"));
		long me = StockApplication.uid;
		// A watch-list stock, so the chance posted later on it reaches this device too.
		new Player(me, StockApplication.token).call("/mobile/user/mystock/save", "companyCode=600000.sh");
		startPush("device81");
		waitSubscribed("/user/privatemsg/" + me, true);
		waitSubscribed("/company/privatemsg/600000.sh", true);
		// Every screen the driver opened is taken down, as when the app is closed; the service
		// keeps running.
		for (ActivityController<? extends Activity> screen : driver.screens)
			if (!screen.get().isDestroyed())
				screen.pause().stop().destroy();

		b.send(me, "你在哪");
		AppDriver.waitFor(() -> notifications().size() == 1);
		Notification message = notifications().get(0);
		// a chance notice posted meanwhile leaves the message notice its own target
		ChanceTest.post(Player.register("13200000083", "closedC"), "浦发机会83", "600000.sh:浦发银行");
		AppDriver.waitFor(() -> notifications().size() == 2);
		// The message notification's own intent is started, not the chance one's.
		driver.start(shadowOf(message.contentIntent).getSavedIntent());
		AppDriver.idle(1500);
		// From the closed state the intent first brings up MainActivity, which then opens the chat
		// on top.
		assertTrue(driver.followStarted() instanceof MainActivity);
		Activity top = driver.followStarted();
		assertTrue(top instanceof ChatActivity);
		MessageTest.waitForText(top, "你在哪");
		assertTrue(AppDriver.texts(top).contains("closedB"));
	}

	@Test
	public void privateMessageLightsTheDiscoverDotsWhetherMainIsOnTopOrBehind() throws Exception {
		AppDriver driver = new AppDriver();
		Other b = new Other("13100000032", "dotB");
		// loginAs returns the intent to start after the login, which here opens the main screen.
		Activity main = driver.start(driver.loginAs("13100000031", AppDriver.registerAccount("13100000031", "dotA")));
		long me = StockApplication.uid;
		startPush("device31");
		waitSubscribed("/user/privatemsg/" + me, true);
		View dot = main.findViewById(R.id.iv_discoveryNewAlert), listDot = main.findViewById(R.id.iv_discover_message_unread);
		assertEquals(View.GONE, dot.getVisibility());

		// MainActivity on top: the dots light, no notification
		b.send(me, "首页上");
		// Main is on top, so the message only lights the dots.
		AppDriver.waitFor(() -> dot.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, listDot.getVisibility());
		assertEquals(0, notifications().size());
		// opening the messages from the discover page puts them out
		main.findViewById(R.id.ll_discover_page_message).performClick();
		// The click puts both dots out at once, before the message list has even started.
		assertEquals(View.GONE, dot.getVisibility());
		assertEquals(View.GONE, listDot.getVisibility());
		assertEquals(MessageListActivity.class.getName(), MessageTest.nextStarted().getComponent().getClassName());

		// another screen on top: a notification, and the dots light behind it
		driver.start(new Intent(RuntimeEnvironment.getApplication(), SystemSettingActivity.class));
		// With the settings screen on top, the same kind of message now also posts a notification.
		b.send(me, "首页后");
		AppDriver.waitFor(() -> notifications().size() == 1);
		// The main screen still lights its dots although it is behind.
		AppDriver.waitFor(() -> dot.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, listDot.getVisibility());
	}
}
