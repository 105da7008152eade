package com.lorleren.mystock.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.lorleren.mystock.BindSnsActivity;
import com.lorleren.tools.Constant;
import com.lorleren.tools.SNSAuth;

/**
 * 微信回调页面
 * WeChat answers a SendAuth request by starting this activity. The response is turned into the
 * broadcast the requester listens for, chosen by the request's transaction:
 * SNS_FLAG_LOGIN -> SNSAuth (action WXLOGIN, code under WXTOKEN, state under INTENT_KEY_WX_BROCAST_ID),
 * SNS_FLAG_BIND -> BindSnsActivity (action WXBIND, code under WXTOKEN). Nothing is shown; it finishes at once.
 */
public class WXEntryActivity extends Activity {

	private String TAG = "WXEntryActivity";

	// Response extras as WeChat delivers them
	public static final String EXTRA_ERRCODE = "_wxapi_baseresp_errcode";
	public static final String EXTRA_TRANSACTION = "_wxapi_baseresp_transaction";
	public static final String EXTRA_CODE = "_wxapi_sendauth_resp_code";
	public static final String EXTRA_STATE = "_wxapi_sendauth_resp_state";
	/** errCode of a successful response */
	public static final int ERR_OK = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handleResp(getIntent());
		finish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handleResp(intent);
		finish();
	}

	private void handleResp(Intent intent) {
		if (intent == null) {
			return;
		}
		String transaction = intent.getStringExtra(EXTRA_TRANSACTION);
		// Only sign-in responses carry something to pass on; share responses end here.
		if (!Constant.SNS_FLAG_LOGIN.equals(transaction) && !Constant.SNS_FLAG_BIND.equals(transaction)) {
			return;
		}
		int errCode = intent.getIntExtra(EXTRA_ERRCODE, -1);
		String code = intent.getStringExtra(EXTRA_CODE);
		if (errCode != ERR_OK || TextUtils.isEmpty(code)) {
			Log.e(TAG, "微信授权失败,errCode:" + errCode);
			Toast.makeText(this, "微信授权失败", Toast.LENGTH_SHORT).show();
			return;
		}

		Intent broadcast;
		if (Constant.SNS_FLAG_LOGIN.equals(transaction)) {
			broadcast = new Intent(SNSAuth.BROCAST_WXLOGIN);
			broadcast.putExtra(SNSAuth.INTENT_KEY_WXTOKEN, code);
			// SNSAuth sent its id as the state and drops a broadcast without it
			broadcast.putExtra(SNSAuth.INTENT_KEY_SNS_ID, intent.getStringExtra(EXTRA_STATE));
		} else {
			broadcast = new Intent(BindSnsActivity.BROCAST_WXBIND);
			broadcast.putExtra(BindSnsActivity.INTENT_KEY_WXTOKEN, code);
		}
		broadcast.setPackage(getPackageName());
		sendBroadcast(broadcast);
	}
}
