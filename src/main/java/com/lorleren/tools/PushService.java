/*
 * Keeps an MQTT push connection alive in an Android background service and turns incoming JSON
 * payloads into notifications, broadcasts or topic changes. A repeating alarm and connectivity
 * broadcasts call connect(), which starts an MQTTTask. Its result returns to PushServiceHandler,
 * which either schedules a backoff reconnect or runs scribeTopic(). scribeTopic() drains pending
 * unsubscriptions first, then pending subscriptions, and each finished subscribe or unsubscribe
 * posts it again 30 seconds later, so the cycle repeats while the service lives. The pending and
 * known topic lists are mirrored into SharedPreferences so unfinished work survives a restart, and
 * serviceState allows only one connect, subscribe or unsubscribe at a time.
 */
package com.lorleren.tools;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorleren.action.StockAction;
import com.lorleren.action.SystemAction;
import com.lorleren.bean.StockBean;
import com.lorleren.component.BaseActivity;
import com.lorleren.mystock.ActivityManager;
import com.lorleren.mystock.MainActivity;
import com.lorleren.mystock.MessageListActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * MQTT callbacks arrive on the client's own thread, while the handler and receiver run on the main
 * thread. messageArrived therefore hands topic list changes to the handler through
 * postTopicChange.
 */
public class PushService extends Service implements MqttCallback {

	// 消息的TOPIC主题
	public static String	TOPIC_CHANCETOPIC			= "/user/stockchance/";
	public static String	TOPIC_USERPRIVATEMSG		= "/user/privatemsg/";
	public static String	TOPIC_COMPANYPRIVATEMSG		= "/company/privatemsg/";
	/**
	 * Age in milliseconds (one hour) after which scribeTopic drops the known topics and fetches
	 * the full set again, instead of only subscribing pending ones.
	 */
	public static long		TOPIC_TIME_OUT				= 1000 * 60 * 60;

	private String			TAG							= PushService.class.getSimpleName();

	// Constants
	public static final String		BROCASTACTION_NEWCHATMESSAGE		= "BROCASTACTION_NEWCHATMESSAGE";
	public static final String		BROCASTACTION_NEWCHATMESSAGE_TIP	= "BROCASTACTION_NEWCHATMESSAGE_TIP";
	public static final String		BROCASTACTION_NEWCHANCE				= "NEWCHANCEACTION";
	public static final String		BROCASTACTION_SUBSCRIBETOPIC		= "BROCASTACTION_SUBSCRIBETOPIC";
	public static final String		BROCASTACTION_UNSUBSCRIBETOPIC		= "BROCASTACTION_UNSUBSCRIBETOPIC";
	public static final String		BROCASTACTION_LOGOUT				= "BROCASTACTION_LOGOUT";
	public static final String		BROCASTACTION_CLEARMESSAGENOTIFICATION	=	"BROCASTACTION_CLEARMESSAGENOTIFICATION";
	/**
	 * Extra key holding a String array of topics for the subscribe and unsubscribe broadcasts.
	 */
	public static final String		INTENT_KEY_TOPICS					= "INTENT_KEY_TOPIC";
	public static final String		INTENT_KEY_UUID						= "INTENT_KEY_UUID";

	/**
	 * Actions this service sends to itself. onStart dispatches on them, and alarm PendingIntents
	 * are matched by them, so the ACTION_START and ACTION_RECONNECT alarms never cancel each
	 * other.
	 */
	private static final String		ACTION_START					= "ACTION_START";
	private static final String		ACTION_STOP						= "ACTION_STOP";
	private static final String		ACTION_RECONNECT				= "ACTION_RECONNECT";

	/**
	 * Period in milliseconds of the repeating wake-up alarm that re-sends ACTION_START. It is not
	 * the MQTT keep-alive, which is KEEP_ALIVE_INTERVAL_TIME in seconds.
	 */
	private final long				KEEP_ALIVE_INTERVAL				= 1000 * 60;

	/**
	 * Reconnect backoff bounds in milliseconds: it starts at 10 seconds and grows fourfold per
	 * quick failure, up to 30 minutes. See scheduleReconnect.
	 */
	private final long				INITIAL_RETRY_INTERVAL			= 1000 * 10;
	private final long				MAXIMUM_RETRY_INTERVAL			= 1000 * 60 * 30;

	/**
	 * Passed to MqttConnectOptions, which takes seconds: a 5 second MQTT ping and a 30 second
	 * connect timeout.
	 */
	private final int				KEEP_ALIVE_INTERVAL_TIME		= 5;
	private final int				CONNECTION_TIMEOUT				= 30;

	/**
	 * Delay in milliseconds before scribeTopic runs again after each subscribe or unsubscribe
	 * result.
	 */
	private final long				RESCRIBE_TOPIC_INTERVAL			= 1000 * 30;

	/**
	 * PREF_STARTED stays true from the first connect attempt until stop(). Finding it true in
	 * onCreate means the previous instance ended without stop().
	 */
	public static final String		PREF_STARTED					= "isStarted";
	public static final String		PREF_DEVICE_ID					= "deviceID";
	public static final String		PREF_RETRY						= "retryInterval";
	public static final String		PREF_UID						= "UID";

	/**
	 * When PREF_SUBSCRIBE_ALL_TOPIC is true at creation, onCreate rebuilds all topics from the
	 * server, and subscribeAllTopic resets it to false. PREF_SUBSCRIBE_TIME holds when that
	 * rebuild last ran.
	 */
	public static final String		PREF_SUBSCRIBE_ALL_TOPIC	= "PREF_SUBSCRIBE_ALL_TOPIC";
	public static final String		PREF_LOCAL_TOPIC_VERSION	= "PREF_LOCAL_TOPIC_VERSION";
	public static final String		PREF_SUBSCRIBE_TIME			= "PREF_SUBSCRIB_TIME";

	/**
	 * String-set keys mirroring subscribeList, unsubscribeList and allTopicList.
	 */
	public static final String		PREF_SUBSCRIBE_TOPIC		= "SUBSCRIBETOPIC";
	public static final String		PREF_UNSUBSCRIBE_TOPIC		= "UNSUBSCRIBETOPIC";
	public static final String		PREF_ALL_TOPIC				= "PREF_SUBCRIBEALLTOPIC";

