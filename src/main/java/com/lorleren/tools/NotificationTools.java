/*
 * Posts and updates three kinds of status-bar notifications: private messages, new-version notices
 * and new subscribed-post ("chance") alerts. Each kind keeps its own notification ID, so repeated
 * calls replace one entry instead of stacking new ones. An ID is taken from a counter on first use
 * of a kind. The clear methods reset it to -1, so the next notification of that kind gets a fresh
 * ID. Message and chance notifications keep running counts that switch the text from a single-item
 * preview to a summary. Tap targets depend on whether ActivityManager reports a top activity; with
 * none, SplashActivity is opened with extras naming the intended screen.
 */
package com.lorleren.tools;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import com.lorleren.mystock.ActivityManager;
import com.lorleren.mystock.ChatActivity;
import com.lorleren.mystock.MainActivity;
import com.lorleren.mystock.R;
import com.lorleren.mystock.SplashActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * <p> 
 * Description:通知栏工具类<br> 
 * <br>
 * </p> 
 */

@SuppressWarnings("deprecation")
public class NotificationTools {
	public static final String NOTIFICATIONTYPE_PRIVATEMSG = "PRIVATEMSG";
	public static final String NOTIFICATIONTYPE_CHANCE = "CHANCE";
	public static final String PENDING_KEY_FROMNOTIFICATION = "FROMNOTIFICATION";
	public static final String PENDING_KEY_TAGACTIVITY = "TAGACTIVITY";
	public static final String PENDING_KEY_CHANCEUUID = "PENDING_KEY_CHANCEUUID";
	public static final String PENDING_KEY_MSGFROMCOMPANY = "MSGFROMCOMPANY";
	public static final String PENDING_KEY_NOTIFICATIONTYPE = "NOTIFICATIONTYPE";
	private NotificationManager mNotificationManager;
	private Context context;
	/**
	 * Starts at 0 because int fields default to zero, and grows by one per ID handed out.
	 */
	private int notificationID;

	/**
	 * -1 means no ID is currently assigned for that kind.
	 */
	private int messageID;
	private int versionID;
	private int downloadID;
	private int chanceID;
	
	/**
	 * The number of entries gives the count of distinct senders shown in the summary text.
	 */
	private Map<Long, Integer> messageUnreadMap;// 未读消息收发者(key:uid)
	/**
	 * Total messages since the last clear. A value of 1 selects the single-message text.
	 */
	private int messageUnreadCount;// 未读消息消息条数
	private int chanceMsgCount;

	@SuppressWarnings("static-access")
	public NotificationTools(Context context) {
		mNotificationManager = (NotificationManager) context
				.getSystemService(context.NOTIFICATION_SERVICE);
		this.context = context;
		messageUnreadMap = new HashMap<Long, Integer>();
		messageUnreadCount = 0;
		messageID = -1;
		versionID = -1;
		downloadID = -1;
		chanceID = -1;
		chanceMsgCount = 0;
	}

	/**
	 * @Title: newNotificationID
	 * @Description: 生成新的通知ID
	 * @return
	 */
	public int newNotificationID() {
		// Post-increment returns the current value, then advances it: the first call gives 0, the
		// second 1.
		return notificationID++;
	}

