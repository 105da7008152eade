// Stand-in for the WeChat SDK's IWXAPI: a plain stand-in, not the real SDK.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {

	boolean isWXAppInstalled();

	boolean registerApp(String appId);

	/** Support level of the installed WeChat; 553779201 (0x21020001) and above share to the timeline. */
	int getWXAppSupportAPI();

	/** Hands a SendAuth.Req or SendMessageToWX.Req to WeChat; true when it was accepted. */
	boolean sendReq(BaseReq req);
}