	private final String			MQTT_USER						= "MQTT_USER_PLACEHOLDER";
	private final String			MQTT_PASSWORD					= "MQTT_PASSWORD_PLACEHOLDER";

	// MQTT的CLIENT前缀
	private final String			MQTT_CLIENT_PREX				= "yfzx/";

	// 新的公司私有消息
	private final int				PERSON_MESSAGE					= 7;
	// 新的今日提示消息
	private final int				CHANCE_MESSAGE					= 10;
	// 关注股票改变
	private final int				CHANAGE_STOCK_MESSAGE			= -1;
	// 机会topic改变
	private final int				CHANAGE_CHANCE_TOPIC_MESSAGE	= -2;

	// Class members
	private MqttAsyncClient				mqttClient;
	/**
	 * Last connect task, kept so stop() can cancel it.
	 */
	private MQTTTask					connectionTask;
	private NotificationTools			notificationTool;
	private SharedPreferences			mPrefs;
	private ServiceBroadcastReceiver	mBroadcastReceiver;
	private ConnectivityManager			mConnMan;
	/**
	 * Tasks started by newTask, cancelled and dropped in onDestroy.
	 */
	private	List<Task>				taskList;
	/**
	 * Topics still to subscribe. Entries leave only when a subscribe task reports success for
	 * them.
	 */
	private List<String>				subscribeList;
	/**
	 * Topics still to unsubscribe. They are also handed to the connect task and are removed only
	 * on a successful unsubscribe result.
	 */
	private List<String>				unsubscribeList;
	/**
	 * Every topic this service counts as subscribed. Logout copies it into unsubscribeList.
	 */
	private List<String>				allTopicList;

	/**
	 * Works as a lock. connect, subscribeTopic and unsubscribeTopic act only in NORMAL and switch
	 * to their own state, and the handler sets NORMAL again when the matching task reports.
	 */
	private	SERVICE_STATE			serviceState;
	/**
	 * Set on logout. Once unsubscribeList is empty, scribeTopic stops the service instead of
	 * subscribing.
	 */
	private	boolean					isLogout;
	
	private Handler					handler;
	/**
	 * Re-runs scribeTopic. It is posted with a delay after each subscribe or unsubscribe result
	 * and removed by subscribeAllTopic before a rebuild.
	 */
	private Runnable				rescribeRunnable;
	/**
	 * Time of the latest connect attempt. scheduleReconnect measures from it to decide whether the
	 * failure was quick.
	 */
	private long					mStartTime;

	private enum SERVICE_STATE {
		CONNECTING, SUBSCRIBE, UNSUBSCRIBE, NORMAL,
	}

	// Static methods
	public static void actionStart(Context ctx) {
		Intent i = new Intent(ctx, PushService.class);
		i.setAction(ACTION_START);
		ctx.startService(i);
	}

	/**
	 * Also goes through startService, so onStart receives ACTION_STOP and calls stopSelf. If the
	 * service is not running, it is created first.
	 */
	public static void actionStop(Context ctx) {
		Intent i = new Intent(ctx, PushService.class);
		i.setAction(ACTION_STOP);
		ctx.startService(i);
	}

	/**
	 * Sets up shared state, arms the keep-alive alarm, registers the receiver and restores pending
	 * topic work from preferences. It does not connect; that waits for ACTION_START.
	 */
	@Override
	public void onCreate() {
		Log.e(TAG, "pushService onCreate");
		this.serviceState = SERVICE_STATE.NORMAL;

		this.mConnMan = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		this.notificationTool = new NotificationTools(PushService.this);
		this.mPrefs = getSharedPreferences(Constant.SharedPreferencesName, 0);
		this.mStartTime = System.currentTimeMillis();

		notificationTool.clearAllNotification();
		this.subscribeList = new ArrayList<String>();
		this.unsubscribeList = new ArrayList<String>();
		this.allTopicList = new ArrayList<String>();
		this.taskList = new ArrayList<Task>();

		// Created here, so its messages and posted runnables run on the thread that called
		// onCreate, the service's main thread.
		this.handler = new PushServiceHandler();
		this.rescribeRunnable = new Runnable() {

			@Override
			public void run() {
				scribeTopic();
			}
		};

		// 服务挂掉时需要做的处理函数
		if (wasStarted() == true) {
			Log.e(TAG, "Service is crash");
			// The flag left true means an earlier instance died without stop(). Its alarm is
			// cancelled here and armed again just below.
			stopKeepAlives();
		}

		// setRepeating with an equal PendingIntent replaces an existing alarm, so repeated
		// creation keeps a single 60 second alarm.
		startKeepAlives();

		// Register connectivity changes broadcast receiver.
		this.mBroadcastReceiver = new ServiceBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(BROCASTACTION_LOGOUT);
		filter.addAction(BROCASTACTION_CLEARMESSAGENOTIFICATION);
		filter.addAction(BROCASTACTION_SUBSCRIBETOPIC);
		filter.addAction(BROCASTACTION_UNSUBSCRIBETOPIC);
		// On API 33 and up the receiver is registered as not exported. Below that, a sender must
		// hold the internal permission for its broadcast to be delivered.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mBroadcastReceiver, filter, Constant.PERMISSION_INTERNAL_BROADCAST, null);
		}

		// 获取待取消订阅的主题
		Set<String> unSubcribeSet = new HashSet<String>(mPrefs.getStringSet(
				PREF_UNSUBSCRIBE_TOPIC, new HashSet<String>()));
		// The preference set is copied into a new HashSet, so clearing the copy leaves the stored
		// set intact until an unsubscribe result rewrites it.
		if (unSubcribeSet != null && !unSubcribeSet.isEmpty()) {
			Iterator<String> iterator = unSubcribeSet.iterator();
			while (iterator.hasNext()) {
				String topic = (String) iterator.next();
				unsubscribeList.add(topic);
			}
			unSubcribeSet.clear();
		}
		
