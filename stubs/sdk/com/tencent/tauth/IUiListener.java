// Stand-in for the Tencent QQ SDK's IUiListener: a plain stand-in, not the real SDK. Receives the
// results of Tencent.login, Tencent.shareToQzone and UserInfo.getUserInfo (a JSONObject).
package com.tencent.tauth;

public interface IUiListener {

	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
