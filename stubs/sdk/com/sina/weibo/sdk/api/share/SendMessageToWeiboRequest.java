// Stand-in for the Sina Weibo SDK's SendMessageToWeiboRequest: a plain stand-in, not the real SDK.
package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.api.WeiboMessage;

public class SendMessageToWeiboRequest extends BaseRequest {

	public WeiboMessage message;
}
