// Stand-in for the Tencent QQ SDK's Tencent: a plain stand-in, not the real SDK. There is no QQ app to
// hand over to: login signs in at once as this device's stand-in QQ account (its openid is kept in the
// app's SharedPreferences "sns_standin") with a fresh access token, and a Qzone share is accepted as is.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;
import java.util.UUID;

public class Tencent {

	private static final String TAG = "TencentStandIn";
	private static final String PREFS_NAME = "sns_standin";
	private static final String PREF_KEY_OPENID = "qq_openid";
	/** Lifetime of a stand-in token in seconds (90 days, like a QQ token). */
	private static final String EXPIRES_IN = "7776000";

	private final Context context;
	private final QQToken qqToken;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private Tencent(String appId, Context context) {
		this.context = context;
		this.qqToken = new QQToken(appId);
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId, context);
	}

	/** login delivers its result straight to the listener, so no activity result is left to handle. */
	public static boolean handleResultData(Intent data, IUiListener listener) {
		return false;
	}

	/**
	 * Posts listener.onComplete on the main thread with a JSONObject holding "openid", "access_token"
	 * and "expires_in" (seconds, as a String).
	 */
	public int login(Activity activity, String scope, final IUiListener listener) {
		final JSONObject result = new JSONObject();
		try {
			result.put("openid", deviceOpenId());
			result.put("access_token", UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.US));
			result.put("expires_in", EXPIRES_IN);
		} catch (JSONException e) {
			final UiError error = new UiError(-1, "login failed", e.getMessage());
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onError(error);
				}
			});
			return -1;
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(result);
			}
		});
		return 0;
	}

	/** Keeps the token for getQQToken; the stand-in does not track expiry. */
	public void setAccessToken(String accessToken, String expiresIn) {
		qqToken.setAccessToken(accessToken);
	}

	public void setOpenId(String openId) {
		qqToken.setOpenId(openId);
	}

	public QQToken getQQToken() {
		return qqToken;
	}

	/** Accepts the share and posts listener.onComplete with an empty JSONObject on the main thread. */
	public void shareToQzone(Activity activity, Bundle params, final IUiListener listener) {
		Log.i(TAG, "Qzone share: " + (params == null ? null : params.getString("title"))
				+ " " + (params == null ? null : params.getString("targetUrl")));
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(new JSONObject());
			}
		});
	}

	/** A QQ-style openid (32 upper-case hex digits), made once per device and kept in SharedPreferences. */
	private String deviceOpenId() {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String openId = prefs.getString(PREF_KEY_OPENID, null);
		if (openId == null) {
			openId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.US);
			prefs.edit().putString(PREF_KEY_OPENID, openId).commit();
		}
		return openId;
	}
}
