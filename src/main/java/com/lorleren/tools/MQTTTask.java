/*
 * Runs one MQTT operation (connect, subscribe or unsubscribe) for a MqttAsyncClient on a
 * background thread and reports the result to a Handler. The constructor's taskID chooses the
 * operation. doInBackground reads the client, connect options and topics from the first parameter
 * map. It returns a Bundle holding a STATE under BUNDLE_KEY_STATE, and onPostExecute posts that
 * Bundle with the taskID as Message.what. After a successful connect that was given topics, those
 * topics are unsubscribed. That result goes out as a separate TASK_MQTTUNSUBSCRIBE message from
 * the background thread, queued ahead of the connect result.
 */
package com.lorleren.tools;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.litesuits.android.async.AsyncTask;

import java.util.Map;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * <p> 
 * Description:MQTT异步任务。连接、订阅或退订Topic。<br> 
 * 连接成功后，若传入了Topic，则退订这些Topic<br>
 * <br>
 * </p> 
 */
public class MQTTTask extends AsyncTask<Map<String, Object>, Bundle, Bundle> {

	/**
	 * Keys of the parameter map. The topic value must be an Object[]; each element is turned into
	 * a topic string with toString.
	 */
	public static String PARAM_MQTTCLIENT = "PARAM_MQTTCLIENT"; // MQTT客户端
	public static String PARAM_MQTTTOPIC = "PARAM_MQTTTOPIC"; // TOPIC
	public static String PARAM_MQTTCONNECTOPTION = "PARAM_MQTTCONNECTOPTION"; // CONNECTOPTION
	/**
	 * Keys of the result Bundle: the STATE is stored as a Serializable, and the topics as a String
	 * array.
	 */
	public static String BUNDLE_KEY_STATE = "STATE";
	
	public static String BUNDLE_KEY_TOPICS = "TOPICS";
	
	/**
	 * Each ID selects the operation in doInBackground and is also the what of the reply Message.
	 */
	public static final int TASK_MQTTCONNECT = 4;
	public static final int TASK_MQTTSUBSCRIBE = 5;
	public static final int TASK_MQTTUNSUBSCRIBE = 6;
	private String TAG = "MQTTTask";

	/**
	 * DISCONNECT is only produced by subscribe or unsubscribe, when the client is null or not
	 * connected.
	 */
	public static enum STATE {
		SUCCESS, ERROR, DISCONNECT
	}

	private Handler handler;
	private int taskID;

	public MQTTTask(int taskID, Handler handler) {
		this.handler = handler;
		this.taskID = taskID;
	}

	@SuppressWarnings("unused")
	@Override
	protected Bundle doInBackground(Map<String, Object>... maps) {
		// Starts as ERROR, so a taskID that matches no case reports ERROR.
		STATE state = STATE.ERROR;
		Bundle data = null;

		// Only maps[0] is read. A null varargs array gives a Bundle holding only ERROR.
		if (maps != null) {
			MqttAsyncClient mqttClient = (MqttAsyncClient) maps[0]
					.get(PARAM_MQTTCLIENT);
			data = new Bundle();
			MqttConnectOptions conOpt = null;

			switch (taskID) {
			case TASK_MQTTCONNECT:
				conOpt = (MqttConnectOptions) maps[0]
						.get(PARAM_MQTTCONNECTOPTION);
				state = mqttConnect(mqttClient, conOpt);
				if (state == STATE.SUCCESS) {
						// Unsubscribing after a connect happens only when the caller supplied
						// topics. Otherwise only the connect state is reported.
						if(maps[0].get(PARAM_MQTTTOPIC) != null){
							String[] topics = getTopicsByParam(maps[0]);
							STATE state1 = unsubscribeTopics(mqttClient, topics);
							Log.e(TAG, "unsubscribe state:" + state1);
							Bundle bundle = new Bundle();
							bundle.putSerializable(BUNDLE_KEY_STATE, state1);
							bundle.putStringArray(BUNDLE_KEY_TOPICS, topics);
							MessageTools.getInstance().sendMessage(handler, bundle, TASK_MQTTUNSUBSCRIBE);
						}
				}
				Log.e(TAG, "state:" + state);
				break;
				
			case TASK_MQTTSUBSCRIBE :
				
			case TASK_MQTTUNSUBSCRIBE :
				
				if(mqttClient != null && mqttClient.isConnected()){
					
					String[] topicArray = null;
					int[] topicQos = null;
					
					// With no topic parameter, topicArray stays null. subscribeTopics and
					// unsubscribeTopics then return ERROR without calling the client.
					if(maps[0].get(PARAM_MQTTTOPIC) != null){
						
						Object[] o = (Object[]) maps[0].get(PARAM_MQTTTOPIC);

						
						topicArray = new String[o.length];
						topicQos = new int[o.length];
						for(int i = 0;i < o.length;i++){
							topicArray[i] = o[i].toString();
							Log.e(TAG, "type:"+taskID + "  topics:" + topicArray[i]);
							// Every topic is requested at QoS 2.
							topicQos[i] = 2;
						}
					}
					
					// The topics are echoed back so the handler knows which ones the state refers
					// to. The value is null when none were given.
					data.putStringArray(BUNDLE_KEY_TOPICS, topicArray);
					if(taskID == TASK_MQTTSUBSCRIBE){
						state = subscribeTopics(mqttClient,topicArray, topicQos);
					}else if(taskID == TASK_MQTTUNSUBSCRIBE){
						state = unsubscribeTopics(mqttClient, topicArray);
					}
					
				}else{
					state = STATE.DISCONNECT;
					Log.e(TAG, "MQTTCLIENT is null:"+String.valueOf(mqttClient == null));
					if(mqttClient!=null)
						Log.e(TAG, "MQTTCLIENT is connected:" + mqttClient.isConnected());
				}
				
				break;

			default:
				break;
			}

			data.putSerializable(BUNDLE_KEY_STATE, state);

		} else {
			data = new Bundle();
			data.putSerializable(BUNDLE_KEY_STATE, STATE.ERROR);
		}

		return data;
	}

