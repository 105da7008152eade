// Stand-in for the Sina Weibo SDK's SsoHandler: a plain stand-in, not the real SDK. There is no Weibo
// app to hand over to; authorize signs in at once as this device's stand-in Weibo account (its uid is
// kept in the app's SharedPreferences "sns_standin") with a fresh access token.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

import java.util.Random;
import java.util.UUID;

public class SsoHandler {

	private static final String PREFS_NAME = "sns_standin";
	private static final String PREF_KEY_UID = "weibo_uid";
	/** Lifetime of a stand-in token in seconds (five years, like a Weibo developer token). */
	private static final long EXPIRES_IN = 157679999L;

	private final Activity activity;
	private final WeiboAuth weiboAuth;

	public SsoHandler(Activity activity, WeiboAuth weiboAuth) {
		this.activity = activity;
		this.weiboAuth = weiboAuth;
	}

	/** Posts listener.onComplete on the main thread with "uid", "access_token" and "expires_in". */
	public void authorize(final WeiboAuthListener listener) {
		final Bundle values = new Bundle();
		values.putString("uid", deviceUid());
		values.putString("access_token", UUID.randomUUID().toString().replace("-", ""));
		values.putString("expires_in", String.valueOf(EXPIRES_IN));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(values);
			}
		});
	}

	/** The sign-in already completed in authorize, so there is nothing left to do here. */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}

	/** A numeric Weibo uid, made once per device and kept in SharedPreferences. */
	private String deviceUid() {
		SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String uid = prefs.getString(PREF_KEY_UID, null);
		if (uid == null) {
			long n = 1000000000L + (long) (new Random().nextDouble() * 8999999999L);
			uid = String.valueOf(n);
			prefs.edit().putString(PREF_KEY_UID, uid).commit();
		}
		return uid;
	}
}
