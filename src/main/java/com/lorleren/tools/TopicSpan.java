/*
 * Turns a topic name into coloured clickable text. A click shows a progress dialog and runs a
 * TopicAction under request code 81 to look the topic up. The result comes back as a Message to
 * the inner SpanHandler, which dismisses the dialog. It then opens a company page, a topic detail
 * page or a stock-game user page depending on the returned topic type, or toasts the returned
 * message on failure. The dialog is created on the first click and reused afterwards.
 */
package com.lorleren.tools;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Toast;

import com.lorleren.action.TopicAction;
import com.lorleren.component.CustomProgressDialog;
import com.lorleren.mystock.CompanyMainActivity;
import com.lorleren.mystock.R;
import com.lorleren.mystock.StockGameUserInfoActivity;
import com.lorleren.mystock.TopicDetailActivity;

import java.util.HashMap;
import java.util.Map;

public class TopicSpan extends ClickableSpan {

	private String topicName;
	private Context context;
	private int fontColor;
	private CustomProgressDialog progressDialog;
	/**
	 * Built by the no-argument Handler constructor, so it delivers on the looper of the thread
	 * that constructs the span.
	 */
	private SpanHandler handler;

	public TopicSpan(Context context, String topicName) {
		this.topicName = topicName;
		this.context = context;
		handler = new SpanHandler();
		fontColor = context.getResources().getColor(R.color.blue_high_light);
	}

	public void onClick(View widget) {
		// A null or empty topic name makes the click do nothing.
		if (!TextUtils.isEmpty(topicName)) {
			if (progressDialog == null) {
				progressDialog = new CustomProgressDialog(context, true);
				progressDialog.setMessage("请稍候...");
			}
			progressDialog.show();
			Map<String, Object> param = new HashMap<String, Object>();
			param.put(TopicAction.PARAM_TOPIC, topicName);
			// 81 must match the case in SpanHandler.handleMessage, or the result is ignored and
			// the dialog stays open.
			TopicAction topicTypeAction = new TopicAction(
					81, handler);
			topicTypeAction.execute(param);
		}
	}

	public void updateDrawState(TextPaint ds) {
		ds.setColor(fontColor);
	}

	private class SpanHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle data = msg.getData();
			switch (msg.what) {
			case 81:
				progressDialog.dismiss();
				// A state of 2 counts as success, and any other state shows the returned message.
				if (data.getInt(TopicAction.BUNDLE_KEY_STATE) == 2) {
					int type = data.getInt(TopicAction.BUNDLE_KEY_TOPIC_TYPE);
					String topicName = data
							.getString(TopicAction.BUNDLE_KEY_TOPIC_NAME);
					switch (type) {
					case 0: {
						// For type 0 the name must look like "code:name". Without a colon, reading
						// companyTopicArr[1] throws ArrayIndexOutOfBoundsException.
						String[] companyTopicArr = topicName.split(":");
						Intent companyIntent = new Intent(context,
								CompanyMainActivity.class);
						companyIntent.putExtra("STOCKCODE",companyTopicArr[0]);
						companyIntent.putExtra("TOCKNAME",companyTopicArr[1]);
						companyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						context.startActivity(companyIntent);
					}
						break;
					case 4:
					// Types 4 and 7 open the same detail page, and types with no case here open
					// nothing.
					case 7: {
						Intent topicIntent = new Intent(context,
								TopicDetailActivity.class);
						topicIntent
								.putExtra(TopicDetailActivity.PARAM_TOPICNAME,topicName);
						topicIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						context.startActivity(topicIntent);
					}
						break;
                      //股市大赛的话题
					case 6: {
						long uid = data.getLong(TopicAction.BUNDLE_KEY_UID);
						Intent stockGameUserIntent = new Intent(context,
								StockGameUserInfoActivity.class);
						stockGameUserIntent.putExtra(
								StockGameUserInfoActivity.PARAM_UID, uid);
						context.startActivity(stockGameUserIntent);
					}
						break;
					}
				} else {
					String msgString = data
							.getString(TopicAction.BUNDLE_KEY_MSG);
					Toast.makeText(context, msgString, Toast.LENGTH_SHORT)
							.show();
				}
				break;
			}
		}
	}

}
