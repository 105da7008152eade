// Stand-in for the Sina Weibo SDK's Oauth2AccessToken: a plain stand-in, not the real SDK. Reads the
// token back from the bundle SsoHandler hands to WeiboAuthListener.onComplete.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class Oauth2AccessToken {

	private String uid = "";
	private String token = "";
	private long expiresTime;

	/** Reads "uid", "access_token" and "expires_in" (seconds from now). */
	public static Oauth2AccessToken parseAccessToken(Bundle bundle) {
		Oauth2AccessToken accessToken = new Oauth2AccessToken();
		if (bundle == null) {
			return accessToken;
		}
		accessToken.uid = nonNull(bundle.getString("uid"));
		accessToken.token = nonNull(bundle.getString("access_token"));
		String expiresIn = bundle.getString("expires_in");
		if (!TextUtils.isEmpty(expiresIn)) {
			try {
				accessToken.expiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L;
			} catch (NumberFormatException e) {
				accessToken.expiresTime = 0;
			}
		}
		return accessToken;
	}

	private static String nonNull(String s) {
		return s == null ? "" : s;
	}

	public boolean isSessionValid() {
		return !TextUtils.isEmpty(token);
	}

	public String getToken() {
		return token;
	}

	public String getUid() {
		return uid;
	}

	/** Epoch milliseconds at which the token runs out. */
	public long getExpiresTime() {
		return expiresTime;
	}
}
