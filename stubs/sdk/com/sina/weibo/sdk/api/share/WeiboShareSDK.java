// Stand-in for the Sina Weibo SDK's WeiboShareSDK: a plain stand-in, not the real SDK. The share API
// it makes reports a Weibo app as present and accepts any request that carries text, logging it.
package com.sina.weibo.sdk.api.share;

import android.content.Context;
import android.util.Log;

public class WeiboShareSDK {

	public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
		return new StandInShareAPI(appKey);
	}

	private static class StandInShareAPI implements IWeiboShareAPI {

		private static final String TAG = "WeiboShareStandIn";
		/** The level at which the stand-in's "Weibo app" supports multi-object messages. */
		private static final int SUPPORT_API = 10351;

		private final String appKey;
		private boolean registered;

		StandInShareAPI(String appKey) {
			this.appKey = appKey;
		}

		@Override
		public boolean isWeiboAppInstalled() {
			return true;
		}

		@Override
		public int getWeiboAppSupportAPI() {
			return SUPPORT_API;
		}

		@Override
		public boolean registerApp() {
			registered = true;
			return true;
		}

		@Override
		public boolean sendRequest(BaseRequest request) {
			String text = null;
			if (request instanceof SendMultiMessageToWeiboRequest) {
				SendMultiMessageToWeiboRequest multi = (SendMultiMessageToWeiboRequest) request;
				if (multi.multiMessage != null && multi.multiMessage.textObject != null) {
					text = multi.multiMessage.textObject.text;
				}
			} else if (request instanceof SendMessageToWeiboRequest) {
				SendMessageToWeiboRequest single = (SendMessageToWeiboRequest) request;
				if (single.message != null && single.message.mediaObject != null) {
					text = single.message.mediaObject.text;
				}
			}
			if (text == null) {
				return false;
			}
			Log.i(TAG, "share " + request.transaction + " (app " + appKey + ", registered " + registered + "): " + text);
			return true;
		}
	}
}
