// Stand-in for the WeChat SDK's BaseReq: a plain stand-in, not the real SDK. Common base of the
// requests handed to IWXAPI.sendReq.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

	/** Identifies the request; the app's WXEntryActivity gets it back with the response. */
	public String transaction;
}