	/**
	 * @param sUid
	 * @param sUserPicSrc 
	 * @Title: MessageNotification
	 * @Description:消息通知
	 * @param sNick
	 * @param content
	 * @param time
	 * @param isCompany 0:私信  1：对公号
	 */
	public void MessageNotification(long sUid, String sNick, String sUserPicSrc,String content, long time,int isCompany) {
		// Reusing messageID makes each new message replace the previous message notification.
		if (messageID == -1) {
			messageID = newNotificationID();
		}
		messageUnreadCount++;
		String tickerText = "", title = "", textContent = "";

		// 将此次消息发送者加入未读集合
		if (messageUnreadMap.get(sUid) != null) {
			int count = messageUnreadMap.get(sUid);
			count++;
			messageUnreadMap.put(sUid, count);
		} else {
			messageUnreadMap.put(sUid, 1);
		}

		// 只有1条未读消息
		if (messageUnreadCount == 1) {
			tickerText = sNick + "发送了一条消息给你";
			title = sNick;
			textContent = content;
		} else {// 多条未读消息
			tickerText = "有" + messageUnreadMap.size() + "个联系人给你发过来"
					+ messageUnreadCount + "条新消息";
			textContent = tickerText;
			title = Constant.appName;
		}

		Intent target = new Intent();
		target.putExtra(PENDING_KEY_FROMNOTIFICATION, true);
		
		// 0 marks the message as not from a company account; any other value marks it as from one.
		if(isCompany == 0){
			target.putExtra(PENDING_KEY_MSGFROMCOMPANY, false);
		}else{
			target.putExtra(PENDING_KEY_MSGFROMCOMPANY, true);
		}
		

		// When no top activity is recorded, the app starts through SplashActivity.
		// PENDING_KEY_TAGACTIVITY tells it which screen to open next. With a single sender it also
		// carries that sender's uid and nick.
		if (ActivityManager.getInstance().getTopActivity() == null) {
			target.setClass(context, SplashActivity.class);
			if (messageUnreadMap.size() == 1) {
				target.putExtra(PENDING_KEY_TAGACTIVITY, ChatActivity.TAG);
				target.putExtra(ChatActivity.PARAM_OTHER_UID, sUid);
				target.putExtra(ChatActivity.PARAM_OTHER_NICK, sNick);
			} else {
				target.putExtra(PENDING_KEY_TAGACTIVITY, MainActivity.TAG);
			}
		} else if (messageUnreadMap.size() == 1) {// 只有1人给用户发过消息
			target.setClass(context, ChatActivity.class);
			target.putExtra(PENDING_KEY_TAGACTIVITY, ChatActivity.TAG);
			target.putExtra(ChatActivity.PARAM_OTHER_UID, sUid);
			target.putExtra(ChatActivity.PARAM_OTHER_NICK, sNick);
		} else {
			target.setClass(context, MainActivity.class);
			target.putExtra(PENDING_KEY_TAGACTIVITY, MainActivity.TAG);
			// CLEAR_TOP brings an existing MainActivity forward and finishes the activities above
			// it.
			target.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);// 有多人给用户发过消息，跳转到消息列表
			target.putExtra(PENDING_KEY_NOTIFICATIONTYPE, NOTIFICATIONTYPE_PRIVATEMSG);
		}

		// DEFAULT_ALL turns on the default sound, vibration and lights. AUTO_CANCEL removes the
		// notification when it is tapped.
		Notification messageNotification = new Notification(R.drawable.ic_app,
				tickerText, System.currentTimeMillis());
		messageNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
		messageNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		messageNotification.defaults = Notification.DEFAULT_ALL;

		// 自定义Notification布局
		RemoteViews messageNotificationView = new RemoteViews(
				context.getPackageName(), R.layout.message_notification);
		messageNotificationView.setTextViewText(R.id.tv_messageTitle, title);
		messageNotificationView.setTextViewText(R.id.tv_messageTime,
				TimeUtils.getInstance().dateFormat(time));
		messageNotificationView.setTextViewText(R.id.tv_messageContent,
				textContent);

		messageNotification.contentView = messageNotificationView;
		// Request codes differ per kind: 0 here, 1 for version, 2 for chance. FLAG_UPDATE_CURRENT
		// replaces the extras of an existing pending intent with the same code, so the latest
		// target wins.
		messageNotification.contentIntent = PendingIntent.getActivity(context,
				0, target, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		mNotificationManager.notify(messageID, messageNotification);
	}

