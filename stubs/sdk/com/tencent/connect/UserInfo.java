// Stand-in for the Tencent QQ SDK's UserInfo: a plain stand-in, not the real SDK. getUserInfo asks
// graph.qq.com's get_simple_userinfo (through the app's HttpService, which routes the host to the local
// stand-in server) and hands the JSON reply (with "nickname") to the listener on the main thread.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lorleren.services.HttpService;
import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

public class UserInfo {

	private static final String GET_SIMPLE_USERINFO = "https://graph.qq.com/user/get_simple_userinfo";

	private final Context context;
	private final QQToken token;

	public UserInfo(Context context, QQToken token) {
		this.context = context;
		this.token = token;
	}

	public void getUserInfo(final IUiListener listener) {
		final String url = GET_SIMPLE_USERINFO + "?access_token=" + token.getAccessToken()
				+ "&oauth_consumer_key=" + token.getAppId() + "&openid=" + token.getOpenId() + "&format=json";
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				String body = null;
				JSONObject json = null;
				String failure = null;
				try {
					body = HttpService.getInstance().doGet(url);
					if (TextUtils.isEmpty(body) || HttpService.REQ_RESULT_NETERROR.equals(body)) {
						failure = "network error";
					} else {
						json = new JSONObject(body);
					}
				} catch (Exception e) {
					failure = String.valueOf(e.getMessage());
				}
				final JSONObject result = json;
				final UiError error = failure == null ? null : new UiError(-1, "get_simple_userinfo failed: " + failure, body);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (error != null) {
							listener.onError(error);
						} else {
							listener.onComplete(result);
						}
					}
				});
			}
		}, "QQUserInfo").start();
	}
}
