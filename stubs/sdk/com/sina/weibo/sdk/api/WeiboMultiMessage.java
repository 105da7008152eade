// Stand-in for the Sina Weibo SDK's WeiboMultiMessage: a plain stand-in, not the real SDK. A
// multi-object Weibo message (only the text part is used).
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {

	public TextObject textObject;
}