		boolean subscribeAllTopic = mPrefs.getBoolean(
				PREF_SUBSCRIBE_ALL_TOPIC, false);
		// When the flag is set, the topic lists are fetched afresh and the stored subscribe and
		// all-topic sets are not restored.
		if (subscribeAllTopic) {
			subscribeAllTopic();
		} else {
			Set<String> subscribeSet = new HashSet<String>(mPrefs.getStringSet(
					PREF_SUBSCRIBE_TOPIC, new HashSet<String>()));
			if (subscribeSet != null && !subscribeSet.isEmpty()) {
				Iterator<String> iterator = subscribeSet.iterator();
				while (iterator.hasNext()) {
					String topic = (String) iterator.next();
					subscribeList.add(topic);
				}
				subscribeSet.clear();
			}

			Set<String> allTopicSet = new HashSet<String>(mPrefs.getStringSet(PREF_ALL_TOPIC, new HashSet<String>()));
			if (allTopicSet != null && !allTopicSet.isEmpty()) {
				Iterator<String> iterator = allTopicSet.iterator();
				while (iterator.hasNext()) {
					String topic = (String) iterator.next();
					allTopicList.add(topic);
				}
				allTopicSet.clear();
			}
		}
	}

	/**
	 * Receives start requests through the default onStartCommand. STOP stops the service and START
	 * connects. RECONNECT connects only with a live network and only if PREF_STARTED is set. A
	 * null intent is ignored.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
		if (intent != null) {
			if (intent.getAction().equals(ACTION_STOP) == true) {
				// Stop service.
				stopSelf();
			} else if (intent.getAction().equals(ACTION_START) == true) {
				connect();
			} else if (intent.getAction().equals(ACTION_RECONNECT) == true) {
				if (isNetworkAvailable()) {
					reconnectIfNecessary();
				}
			}
		}
	}

	/**
	 * Check if we are online, and if so connect. <code>isStarted</code> 标识为true才连接<br/>
	 * 该类主要用于判断服务这会儿是否在跑,如果在跑，那么就可以连接,如果没跑,就不连接 <br/>
	 * Reconnect for restart MQTTClient
	 */
	private synchronized void reconnectIfNecessary() {
		if (wasStarted() == true) {
			Log.e(TAG, "reconnectIfNecessary");
			connect();//创建连接
		}
	}

	/**
	 * Runs only in NORMAL state and without a connected client. It cancels any pending reconnect
	 * alarm first, even when already connected or offline. Without a network it returns after that
	 * cancel and waits for a connectivity broadcast or the keep-alive alarm.
	 */
	private synchronized void connect() {
		// 连接锁
		if (this.serviceState == SERVICE_STATE.NORMAL) {
			Log.d(TAG, "check connect");

			String deviceID = getDeviceID();
			// getDeviceID returns null only when both the stored value and ANDROID_ID are null;
			// the client id needs it.
			if (deviceID == null) {
				Log.e(TAG, "device ID is null");
				return;
			} else {
				cancelReconnect();

				if (mqttClient == null || !mqttClient.isConnected()) {
					if (isNetworkAvailable()) {
						Log.d(TAG, "connecting...");
						// Set before the async task starts, so alarms or broadcasts arriving in
						// the meantime do not start a second connection.
						this.serviceState = SERVICE_STATE.CONNECTING;
						this.mStartTime = System.currentTimeMillis();

						// 重新创建mqttClient
						if (null == mqttClient) {
							try {
								String serviceURL = "tcp://" + Constant.MQTT_HOST + ":" + Constant.MQTT_PORT;
								// The client id is the fixed prefix plus the device ID, so it
								// stays the same across reconnects. That lets the broker match the
								// persistent session requested by setCleanSession(false) below.
								mqttClient = new MqttAsyncClient(serviceURL,
										MQTT_CLIENT_PREX + deviceID,
										new MemoryPersistence());
							} catch (MqttException e) {
								Log.e(TAG, "MQTT Create fail:" + e.getMessage());
								// mStartTime was just set, so the elapsed time is near zero and
								// the backoff interval grows.
								scheduleReconnect(mStartTime);
								return;
							}
						} else {
							try {
								// 如果以连接 先断开
								mqttClient.disconnect();
								mqttClient.close();
							} catch (MqttException e) {
								Log.e(TAG,
										"mqttClient disconnect error:"
												+ e.getMessage());
							}
						}

						// Marked started before the task runs. From here on, reconnect alarms and
						// connectivity changes will try again.
						setStarted(true);
						MqttConnectOptions conOpt = new MqttConnectOptions();
						// With a persistent session the broker keeps this client's subscriptions
						// across reconnects.
						conOpt.setCleanSession(false);
						conOpt.setConnectionTimeout(CONNECTION_TIMEOUT);
						conOpt.setKeepAliveInterval(KEEP_ALIVE_INTERVAL_TIME); // 要求5秒一次
						conOpt.setUserName(MQTT_USER);
						conOpt.setPassword(MQTT_PASSWORD.toCharArray());
						mqttClient.setCallback(this);

						Map<String, Object> param = new HashMap<String, Object>();
						param.put(MQTTTask.PARAM_MQTTCLIENT, mqttClient);
						param.put(MQTTTask.PARAM_MQTTCONNECTOPTION, conOpt);
						// Pending unsubscriptions are put into the connect task's parameter map as
						// a snapshot array. Topics added later wait for unsubscribeTopic.
						if (!unsubscribeList.isEmpty()) {// 要取消的订阅
							String[] topicArray = new String[unsubscribeList
									.size()];
							unsubscribeList.toArray(topicArray);
							param.put(MQTTTask.PARAM_MQTTTOPIC, topicArray);
						}

						// The result comes back to PushServiceHandler as TASK_MQTTCONNECT, which
						// resets serviceState.
						connectionTask = new MQTTTask(MQTTTask.TASK_MQTTCONNECT, this.handler);
						connectionTask.execute(param);//创建连接,只有连接成功了，才去订阅和解除订阅
					}
				}
			}
		}
	}

	/**
	 * The default implementation calls onStart with the intent, which is where the actions are
	 * dispatched.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// 如果服务被kill掉，系统会自动复活service，因为有这个方法，系统会再次拉起 service（即再次调用该service的onCreate()方法）
		Log.v("TrafficService", "startCommand");
		return super.onStartCommand(intent, Service.START_STICKY, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Check if we are online
	 */
	private boolean isNetworkAvailable() {
		// Besides returning a result, this updates Constant.networkState: NONE without an active
		// network, WIFI for Wi-Fi, and MOBILE for any other type. It returns true only when the
		// active network is connected.
		NetworkInfo info = mConnMan.getActiveNetworkInfo();
		if (info != null
				&& info.getType() == ConnectivityManager.TYPE_WIFI) {
			Constant.networkState = Constant.NETWORK_TYPE.WIFI;
		} else {
			Constant.networkState = Constant.NETWORK_TYPE.MOBILE;
		}

		boolean result = false;
		if (info == null) {
			Constant.networkState = Constant.NETWORK_TYPE.NONE;
		} else {
			result = info.isConnected();
		}

		return result;
	}

	private boolean wasStarted() {
		return mPrefs.getBoolean(PREF_STARTED, false);
	}

	/**
	 * commit writes synchronously, so the flag is stored before the connect task starts.
	 */
	private void setStarted(boolean started) {
		mPrefs.edit().putBoolean(PREF_STARTED, started).commit();
	}

	/**
	 * Arms a repeating wake-up alarm that sends ACTION_START every 60 seconds, first firing 60
	 * seconds from now. When already connected, connect() only cancels the reconnect alarm.
	 */
	private void startKeepAlives() {
		Intent i = new Intent();
		i.setClass(this, PushService.class);
		i.setAction(ACTION_START);
		PendingIntent pi = PendingIntent.getService(this, 0, i,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmMgr.setRepeating(
				AlarmManager.RTC_WAKEUP, //唤醒设备的实时闹钟
				System.currentTimeMillis() + KEEP_ALIVE_INTERVAL,//闹钟开始时间  
				KEEP_ALIVE_INTERVAL,//闹钟的执行周期  
				pi);//闹钟响起时执行的动作 
	}

	/**
	 * Must build an intent equal in action and component to the one in startKeepAlives, so
	 * AlarmManager matches the same PendingIntent.
	 */
	private void stopKeepAlives() {
		Log.e(TAG, "Stop keep Alives");
		Intent i = new Intent();
		i.setAction(ACTION_START);
		i.setClass(this, PushService.class);
		PendingIntent pi = PendingIntent.getService(this, 0, i,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmMgr.cancel(pi);
	}

	/**
	 * Tears down in order: receiver, client, connect task and reconnect alarm, then clears
	 * PREF_STARTED. It does nothing if PREF_STARTED is already false.
	 */
	private synchronized void stop() {
		if (wasStarted() == false) {
			Log.w(TAG, "Attempt to stop connection not active.");
			return;
		}
		Log.e(TAG, "stop connection");
		try {
			unregisterReceiver(mBroadcastReceiver);
		} catch (IllegalArgumentException e) {
			// Unregistering twice throws IllegalArgumentException. onDestroy unregisters before
			// calling stop, so that message is tolerated and any other is rethrown.
			if (!e.getMessage().contains("Receiver not registered")) {
				throw e;
			}
		}

		// Destroy the MQTT connection
		if (mqttClient != null) {
			try {
				mqttClient.disconnect();
				mqttClient.close();
			} catch (MqttException e1) {
				e1.printStackTrace();
			}
			mqttClient = null;
		}

		// 取消连接任务
		if (connectionTask != null && !connectionTask.isCancelled()) {
			connectionTask.cancel(true);
		}
		cancelReconnect();
		setStarted(false);
	}

	/**
	 * Removes pending handler work first, so rescribeRunnable cannot run after destruction. It
	 * then cancels tasks and, if a connection was started, the keep-alive alarm and the
	 * connection.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		handler.removeCallbacksAndMessages(null);
		try {
			unregisterReceiver(mBroadcastReceiver);
		} catch (IllegalArgumentException e) {
			if (!e.getMessage().contains("Receiver not registered")) {
				throw e;
			}
		}
		
		if(taskList != null && !taskList.isEmpty()){
			for(int i = 0; taskList.size() > 0 ; i++){
				Task task = taskList.get(i);
				if(!task.isCancelled()){
					task.cancel(true);
				}
				taskList.remove(task);
				i--;
			}
		}
		taskList = null;

		// Stop the service keep-alive service
		if (wasStarted() == true) {
			// Without this cancel, the repeating alarm would keep sending ACTION_START and create
			// the service again.
			stopKeepAlives();
			stop();
		}
	}

	/**
	 * 检查该消息的提醒类型
	 * 
	 * @param a_Uid
	 *            对方UID
	 * @return 3,提醒，默认值 1,对话框界面不再提醒 2,首页不再提醒消息，但是要提醒今日提示
	 */
	private int checkMessageAlertType(long a_Uid) {
		// 当知道唤醒屏幕的时候（手动,自动）可以通过这个字段判断
		// 当前存在Task的Activity
		// 手机发出的通知需要满足 1.当前显示的是聊天界面，就不用通知了, 否则通知
		if (Constant.isScreenOn) {
			// Returns 1 when the top activity is the chat whose tag equals the sender uid as text,
			// or the message list, and 2 when it is MainActivity. It returns 3 otherwise,
			// including screen off, keyguard shown, app in background or no top activity. Example:
			// uid 42 with top tag "42" gives 1.
			if (!isLockScreen() && appIsOnTop()) { // 其他情况都通知
				BaseActivity currentActivity = ActivityManager.getInstance()
						.getTopActivity();
				if (currentActivity != null) {
					String activityTag = currentActivity.getTag();
					if (activityTag.equals(String.valueOf(a_Uid))
							|| activityTag.equals(MessageListActivity.TAG)) {
						return 1;
					} else if (activityTag.equals(MainActivity.TAG)) {
						// 如果是首页，不通知消息
						return 2;
					} else {
						return 3;
					}
				}
			}
			return 3;
		} else {
			return 3;
		}
	}

	/**
	 * The intent and flags must match scheduleReconnect, since AlarmManager cancels by
	 * PendingIntent equality.
	 */
	private void cancelReconnect() {
		Intent i = new Intent();
		i.setClass(this, PushService.class);
		i.setAction(ACTION_RECONNECT);
		PendingIntent pi = PendingIntent.getService(this, 0, i, PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmMgr.cancel(pi);
	}

	/**
	 * A failure that comes sooner than the stored interval after the attempt began multiplies the
	 * interval by four, capped at 30 minutes; a slower failure resets it to 10 seconds. Example:
	 * stored 10,000 ms and a failure after 2 s give 40,000, then 160,000, 640,000, then the cap of
	 * 1,800,000. The value is saved for the next call.
	 */
	private void scheduleReconnect(long startTime) {
		long interval = mPrefs.getLong(PREF_RETRY, INITIAL_RETRY_INTERVAL);

		long now = System.currentTimeMillis();
		long elapsed = now - startTime;

		if (elapsed < interval) {
			interval = Math.min(interval * 4, MAXIMUM_RETRY_INTERVAL);
		} else {
			interval = INITIAL_RETRY_INTERVAL;
		}

		Log.e(TAG, "Rescheduling connection in " + interval
				+ "ms.");

		mPrefs.edit().putLong(PREF_RETRY, interval).commit();

		Intent i = new Intent();
		i.setClass(this, PushService.class);
		i.setAction(ACTION_RECONNECT);

		// A one-shot wake-up alarm. A later call replaces it, because the PendingIntent is equal.
		PendingIntent pi = PendingIntent.getService(this, 0, i, PendingIntent.FLAG_IMMUTABLE);

		AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
		// 每次开启定时任务,就是为了重连

		alarmMgr.set(AlarmManager.RTC_WAKEUP, now
				+ interval, pi);
	}

	/**
	 * Reads ANDROID_ID once and caches it in preferences, so later calls skip the settings lookup.
	 */
	private String getDeviceID() {
		String deviceID = mPrefs.getString(PREF_DEVICE_ID, null);
		if (deviceID == null) {

			deviceID = Settings.Secure.getString(this.getContentResolver(),
					Settings.Secure.ANDROID_ID);

			// 保存到Sharepre
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putString(PREF_DEVICE_ID, deviceID);
			editor.commit();
		}

		return deviceID;
	}

	/**
	 * Runs on the MQTT client's thread. reconnectIfNecessary and connect are synchronized on this
	 * service, and a new attempt still needs serviceState NORMAL. Without a network, the reconnect
	 * alarm is cancelled and the connectivity receiver takes over.
	 */
	@Override
	public void connectionLost(Throwable cause) {
		if (mqttClient.isConnected()) {
			try {
				mqttClient.disconnect();
				mqttClient.close();
			} catch (MqttException e) {
				Log.e(TAG, "connectionLost:" + e.getMessage());
			}
		}

		if (isNetworkAvailable()) {
			reconnectIfNecessary();
		} else {
			cancelReconnect();
		}
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
	}

	/**
	 * The payload is decoded with the platform default charset and must be a JSON object with an
	 * integer "type". Any missing field or parse error is caught and logged, and the message is
	 * dropped. Empty payloads are ignored.
	 */
	@Override
	public void messageArrived(String topic, MqttMessage msg) throws Exception {

		String message = new String(msg.getPayload());
		if (!TextUtils.isEmpty(message)) {
			JsonParser jsonParser = new JsonParser();
			try {
				JsonObject result = jsonParser.parse(message).getAsJsonObject();
				int type = result.get("type")
						.getAsInt();
				switch (type) {
				case PERSON_MESSAGE:
					// 收到的消息UI更新首先使用广播，然后再判断是否需要在Notification里面进行显示
					// 表示的是服务器发过来的消息
					long sUid	= result.get("uid").getAsLong();
					
					// 如果当前聊天界面就是消息发送方，则只需要更新UI界面*不再是广播*，否则还需要发送Notification
					// 如果当前不知聊天界面，则需要发送广播以及Notification
					Intent msgIntent = new Intent();
					// Only result 3 reads the sender fields and posts a notification. Results 1
					// and 2 only broadcast, so open screens can refresh themselves.
					switch(checkMessageAlertType(sUid)){
					case 3:		//消息通知
						String sNick = result.get("nick").getAsString();
						String sUserPicSrc = result.get("headImg").getAsString();
						String content = result.get("content").getAsString();
						long time = result.get("time").getAsLong();
						int isCompany = result.get("isCompany").getAsInt();
						notificationTool.MessageNotification(sUid, sNick, sUserPicSrc, content, time, isCompany);

						// 使用广播通知信息已经收到
						msgIntent.setAction(BROCASTACTION_NEWCHATMESSAGE_TIP);
						sendBroadcast(msgIntent);
						
						break;
					case 1:		//更新对话框内容
						msgIntent.setAction(BROCASTACTION_NEWCHATMESSAGE);
						sendBroadcast(msgIntent);
						break;
					case 2:		//更新其他消息界面的消息状态
						msgIntent.setAction(BROCASTACTION_NEWCHATMESSAGE_TIP);
						sendBroadcast(msgIntent);
						break;
					}
					
					break;
				case CHANCE_MESSAGE: //新的机会消息
					String chanceContent = result.get("content")
							.getAsString();
					String uuid = result.get("uuid")
							.getAsString();
					
					// 如果没有内容就不用更新了
					if(!TextUtils.isEmpty(chanceContent)){
						boolean notificationMsg = true;
						//如果站在首页,走广播，否则走通知消息
						if(Constant.isScreenOn && !isLockScreen() && appIsOnTop()){
							if(ActivityManager.getInstance() != null){
								BaseActivity activity = ActivityManager.getInstance().getTopActivity();
								if(activity != null && activity.getTag().equals(MainActivity.TAG)){
									notificationMsg = false;
								}
							}
						}
						
						if(notificationMsg){
							notificationTool.chanceNotification(chanceContent, uuid);
						}else{
							Intent chanceIntent = new Intent();
							chanceIntent.setAction(BROCASTACTION_NEWCHANCE);
							sendBroadcast(chanceIntent);
						}
					}
					break;
				case CHANAGE_STOCK_MESSAGE:
					int changeStockState = result.get("status").getAsInt();
					String code = result.get("code").getAsString();
					
					// Status 1 subscribes to the company topic for this code and status -1
					// unsubscribes; other values are ignored. Example: code "600000" with status 1
					// queues "/company/privatemsg/600000".
					String changeStockTopic = TOPIC_COMPANYPRIVATEMSG + code;
					if(changeStockState == 1){
						postTopicChange(changeStockTopic, true);
					}else if(changeStockState == CHANAGE_STOCK_MESSAGE){
						postTopicChange(changeStockTopic, false);
					}
					break;
				case CHANAGE_CHANCE_TOPIC_MESSAGE:
					int chanceTopicStatus = result.get("status").getAsInt();
					String topicName = result.get("code").getAsString();
					// Status 1 subscribes to and status 2 unsubscribes from the chance topic named
					// by "code". Changes go through postTopicChange because this runs on the
					// client thread.
					String chanceTopic = TOPIC_CHANCETOPIC + topicName;
					if(chanceTopicStatus == 1){
						Log.e(TAG, "subscribe chance Topic:" + chanceTopic);
						postTopicChange(chanceTopic, true);
					}else if(chanceTopicStatus == 2){
						// 取消订阅已经解除的Topic
						Log.e(TAG, "unsubscribe chance Topic:" + chanceTopic);
						postTopicChange(chanceTopic, false);
					}
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "消息异常,抛弃消息");
			}
		}
	}
	
	/**
	 * 判断当前应用程序处于前台还是后台
	 * 
	 * 具体方法可抽成一个公共的类
	 */
	private boolean appIsOnTop() {
		// True only if a running process named like the package reports IMPORTANCE_FOREGROUND. An
		// empty process list gives false.
		boolean ret = false;
		android.app.ActivityManager am = (android.app.ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
		List<android.app.ActivityManager.RunningAppProcessInfo> appProcessList = am.getRunningAppProcesses();
		// 若手机锁屏状态时，appProcessList.size()=0
		if (appProcessList.size() != 0) {
			String packageName = getPackageName();
			for (android.app.ActivityManager.RunningAppProcessInfo appProcess : appProcessList) {
				Log.d(TAG,Integer.toString(appProcess.importance));
				Log.d(TAG,appProcess.processName);
				if(appProcess.importance == android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
					if(appProcess.processName.equals(packageName)){
						ret = true;
						break;
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * 判断当前屏幕是否处于锁屏状态
	 * @return true 锁屏，false 取消锁屏
	 */
	private boolean isLockScreen(){
		KeyguardManager mKeyguardManager = (KeyguardManager)this.getSystemService(Context.KEYGUARD_SERVICE); 
		return mKeyguardManager.inKeyguardRestrictedInputMode(); 
	}

	/**
	 * 保存数据到Preferences里面
	 * 
	 * @param data
	 * @param mPrefsKey
	 */
	private void saveData2mPrefs(List<String> data, String mPrefsKey) {
		// An empty or null list stores a null set, which removes the key, so onCreate later reads
		// the empty default. The list is copied into a set, so duplicate topics are saved once. An
		// empty key saves nothing.
		if (!TextUtils.isEmpty(mPrefsKey)) {
			Set<String> saveData = null;
			if (data != null) {
				if (data.size() != 0) {
					saveData = new HashSet<String>();
					for (String str : data) {
						saveData.add(str);
					}
				}
			}

			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putStringSet(mPrefsKey, saveData);
			editor.commit();
			if(saveData != null){
				saveData.clear();
			}
		}
	}
	
	private void saveData2mPrefs(long data, String mPrefsKey){
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putLong(mPrefsKey, data);
		editor.commit();
	}
	
	private void saveData2mPrefs(boolean data, String mPrefsKey){
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean(mPrefsKey, data);
		editor.commit();
	}
	
	/**
	 * 查看有没有需要取消订阅的Topic
	 */
	private synchronized void scribeTopic(){
		// Takes one step per call. Pending unsubscriptions come first, then a stop once logout has
		// emptied them. Otherwise it runs either a full rebuild, when the last fetch is an hour
		// old or more, or the pending subscriptions. Example: after logout the unsubscribe
		// succeeds, and 30 seconds later this sees an empty list and sends ACTION_STOP.
		if(!unsubscribeList.isEmpty()){
			unsubscribeTopic();
		}else if(isLogout){
			actionStop(getApplicationContext());
		} else{
			long subscribeTime = mPrefs.getLong(PREF_SUBSCRIBE_TIME, 0);
			// 解除订阅以后，如果订阅时间已经超过了1个小时,就重新去获取TOPIC
			if((System.currentTimeMillis() - subscribeTime) >= TOPIC_TIME_OUT){
				subscribeAllTopic();
			}else{
				subscribeTopic();
			}
		}
	}

	/**
	 * 已连接时订阅待订阅的主题
	 */
	private synchronized void subscribeTopic() {
		// Needs NORMAL state, a network, pending topics and a connected client. If any is missing,
		// this call does nothing and posts no retry. The topic array is a snapshot, and the
		// handler removes only the topics the task reports back.
		if(this.serviceState == SERVICE_STATE.NORMAL){
			if (isNetworkAvailable()) {
				if (!subscribeList.isEmpty()) {
					if (mqttClient != null && mqttClient.isConnected()) {
						// 开始订阅消息
						this.serviceState = SERVICE_STATE.SUBSCRIBE;
						String[] topicArray = new String[subscribeList.size()];
						subscribeList.toArray(topicArray);
						Log.e(TAG, "subscribeTopic...");
						
						Map<String, Object> param = new HashMap<String, Object>();
						param.put(MQTTTask.PARAM_MQTTCLIENT, mqttClient);
						param.put(MQTTTask.PARAM_MQTTTOPIC, topicArray);
						MQTTTask subscribeTask = new MQTTTask(MQTTTask.TASK_MQTTSUBSCRIBE, handler);
						subscribeTask.execute(param);
					}
				}
			}
		}
	}
	
	/**
	 * 取消订阅主题
	 */
	private synchronized void unsubscribeTopic() {
		// Same guards as subscribeTopic, applied to the unsubscribe list. The TASK_MQTTUNSUBSCRIBE
		// case removes what succeeded.
		if(this.serviceState == SERVICE_STATE.NORMAL){
			if (isNetworkAvailable()) {
				if (!unsubscribeList.isEmpty()) {//取消的订阅
					if (mqttClient != null && mqttClient.isConnected()) {
						this.serviceState = SERVICE_STATE.UNSUBSCRIBE;
						String[] unsubscribeArray = new String[unsubscribeList.size()];
						unsubscribeList.toArray(unsubscribeArray);
						
						Map<String, Object> param = new HashMap<String, Object>();
						param.put(MQTTTask.PARAM_MQTTTOPIC, unsubscribeArray);
						param.put(MQTTTask.PARAM_MQTTCLIENT, mqttClient);
						MQTTTask unsubscribeTask = new MQTTTask(MQTTTask.TASK_MQTTUNSUBSCRIBE, handler);
						unsubscribeTask.execute(param);
					}
				}
			}
		}
	}
	
	/**
	 * 订阅所有的Topic消息
	 */
	private void subscribeAllTopic(){
		// Clears subscribeList and allTopicList in memory and in preferences but leaves
		// unsubscribeList alone. It records the fetch time and cancels the pending rescribe run.
		// The two fetch tasks report to handler cases 1 and 68, each of which queues its topics
		// and calls scribeTopic.
		subscribeList.clear();
		allTopicList.clear();
		saveData2mPrefs(null, PREF_ALL_TOPIC);
		saveData2mPrefs(null, PREF_SUBSCRIBE_TOPIC);
		
		handler.removeCallbacks(rescribeRunnable);
		saveData2mPrefs(System.currentTimeMillis(), PREF_SUBSCRIBE_TIME);
		saveData2mPrefs(false, PREF_SUBSCRIBE_ALL_TOPIC);
		
		// 获取公司Topic
		StockAction getCompanyTopic = new StockAction(1, handler);
		newTask(getCompanyTopic, null);

		// 获取消息的Topic
		SystemAction getChanceTopic = new SystemAction(68, handler);
		newTask(getChanceTopic, null);

		// 获取自己的私有消息
		long uid = mPrefs.getLong(PushService.PREF_UID, -1);
		// Without a stored UID the private topic is skipped and scribeTopic is not called here;
		// the fetch results still trigger it.
		if (uid == -1) {
			Log.e(TAG, "subscribe user private msg error:uid is null");
		} else {
			String userPrivateMsg = TOPIC_USERPRIVATEMSG + uid;
			addSubscribeTopic(userPrivateMsg);
			scribeTopic();
		}
	}
	
	/**
	 * Adds to both lists and saves both. A topic already present is added again in memory, while
	 * the saved set holds it once.
	 */
	private void addSubscribeTopic(String subscribeTopic){
		if(!TextUtils.isEmpty(subscribeTopic)){
			subscribeList.add(subscribeTopic);
			allTopicList.add(subscribeTopic);
			saveData2mPrefs(subscribeList, PREF_SUBSCRIBE_TOPIC);
			saveData2mPrefs(allTopicList, PREF_ALL_TOPIC);
		}
	}
	
	private void addSubscribeTopic(List<String> subscribeTopic){
		if(subscribeTopic != null && subscribeTopic.size() != 0){
			subscribeList.addAll(subscribeTopic);
			allTopicList.addAll(subscribeTopic);
			saveData2mPrefs(subscribeList, PREF_SUBSCRIBE_TOPIC);
			saveData2mPrefs(allTopicList, PREF_ALL_TOPIC);
		}
	}
	
	/**
	 * Removes one occurrence from allTopicList but leaves subscribeList untouched.
	 */
	private void addUnsubscribeTopic(String unsubcribeTopic){
		if(!TextUtils.isEmpty(unsubcribeTopic)){
			unsubscribeList.add(unsubcribeTopic);
			allTopicList.remove(unsubcribeTopic);
			saveData2mPrefs(unsubscribeList, PREF_UNSUBSCRIBE_TOPIC);
			saveData2mPrefs(allTopicList, PREF_ALL_TOPIC);
		}
	}

	/**
	 * Runs the list change and the following scribeTopic on the handler's thread, keeping list
	 * edits off the MQTT callback thread.
	 */
	private void postTopicChange(final String topic, final boolean subscribe) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (subscribe) {
					addSubscribeTopic(topic);
				} else {
					addUnsubscribeTopic(topic);
				}
				scribeTopic();
			}
		});
	}

	/**
	 * @Discription 开启任务
	 * @param task
	 *            要新开启的任务
	 */
	private void newTask(Task task, Map<String, Object> param) {
		// The list is recreated if onDestroy already set it to null.
		if(taskList == null){
			taskList = new ArrayList<Task>();
		}
		this.taskList.add(task);
		task.execute(param);
	}

	/**
	 * 内部广播接受器
	 */
	private class ServiceBroadcastReceiver extends BroadcastReceiver {

		/**
		 * Runs on the main thread. Connectivity changes reconnect or cancel the reconnect alarm,
		 * and screen events update Constant.isScreenOn, which the alert checks read.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				if (isNetworkAvailable()) {
					reconnectIfNecessary();
				} else {
					cancelReconnect();
				}
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				Constant.isScreenOn = false;
			} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
				Constant.isScreenOn = true;
			} else if (BROCASTACTION_LOGOUT.equals(action)) {//登出解除所有订阅
				// 将所有的订阅全部取消
				for(String topic : allTopicList){
					// Each known topic not already pending is queued for unsubscription, so this
					// step adds no repeats.
					boolean flag = true;
					for(String unSubscribe : unsubscribeList){
						if(topic.equals(unSubscribe)){
							flag = false;
							break;
						}
					}
					
					if(flag){
						unsubscribeList.add(topic);
					}
					
				}
				
				// scribeTopic unsubscribes first. Once that succeeds, the next timed run sees
				// isLogout and stops the service.
				isLogout = true;
				scribeTopic();
			}else if(BROCASTACTION_CLEARMESSAGENOTIFICATION.equals(action)){
				notificationTool.clearAllNotification();
			}else if(BROCASTACTION_SUBSCRIBETOPIC.equals(action)){
				String[] topicArray = intent.getStringArrayExtra(INTENT_KEY_TOPICS);
				if(topicArray != null && topicArray.length != 0){
					for(String topic : topicArray){
						addSubscribeTopic(topic);
					}
					// Calls subscribeTopic directly, so nothing is sent now if the service is busy
					// or offline. The topics stay pending for the next scribeTopic run.
					subscribeTopic();
				}
			}else if(BROCASTACTION_UNSUBSCRIBETOPIC.equals(action)){
				String[] topicArray = intent.getStringArrayExtra(INTENT_KEY_TOPICS);
				if(topicArray != null && topicArray.length != 0){
					for(String topic : topicArray){
						addUnsubscribeTopic(topic);
					}
					unsubscribeTopic();
				}
			}
		}
	}

	/**
	 * Receives the results of the MQTT tasks and the two topic fetch tasks, so every list change
	 * it makes happens on the main thread.
	 */
	private class PushServiceHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			switch (msg.what) {
			case MQTTTask.TASK_MQTTCONNECT:
				// Reset before the result is read, so a failed connect does not leave connect()
				// locked.
				serviceState = SERVICE_STATE.NORMAL;
				
				// 开始订阅消息
				MQTTTask.STATE connectionState = (MQTTTask.STATE) bundle
						.getSerializable(MQTTTask.BUNDLE_KEY_STATE);
				if (connectionState == MQTTTask.STATE.ERROR) {
					scheduleReconnect(mStartTime);
					Log.d(TAG, "conect error");
				} else {
					scribeTopic();
					Log.d(TAG, "conect success");
				}
				break;
			case MQTTTask.TASK_MQTTSUBSCRIBE:
				serviceState = SERVICE_STATE.NORMAL;
				
				MQTTTask.STATE subscribeActionState = (MQTTTask.STATE) bundle
						.getSerializable(MQTTTask.BUNDLE_KEY_STATE);
				// The reported topics are removed only on success; a failure keeps them pending.
				// In both cases scribeTopic is posted again 30 seconds later.
				if (subscribeActionState == MQTTTask.STATE.SUCCESS) {
					String[] topicArray = bundle
							.getStringArray(MQTTTask.BUNDLE_KEY_TOPICS);
					if (topicArray != null && topicArray.length != 0) {
						// 已订阅成功的主题从待订阅列表中移除
						for (String topic : topicArray) {
							subscribeList.remove(topic);
						}
						
						saveData2mPrefs(subscribeList, PREF_SUBSCRIBE_TOPIC);
					}
				}
				
				// 隔一段时间再订阅一次
				handler.postDelayed(rescribeRunnable, RESCRIBE_TOPIC_INTERVAL);
				break;
			case MQTTTask.TASK_MQTTUNSUBSCRIBE:
				serviceState = SERVICE_STATE.NORMAL;
				
				//保存好数据，等下次上线之后，继续解除订阅
				MQTTTask.STATE unSubscribeActionState = (MQTTTask.STATE) bundle
						.getSerializable(MQTTTask.BUNDLE_KEY_STATE);
				String[] unSubscribeTopicArray = bundle.getStringArray(MQTTTask.BUNDLE_KEY_TOPICS);
				// As with subscribing, failed topics stay in unsubscribeList and in the saved set,
				// to be retried on the next run or after a restart.
				if (unSubscribeActionState == MQTTTask.STATE.SUCCESS) {
					if (unSubscribeTopicArray != null && unSubscribeTopicArray.length != 0) {
						// 将它,unsubcribeKey从UNSUBSCRIBETOPIC在拿出来,重新set.
						for (String topic : unSubscribeTopicArray) {
							unsubscribeList.remove(topic);
						}
						saveData2mPrefs(unsubscribeList, PREF_UNSUBSCRIBE_TOPIC);
					}
				}

				handler.postDelayed(rescribeRunnable, RESCRIBE_TOPIC_INTERVAL);
				break;
			// Result of the SystemAction fetch. With state 2, the returned names are prefixed with
			// the chance topic path and queued, then scribeTopic runs; any other state does
			// nothing. Example: name "abc" becomes "/user/stockchance/abc".
			case 68:
				int chanceState = bundle.getInt(SystemAction.BUNDLE_KEY_STATE);
				if (chanceState == 2) {
					@SuppressWarnings("unchecked")
					List<String> chanceTopic = (List<String>) bundle
							.getSerializable(SystemAction.BUNDLE_KEY_DATA);
					if (!chanceTopic.isEmpty()) {
						List<String> chanceList = new ArrayList<String>();
						for (String topic : chanceTopic) {
							topic = TOPIC_CHANCETOPIC + topic;
							chanceList.add(topic);
						}
						addSubscribeTopic(chanceList);
					}
					scribeTopic();
				}
				break;
			// Result of the StockAction fetch under the keys shown. With state 2, each stock code
			// becomes a company private-message topic, then scribeTopic runs.
			case 1:
				int followState = bundle
						.getInt("OPTMYSTOCKSTATE");
				if (followState == 2) {
					@SuppressWarnings("unchecked")
					List<StockBean> followList = (List<StockBean>) bundle
							.getSerializable("GETMYSTOCK");
					if (!followList.isEmpty()) {
						List<String> topicList = new ArrayList<String>();
						for (StockBean followStock : followList) {
							String topic = PushService.TOPIC_COMPANYPRIVATEMSG
									+ followStock.getCode();
							topicList.add(topic);
						}
						addSubscribeTopic(topicList);
					}

					scribeTopic();
				}
				break;

			}
		}
	}
}
