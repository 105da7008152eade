// Stand-in for the Sina Weibo SDK's BaseRequest: a plain stand-in, not the real SDK. Common base of
// the share requests handed to IWeiboShareAPI.sendRequest.
package com.sina.weibo.sdk.api.share;

public abstract class BaseRequest {

	/** Identifies the request. */
	public String transaction;
}
