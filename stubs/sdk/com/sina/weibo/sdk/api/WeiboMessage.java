// Stand-in for the Sina Weibo SDK's WeiboMessage: a plain stand-in, not the real SDK. A single-object
// Weibo message.
package com.sina.weibo.sdk.api;

public class WeiboMessage {

	public TextObject mediaObject;
}