	/**
	 * @Title:getTopicsByParam
	 * @Description:获取将要订阅或退订的Topic[],接口传入Object[]数组
	 * @param params
	 * @return
	 */
	private String[] getTopicsByParam(Map<String, Object>... params) {
		// Same Object[]-to-String[] conversion as the subscribe path. Returns null when the map
		// has no topic entry.
		String[] topics = null;
		if(params != null && params[0].get(PARAM_MQTTTOPIC) != null){
			Object[] o = (Object[]) params[0].get(PARAM_MQTTTOPIC);
			topics = new String[o.length];
			for(int i = 0;i < o.length;i++){
				topics[i] = o[i].toString();
				Log.e(TAG, "type:"+taskID + "topics:" + topics[i]);
			}
		}
		return topics;
	}

	/**
	 * @Description: 连接MQTT
	 * @param mqttClient
	 * @param conOpt
	 */
	private STATE mqttConnect(MqttAsyncClient mqttClient,
			MqttConnectOptions conOpt) {
		STATE state;
		// With no network, connect is not attempted and ERROR is returned at once.
		if (Constant.networkState == Constant.NETWORK_TYPE.NONE) {
			state = STATE.ERROR;
		} else {
			try {
				mqttClient.connect(conOpt).waitForCompletion();
			} catch (MqttException e) {
				Log.e(TAG, "MQTT Connect failed!" + e.getMessage());
				return STATE.ERROR;
			}
			// connect on MqttAsyncClient returns before the connection completes, so its token is
			// awaited above. The one-second wait then precedes the isConnected check.
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
				Log.e(TAG, "Thread sleep error:" + e.getMessage());
			}
			Log.d(TAG, "MQTT is connected:" + mqttClient.isConnected());
			// Success depends on isConnected after the wait, not only on the token completing
			// without an exception.
			state = mqttClient.isConnected() ? STATE.SUCCESS : STATE.ERROR;
		}
		return state;
	}

	/**
	 * @Description:订阅主题
	 * @param mqttClient
	 * @param topics
	 * @param qos
	 */
	private STATE subscribeTopics(MqttAsyncClient mqttClient, String[] topics,
			int[] qos) {
		STATE state = STATE.ERROR;
		// A null or empty topic or QoS array yields ERROR without contacting the client.
		if (topics == null || topics.length == 0 || qos == null
				|| qos.length == 0) {
			return state;
		}
		try {
			// On MqttAsyncClient this call returns a token without waiting. SUCCESS therefore
			// means the request was accepted, not acknowledged by the broker.
			mqttClient.subscribe(topics, qos);
		} catch (MqttException e) {
			return STATE.ERROR;
		}
		return STATE.SUCCESS;
	}

	/**
	 * @Description:退订主题
	 * @param mqttClient
	 * @param topics
	 */
	private STATE unsubscribeTopics(MqttAsyncClient mqttClient, String[] topics) {
		STATE state = STATE.ERROR;
		// Unlike subscribe, unsubscribe also gives up when the recorded network state is NONE.
		if (topics == null || topics.length == 0
				|| Constant.networkState == Constant.NETWORK_TYPE.NONE) {
			return state;
		}
		try {
			mqttClient.unsubscribe(topics);
		} catch (MqttException e) {
			return STATE.ERROR;
		}
		return STATE.SUCCESS;
	}

	@Override
	protected void onPostExecute(Bundle result) {
		// Without a handler the result Bundle is dropped.
		if (handler == null) {
			Log.e(TAG, "handler is null,message send error");
			return;
		}

		Message msg = new Message();
		msg.setData(result);
		msg.what = taskID;
		handler.sendMessage(msg);
	}

}
