/*
 * Colours a tagged nickname and, when it is tapped, looks that nickname up to open the matching
 * user's profile. Tapping shows a progress dialog and runs a UserAction with request code 82,
 * passing the nickname as a parameter. The reply comes back to SpanHandler, which closes the
 * dialog. It then either shows the returned error message as a toast or starts
 * StockGameUserInfoActivity with the user id. The dialog is created on the first tap and reused
 * after that.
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

import com.lorleren.action.UserAction;
import com.lorleren.component.CustomProgressDialog;
import com.lorleren.mystock.R;
import com.lorleren.mystock.StockGameUserInfoActivity;

import java.util.HashMap;
import java.util.Map;

public class AtSpan extends ClickableSpan {

	private Context context;
	private SpanHandler handler;
	private CustomProgressDialog progressDialog;
	private int fontColor;

	private String nick = "";

	public AtSpan(Context context, String nick) {
		this.nick = nick;
		this.context = context;
		// new Handler() with no Looper argument binds to the Looper of the thread running this
		// constructor, so the span must be built on a thread that has one; replies are handled on
		// that thread.
		handler = new SpanHandler();
		fontColor = context.getResources().getColor(R.color.blue_high_light);
	}

	@Override
	public void onClick(View widget) {
		// An empty or null nickname makes the tap do nothing at all: no dialog is shown and no
		// request is sent.
		if (!TextUtils.isEmpty(nick)) {
			if (progressDialog == null) {
				progressDialog = new CustomProgressDialog(context, true);
				progressDialog.setMessage("请稍后...");
			}
			progressDialog.show();
			Map<String, Object> param = new HashMap<String, Object>();
			param.put(UserAction.PAGRAM_NICKNAME, nick);
			// 82: look up the user id by nickname
			UserAction getUidAction = new UserAction(82, handler);
			getUidAction.execute(param);
		}
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		ds.setColor(fontColor);
	}

	private class SpanHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			// Messages with any other what code are ignored, so they leave the dialog showing.
			if (msg.what == 82) {
				progressDialog.dismiss();
				// state 2 means the lookup succeeded
				if (bundle.getInt(UserAction.BUNDLE_KEY_STATE) != 2) {
					String errorMsg = bundle
							.getString(UserAction.BUNDLE_KEY_MSG);
					Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
				} else {
					long uid = bundle.getLong(UserAction.BUNDLE_KEY_UID);
					Intent userIntent = new Intent(context,
							StockGameUserInfoActivity.class);
					userIntent.putExtra(
							StockGameUserInfoActivity.PARAM_UID, uid);
					context.startActivity(userIntent);
				}
			}
		}
	}

}
