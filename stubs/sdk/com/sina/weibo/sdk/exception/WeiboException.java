// Stand-in for the Sina Weibo SDK's WeiboException: a plain stand-in, not the real SDK.
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public WeiboException(String message) {
		super(message);
	}
}
