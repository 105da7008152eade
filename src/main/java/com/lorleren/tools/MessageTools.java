/*
 * Shared helper that posts a Handler message carrying a Bundle. getInstance creates a single
 * instance on first call. sendMessage does nothing when the handler is null, and sends an empty
 * message with only what set when the Bundle is null.
 */
package com.lorleren.tools;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * <p>
 * Description:MessageTools消息工具类<br>
 * <br>
 * </p>
 */

public class MessageTools {

	private static MessageTools instance = null;
	private String TAG = "MessageTools";

	/**
	 * 
	 * @Title: getInstance
	 * @Description
	 *             :MessageTools的静态方法，供外界调用，确保同APP中调用MessageTools只有一个实例
	 * @return
	 */
	public static MessageTools getInstance() {
		if (instance == null) {
			instance = new MessageTools();
		}
		return instance;
	}

	/**
	 * @Title: sendMessage
	 * @Description: 给指定handler发送一个消息
	 * @param handler
	 * @param bundleMessage
	 * @param messageWhat
	 */
	public void sendMessage(Handler handler, Bundle bundleMessage,
			int messageWhat) {
		if (handler != null) {
			if (bundleMessage == null) {
				handler.sendEmptyMessage(messageWhat);
			} else {
				Message message = new Message();
				if (bundleMessage != null) {
					message.setData(bundleMessage);
				}
				message.what = messageWhat;
				// A failed send is logged rather than thrown back to the caller.
				try {
					handler.sendMessage(message);
				} catch (Exception e) {
					Log.e(TAG, "send message fail");
				}
			}
		}
	}

}
