// Stand-in for the Sina Weibo SDK's IWeiboShareAPI: a plain stand-in, not the real SDK.
package com.sina.weibo.sdk.api.share;

public interface IWeiboShareAPI {

	boolean isWeiboAppInstalled();

	/** Support level of the installed Weibo app; 10351 and above take multi-object messages. */
	int getWeiboAppSupportAPI();

	boolean registerApp();

	/** Hands a share request to Weibo; true when it was accepted. */
	boolean sendRequest(BaseRequest request);
}
