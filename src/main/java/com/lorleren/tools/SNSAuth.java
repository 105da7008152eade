/*
 * Signs the user in through Weibo, QQ or WeChat and then runs one server login task whose PLATFORM
 * code is 0, 1 or 3. loginBySns starts the platform flow. Weibo and QQ return through
 * listenActivityResult to their listeners. WeChat returns as a local broadcast that must carry
 * this instance's SnsID. Every login task reports to snsAuthHandler, which forwards the result to
 * mActivity.handler; after a QQ success it first fetches the nickname. The constructor registers
 * the receiver, so the owner must call onDestroy, and must pass onActivityResult calls to
 * listenActivityResult.
 */
package com.lorleren.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.JsonParser;
import com.lorleren.action.LoginAction;
import com.lorleren.component.BaseActivity;
import com.lorleren.component.CustomProgressDialog;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.connect.UserInfo;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class SNSAuth {

    private String TAG = "SNSAuth";

    private BaseActivity mActivity;
    private WeiboAuth mSinaAuthApi;
    /**
     * listenActivityResult sends results with this request code to the Weibo SSO handler.
     */
    private final int SINA_AUTH_REQUESTCODE = 32973;

    private Tencent mTencentAuthApi;
    /**
     * Results with this request code reach the QQ SDK only when resultCode is 10101; other result
     * codes are dropped.
     */
    private final int QQ_AUTH_REQUESTCODE = 10100;

    private IWXAPI mWxLoginApi;
    private TencentAuthListener mTencentAuthListener;
    private SinaAuthListener mSinaAuthListener;

    private SsoHandler mSinaSsoHandler;
    /**
     * All three login methods pass this handler to LoginAction, so every server reply arrives in
     * snsAuthHandler with what set to TASK_LOGIN.
     */
    private snsAuthHandler mHandler;

    // 微信登录验证所需数据
    private String SnsID;
    /**
     * The receiver reacts only to this action and reads INTENT_KEY_SNS_ID and INTENT_KEY_WXTOKEN
     * from its extras.
     */
    public static String BROCAST_WXLOGIN = "WXLOGIN";
    public static String INTENT_KEY_WXTOKEN = "WXTOKEN";
    public static String INTENT_KEY_SNS_ID = "INTENT_KEY_WX_BROCAST_ID";
    /**
     * Registered in the constructor and unregistered in onDestroy.
     */
    private BroadcastReceiver snsBroadCastReceiver;
    private CustomProgressDialog progressDialog;

    /**
     * The receiver is registered as soon as the object is built, so each instance needs a matching
     * onDestroy call.
     */
    public SNSAuth(BaseActivity activity) {
        mActivity = activity;
        progressDialog = new CustomProgressDialog(mActivity, true);
        progressDialog.setMessage("正在授权中，请稍候...");
        mHandler = new snsAuthHandler();
        // A fresh random id per instance. It is sent as the WeChat request state and checked
        // against each broadcast, so one instance ignores codes meant for another.
        SnsID = UUID.randomUUID().toString();
        snsBroadCastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (BROCAST_WXLOGIN.equals(action)) {
                    String snsId = intent.getStringExtra(INTENT_KEY_SNS_ID);
                    // Calling equals on SnsID, which is never null, makes a broadcast without the
                    // id extra fail the check instead of throwing.
                    if (SnsID.equals(snsId)) {
                        // The dialog is shown here and dismissed later by snsAuthHandler or
                        // QQUserInfoListener once the server answers.
                        progressDialog.show();
                        String token = intent.getStringExtra(INTENT_KEY_WXTOKEN);
                        loginByWxToken(token);
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(BROCAST_WXLOGIN);
        // From API 33 on, a runtime receiver must state whether it is exported; NOT_EXPORTED
        // accepts only this app's broadcasts. Older versions restrict senders to holders of
        // Constant.PERMISSION_INTERNAL_BROADCAST instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(snsBroadCastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(snsBroadCastReceiver, filter, Constant.PERMISSION_INTERNAL_BROADCAST, null);
        }
    }

    /**
     * 监听onActivityResult
     */
    public void listenActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes other than the two below are ignored.
        switch (requestCode) {
            case SINA_AUTH_REQUESTCODE:
                // Stays null until a Weibo login has been started by this instance.
                if (mSinaSsoHandler != null) {
                    mSinaSsoHandler.authorizeCallBack(requestCode, resultCode, data);
                }
                break;

            case QQ_AUTH_REQUESTCODE:
                if (resultCode == 10101) {
                    Tencent.handleResultData(data, mTencentAuthListener);
                }
                break;

        }
    }

    public void onDestroy() {

        // The field is cleared after dismissing, so this block runs only once.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // Unregistering an unknown receiver throws IllegalArgumentException. Only the "Receiver
        // not registered" case is swallowed, which lets onDestroy run twice; any other message is
        // rethrown.
        try {
            mActivity.unregisterReceiver(snsBroadCastReceiver);
        } catch (IllegalArgumentException e) {
            if (!e.getMessage().contains("Receiver not registered")) {
                throw e;
            }
        }
    }

    /**
     * 微信登录验证
     */
    private void loginByWxToken(String code) {

        // 填充登录请求Map数据
        Map<String, Object> param = new HashMap<String, Object>();
        // For WeChat only the code from the broadcast is sent, under the TOKEN key.
        param.put("TOKEN", code);
        param.put("PLATFORM", 3);

        // Each login builds a new LoginAction that runs through the activity's newTask. The reply
        // comes back through mHandler.
        LoginAction wxLoginAction = new LoginAction(TaskInterface.TASK_LOGIN, mHandler);
        mActivity.newTask(wxLoginAction, param);
    }

    /**
     * 新浪登录验证
     */
    private void loginBySina(String token, String uid, String expires_in) {

        // 填充登录请求Map数据
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("TOKEN", token);
        param.put("PLATFORM", 0);
        param.put("UID", uid);
        // SinaAuthListener passes Oauth2AccessToken.getExpiresTime() here, turned into a decimal
        // string.
        param.put("EXPIRESIN", expires_in);

        LoginAction sinaLoginAction = new LoginAction(TaskInterface.TASK_LOGIN, mHandler);
        mActivity.newTask(sinaLoginAction, param);
    }

    /**
     * QQ登录验证
     */
    private void loginByQQ(String token, String open_id, String expires_in) {

        // 填充登录请求Map数据
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("TOKEN", token);
        // QQ also sends the openid that the SDK returned with the token.
        param.put("OPENID", open_id);
        param.put("PLATFORM", 1);
        param.put("EXPIRESIN", expires_in);

        LoginAction qqLoginAction = new LoginAction(TaskInterface.TASK_LOGIN, mHandler);
        mActivity.newTask(qqLoginAction, param);
    }

    /**
     * 登录SNS（0：新浪，1：QQ，3：微信）
     */
    public void loginBySns(int platfrom) {
        // A platform value other than 0, 1 or 3 matches no case, so nothing happens.
        switch (platfrom) {
            case 0:
                // The share API is created only to check whether the Weibo app is installed.
                // Without it the login stops with a toast.
                IWeiboShareAPI mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(mActivity, "YOUR_SINA_APP_KEY");
                boolean isInstallSina = mWeiboShareAPI.isWeiboAppInstalled();
                if (!isInstallSina) {
                    Toast.makeText(mActivity, "请安装微博客户端", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The auth object, SSO handler and listener are created on first use and reused by
                // later logins.
                if (mSinaAuthApi == null) {
                    mSinaAuthApi = new WeiboAuth(mActivity, "YOUR_SINA_APP_KEY", "https://api.weibo.com/oauth2/default.html", "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
                }

                if (mSinaSsoHandler == null) {
                    mSinaSsoHandler = new SsoHandler(mActivity, mSinaAuthApi);
                }

                if (mSinaAuthListener == null) {
                    mSinaAuthListener = new SinaAuthListener();
                }

                // The result comes back through listenActivityResult, then authorizeCallBack, then
                // SinaAuthListener.onComplete.
                mSinaSsoHandler.authorize(mSinaAuthListener);
                break;
            case 1:
                if (mTencentAuthApi == null) {
                    mTencentAuthApi = Tencent.createInstance("YOUR_QQ_APP_ID", mActivity);
                }
                if (mTencentAuthListener == null) {
                    mTencentAuthListener = new TencentAuthListener();
                }
                // The QQ result is delivered to mTencentAuthListener, which listenActivityResult
                // also passes to Tencent.handleResultData.
                mTencentAuthApi.login(mActivity, "get_user_info,get_info", mTencentAuthListener);
                break;
            case 3:
                if (mWxLoginApi == null) {
                    mWxLoginApi = WXAPIFactory.createWXAPI(mActivity, "YOUR_WX_APP_ID", true);
                }
                // The install check comes after the API is created, so a missing app still leaves
                // mWxLoginApi set for the next call.
                if (!mWxLoginApi.isWXAppInstalled()) {
                    Toast.makeText(mActivity, "您尚未安装微信，请先安装微信", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The app is registered with WeChat again on every login, right before the request
                // is sent.
                mWxLoginApi.registerApp("YOUR_WX_APP_ID");
                final SendAuth.Req wxReqForCode = new SendAuth.Req();
                wxReqForCode.scope = "snsapi_userinfo";
                // The request state carries SnsID. A broadcast with the resulting code is accepted
                // only if it brings this value back as INTENT_KEY_SNS_ID.
                wxReqForCode.state = SnsID;
                wxReqForCode.transaction = "SNS_FLAG_LOGIN";
                // No dialog is shown yet; the receiver shows it when the code arrives.
                mWxLoginApi.sendReq(wxReqForCode);
                break;
        }
    }

    /**
     * 新浪回调函数
     */
    private class SinaAuthListener implements WeiboAuthListener {
        @Override
        public void onComplete(Bundle values) {
            Oauth2AccessToken mAccessToken = Oauth2AccessToken.parseAccessToken(values);
            // With an invalid session no login task starts. The toast shows the "code" entry of
            // the returned bundle, which may be null.
            if (mAccessToken.isSessionValid()) {
                progressDialog.show();
                loginBySina(mAccessToken.getToken(), mAccessToken.getUid(), String.valueOf(mAccessToken.getExpiresTime()));
            } else {
                String code = values.getString("code");
                Toast.makeText(mActivity, "签名不正确,code:" + code, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * A cancel is silent; no dialog has been shown at this point.
         */
        @Override
        public void onCancel() {
        }

        @Override
        public void onWeiboException(WeiboException e) {
            Toast.makeText(mActivity, "微博登录失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * QQ回调函数
     */
    private class TencentAuthListener implements IUiListener {
        @Override
        public void onComplete(Object o) {
            // A null result or an empty JSON object both end with the same failure toast and no
            // login.
            if (o == null) {
                Log.e(TAG, "返回值为null:" + String.valueOf(o == null));
                Toast.makeText(mActivity, "腾讯登陆失败", Toast.LENGTH_SHORT).show();
                return;
            }
            // The cast requires the SDK's result to be a JSONObject.
            JSONObject jsonObject = (JSONObject) o;
            if (jsonObject != null && jsonObject.length() == 0) {
                Log.e(TAG, "jsonObject长度:" + String.valueOf(jsonObject.length()));
                Toast.makeText(mActivity, "腾讯登陆失败", Toast.LENGTH_SHORT).show();
                return;
            }
            progressDialog.show();
            try {
                // getString throws JSONException when a key is missing. The catch below turns that
                // into the failure toast.
                String access_token = jsonObject.getString("access_token");
                String openid = jsonObject.getString("openid");
                String expires_in = jsonObject.getString("expires_in");
                if (!TextUtils.isEmpty(access_token) && !TextUtils.isEmpty(openid) && !TextUtils.isEmpty(expires_in)) {
                    // The token and openid are stored on the SDK instance because snsAuthHandler
                    // later builds UserInfo from mTencentAuthApi.getQQToken().
                    mTencentAuthApi.setAccessToken(access_token, expires_in);
                    mTencentAuthApi.setOpenId(openid);
                    loginByQQ(access_token, openid, expires_in);
                } else {
                    Toast.makeText(mActivity, "获取QQ登陆信息失败", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Toast.makeText(mActivity, "腾讯登陆失败", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onError(UiError uiError) {
            Toast.makeText(mActivity, "腾讯登陆失败", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel() {
        }
    }

    /**
     * The second QQ step. It holds the server login bundle, adds NICKNAME and forwards it to the
     * activity. The context and scope arguments are not kept.
     */
    private class QQUserInfoListener implements IUiListener {

        private Bundle bundle;

        public QQUserInfoListener(Context mContext, String mScope, Bundle bundle) {
            this.bundle = bundle;
        }

        @Override
        public void onComplete(Object o) {
            Object response = o;
            if (response == null || TextUtils.isEmpty(response.toString())) {
                Toast.makeText(mActivity, "获取的昵称失败", Toast.LENGTH_SHORT).show();
            }
            String nickname = "";
            String result = String.valueOf(response);
            JsonParser jsonParser = new JsonParser();
            try {
                // Any parse failure, or a missing nickname field, leaves nickname as the empty
                // string, and the bundle is still forwarded.
                nickname = jsonParser.parse(result).getAsJsonObject().get("nickname").getAsString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            bundle.putString("NICKNAME", nickname);
            progressDialog.dismiss();
            // The original login bundle, now with NICKNAME added, is what the activity receives
            // under TASK_LOGIN.
            MessageTools.getInstance().sendMessage(mActivity.handler, bundle, TaskInterface.TASK_LOGIN);
        }

        @Override
        public void onError(UiError uiError) {
            progressDialog.dismiss();

            // A new bundle replaces the server login result. The activity sees state 1 with this
            // message, even though the server login itself returned state 2.
            Bundle errorBundle = new Bundle();
            errorBundle.putInt("LoginActionSate", 1);
            errorBundle.putString("LoginActionMSG", "获取QQ昵称失败");
            MessageTools.getInstance().sendMessage(mActivity.handler, errorBundle, TaskInterface.TASK_LOGIN);
        }

        @Override
        public void onCancel() {
        }
    }

    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * created SNSAuth.
     */
    private class snsAuthHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            switch (msg.what) {
                case TaskInterface.TASK_LOGIN:
                    // getInt returns 0 when the key is absent, which is the same value as the
                    // Weibo platform code.
                    int platfrom = bundle.getInt("PLATFROM");

                    // QQ登录成功后还需获取昵称
                    if (bundle.getInt("LoginActionSate") == 2 && platfrom == 1) {
                        // For a QQ success the dialog stays up and nothing is forwarded until
                        // QQUserInfoListener answers.
                        UserInfo mUserInfo = new UserInfo(mActivity, mTencentAuthApi.getQQToken());
                        mUserInfo.getUserInfo(new QQUserInfoListener(mActivity, "get_simple_userinfo", bundle));
                    } else {
                        // Every other outcome, including QQ failures, is forwarded unchanged under
                        // msg.what.
                        progressDialog.dismiss();
                        MessageTools.getInstance().sendMessage(mActivity.handler, bundle, msg.what);
                    }
                    break;
            }
        }
    }
}
