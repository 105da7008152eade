// Stand-in for the WeChat SDK's WXAPIFactory: a plain stand-in, not the real SDK. The API it makes
// reports WeChat as present. A SendAuth.Req signs in at once as this device's stand-in WeChat account
// (its openid is kept in the app's SharedPreferences "sns_standin") and, like WeChat, answers by starting
// the app's <package>.wxapi.WXEntryActivity with the response in these extras:
//   "_wxapi_baseresp_errcode" (int, 0 = ok), "_wxapi_baseresp_transaction" (the request's transaction),
//   "_wxapi_sendauth_resp_code" (the auth code), "_wxapi_sendauth_resp_state" (the request's state).
// The code has the form "WXCODE_<openid>_<nonce>", so a server stand-in can tell the account from it.
// A SendMessageToWX.Req (share) is accepted when it carries a message.
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import java.util.UUID;

public class WXAPIFactory {

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new StandInWXAPI(context, appId);
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new StandInWXAPI(context, appId);
	}

	private static class StandInWXAPI implements IWXAPI {

		private static final String TAG = "WXAPIStandIn";
		private static final String PREFS_NAME = "sns_standin";
		private static final String PREF_KEY_OPENID = "wx_openid";
		/** Support level reported for the stand-in WeChat (the first that shares to the timeline). */
		private static final int SUPPORT_API = 0x21020001;

		private final Context context;
		private String appId;

		StandInWXAPI(Context context, String appId) {
			this.context = context;
			this.appId = appId;
		}

		@Override
		public boolean isWXAppInstalled() {
			return true;
		}

		@Override
		public boolean registerApp(String appId) {
			this.appId = appId;
			return true;
		}

		@Override
		public int getWXAppSupportAPI() {
			return SUPPORT_API;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			if (req instanceof SendAuth.Req) {
				return sendAuth((SendAuth.Req) req);
			}
			if (req instanceof SendMessageToWX.Req) {
				SendMessageToWX.Req shareReq = (SendMessageToWX.Req) req;
				if (shareReq.message == null) {
					return false;
				}
				Log.i(TAG, "share " + shareReq.transaction + " to scene " + shareReq.scene + " (app " + appId + "): "
						+ shareReq.message.title);
				return true;
			}
			return false;
		}

		private boolean sendAuth(SendAuth.Req req) {
			String packageName = context.getPackageName();
			String code = "WXCODE_" + deviceOpenId() + "_" + UUID.randomUUID().toString().replace("-", "");
			Intent intent = new Intent();
			intent.setClassName(packageName, packageName + ".wxapi.WXEntryActivity");
			intent.putExtra("_wxapi_baseresp_errcode", 0);
			intent.putExtra("_wxapi_baseresp_transaction", req.transaction);
			intent.putExtra("_wxapi_sendauth_resp_code", code);
			intent.putExtra("_wxapi_sendauth_resp_state", req.state);
			if (!(context instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			try {
				context.startActivity(intent);
				return true;
			} catch (RuntimeException e) {
				Log.e(TAG, "cannot start " + packageName + ".wxapi.WXEntryActivity", e);
				return false;
			}
		}

		/** A WeChat-style openid ("o" and 27 hex digits), made once per device and kept in SharedPreferences. */
		private String deviceOpenId() {
			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			String openId = prefs.getString(PREF_KEY_OPENID, null);
			if (openId == null) {
				openId = "o" + UUID.randomUUID().toString().replace("-", "").substring(0, 27);
				prefs.edit().putString(PREF_KEY_OPENID, openId).commit();
			}
			return openId;
		}
	}
}
