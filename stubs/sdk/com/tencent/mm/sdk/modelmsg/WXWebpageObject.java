// Stand-in for the WeChat SDK's WXWebpageObject: a plain stand-in, not the real SDK. A shared web page.
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject {

	public String webpageUrl;
}