	/**
	 * @Title: versionNotification
	 * @Description: 新版本通知
	 */
	public void versionNotification() {
		// Unlike the other kinds, versionID is never reset to -1. Later version notices reuse the
		// same ID.
		if (versionID == -1) {
			versionID = newNotificationID();
		}

		String ticker = Constant.appName + "有新版本更新",
				title = context.getResources().getString(R.string.app_name);
		
		// 通知的消息
		String content = Constant.appName + "的新版本已经发布，点击查看详情";
		
		Notification updateNotification = new Notification(R.drawable.ic_app,
				ticker, System.currentTimeMillis());
		updateNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
		updateNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		updateNotification.defaults = Notification.DEFAULT_ALL;
		
		// 用来跳转目标Activity
		PendingIntent ppendingIntent = null;
		Intent target = new Intent(context, SplashActivity.class);
		// SINGLE_TOP reuses SplashActivity if it is already at the top instead of stacking another
		// copy.
		target.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		ppendingIntent = PendingIntent.getActivity(context, 1, target,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// 自定义Notification布局
		RemoteViews contentView = new RemoteViews(context.getPackageName(),
				R.layout.message_notification);
		contentView.setTextViewText(R.id.tv_messageTitle, title);
		// A version notice has no timestamp, so the time view is hidden in the shared layout.
		contentView.setViewVisibility(R.id.tv_messageTime, View.GONE);
		contentView.setTextViewText(R.id.tv_messageContent, content);
		
		updateNotification.contentView = contentView;
		updateNotification.contentIntent = ppendingIntent;
		mNotificationManager.notify(versionID, updateNotification);

	}

	/**
	 * @Title: chanceNotification
	 * @Description:发送机会通知
	 * @param content
	 * @param uuid
	 */
	@SuppressLint("NewApi")
	public void chanceNotification(String content, String uuid) {
		if (chanceID == -1) {
			chanceID = newNotificationID();
		}
		chanceMsgCount++;
		
		// 通过状态栏提示这条通知消息
		String ticker = "新增订阅博文提醒";
		// 自定义标题
		String title = "新增订阅博文提醒";
		// 通知的数目
		String number = "";
		String textContent = content;
		
		// From the second unread post on, the body becomes a count, e.g. a count of 3 gives
		// "新增3条订阅博文". The first post shows its own content.
		if (chanceMsgCount > 1) {
			number = "新增" + chanceMsgCount + "条订阅博文";
			textContent = number;
		}

		// 通知的时间
		long when = System.currentTimeMillis();
		Notification notification = new Notification(R.drawable.ic_app,ticker, when);
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults = Notification.DEFAULT_ALL;
		
		// 用来跳转目标Activity
		PendingIntent ppendingIntent = null;
		Intent target = new Intent();

		if (ActivityManager.getInstance().getTopActivity() == null) {
			target.setClass(context, SplashActivity.class);
		} else {
			target.setClass(context, MainActivity.class);
		}

		// 定义通知栏展现的内容信息
		// 从通知栏进入的具体博文
		target.putExtra(PENDING_KEY_NOTIFICATIONTYPE,
				NOTIFICATIONTYPE_CHANCE);
		target.putExtra(PENDING_KEY_FROMNOTIFICATION, true);
		// Only the latest post's uuid is carried, since each call overwrites the pending intent
		// with code 2.
		target.putExtra(PENDING_KEY_CHANCEUUID, uuid);
		target.putExtra(PENDING_KEY_TAGACTIVITY, MainActivity.TAG);

		ppendingIntent = PendingIntent.getActivity(context, 2, target,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// 自定义Notification布局
		RemoteViews contentView = new RemoteViews(context.getPackageName(),
				R.layout.message_notification);
		contentView.setTextViewText(R.id.tv_messageTitle, title);
		contentView.setTextViewText(R.id.tv_messageTime, TimeUtils.getInstance().dateFormat(when));
		contentView.setTextViewText(R.id.tv_messageContent, textContent);
		notification.contentView = contentView;
		
		// The expanded view exists only from Jelly Bean on. The same layout is reused for it.
		if (Constant.sdkVersion >= Build.VERSION_CODES.JELLY_BEAN) {
			notification.bigContentView = contentView;
		}
		
		notification.contentIntent = ppendingIntent;
		mNotificationManager.notify(chanceID, notification);
	}

	/**
	 * Drops the manager and context. The other methods use them, so none should be called
	 * afterwards.
	 */
	public void onDestroy() {
		mNotificationManager = null;
		context = null;
	}

	/**
	 * @Title: clearMessageNotification
	 * @Description: 清除之前发送的私信该通知信息
	 */
	public void clearMessageNotification() {
		// Besides cancelling, this resets the ID and counts, so the next message starts again from
		// the single-message text.
		mNotificationManager.cancel(messageID);
		messageID = -1;
		messageUnreadCount = 0;
		messageUnreadMap.clear();
	}

	/**
	 * @Title: clearChanceNotification
	 * @Description:清除之前发送的机会通知
	 */
	public void clearChanceNotification() {
		mNotificationManager.cancel(chanceID);
		chanceID = -1;
		chanceMsgCount = 0;
	}
	/**
	 * @Title:clearAllNotification
	 * @Description:清除所有推送消息
	 */
	public void clearAllNotification(){
		clearMessageNotification();
		clearChanceNotification();
		// cancelAll also removes notifications of this app posted under other IDs, such as the
		// version notice.
		mNotificationManager.cancelAll();
	}

}
