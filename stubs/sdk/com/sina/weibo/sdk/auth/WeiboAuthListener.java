// Stand-in for the Sina Weibo SDK's WeiboAuthListener: a plain stand-in, not the real SDK.
// Receives the result of SsoHandler.authorize.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

public interface WeiboAuthListener {

	/** values holds "uid", "access_token" and "expires_in" (seconds, as a String). */
	void onComplete(Bundle values);

	void onWeiboException(WeiboException e);

	void onCancel();
}
