package com.lorleren.mystock;

import static org.junit.Assert.assertEquals;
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
import com.lorleren.tools.PushService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import standin.Messages;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private ServiceController<PushService> push;

	@After
	public void stopPush() {
		if (push != null)
			push.destroy();
	}

	/** Starts the push service as MainActivity does (PushService.actionStart), on a device with this id. */
	private void startPush(String deviceId) {
		Application app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
		PushService.actionStart(app);
		push = Robolectric.buildService(PushService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
	}

	/** Waits until the broker has (or no longer has) a subscription to topic; the clock runs on meanwhile. */
	private static void waitSubscribed(final String topic, final boolean subscribed) {
		AppDriver.waitFor(() -> {
			AppDriver.idle(1000);
			return Messages.isSubscribed(AppDriver.server, topic) == subscribed;
		});
	}

	private static List<Notification> notifications() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getAllNotifications();
	}

	@Test
	public void subscribesOwnTopicsAndFollowsWatchListAndChanceTopicChanges() {
		AppDriver driver = new AppDriver();
		driver.loginAs("13200000051", AppDriver.registerAccount("13200000051", "pushA"));
		long me = StockApplication.uid;
		Messages.pushChanceTopicChanged(AppDriver.server, me, "chance51a", true);

		startPush("device51");
		waitSubscribed("/user/privatemsg/" + me, true);
		waitSubscribed("/user/stockchance/chance51a", true);

		Messages.pushWatchListChanged(AppDriver.server, me, "600051.sh", true);
		waitSubscribed("/company/privatemsg/600051.sh", true);
		Messages.pushWatchListChanged(AppDriver.server, me, "600051.sh", false);
		waitSubscribed("/company/privatemsg/600051.sh", false);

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

		Activity settings = driver.start(new Intent(RuntimeEnvironment.getApplication(), SystemSettingActivity.class));
		settings.findViewById(R.id.tv_exit).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ll_positive).performClick();
		AppDriver.idle(100);
		assertTrue(settings.isFinishing());
		waitSubscribed("/user/privatemsg/" + me, false);
		waitSubscribed("/user/stockchance/chance61", false);
		AppDriver.idle(31000);
		Intent stop;
		while ((stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
				&& !"ACTION_STOP".equals(stop.getAction()))
			;
		assertNotNull(stop);
	}

	@Test
	public void messageReloadsTheOpenChatOrShowsANotificationThatOpensItsChat() throws Exception {
		AppDriver driver = new AppDriver();
		Other b = new Other("13200000072", "pushChatB");
		Other c = new Other("13200000073", "pushChatC");
		driver.loginAs("13200000071", AppDriver.registerAccount("13200000071", "pushChatA"));
		long me = StockApplication.uid;
		b.send(me, "第一句");
		startPush("device71");
		waitSubscribed("/user/privatemsg/" + me, true);
		Activity chat = driver.start(MessageTest.chatWith(b));
		MessageTest.waitForText(chat, "第一句");

		b.send(me, "第二句");
		MessageTest.waitForText(chat, "第二句");
		assertEquals(0, notifications().size());

		c.send(me, "来自C");
		AppDriver.waitFor(() -> notifications().size() == 1);
		Notification note = notifications().get(0);
		View shown = note.contentView.apply(RuntimeEnvironment.getApplication(), new FrameLayout(RuntimeEnvironment.getApplication()));
		assertNotNull(MessageTest.find(shown, "pushChatC"));
		assertNotNull(MessageTest.find(shown, "来自C"));

		Activity opened = driver.start(shadowOf(note.contentIntent).getSavedIntent());
		assertTrue(opened instanceof ChatActivity);
		MessageTest.waitForText(opened, "来自C");
		assertTrue(AppDriver.texts(opened).contains("pushChatC"));
		AppDriver.waitFor(() -> notifications().isEmpty());
	}
}
