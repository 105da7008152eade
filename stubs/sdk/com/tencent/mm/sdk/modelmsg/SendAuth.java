// Stand-in for the WeChat SDK's SendAuth: a plain stand-in, not the real SDK. A sign-in request.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public final class SendAuth {

	private SendAuth() {
	}

	public static class Req extends BaseReq {

		public String scope;
		/** Given back unchanged with the response. */
		public String state;
	}
}
