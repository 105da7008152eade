// Stand-in for the Sina Weibo SDK's TextObject: a plain stand-in, not the real SDK. The text of a
// Weibo post.
package com.sina.weibo.sdk.api;

public class TextObject {

	public String text;
}
