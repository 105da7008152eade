/*
 * Lets the user link or unlink external login accounts (Sina Weibo, QQ, WeChat) and a phone
 * number, listed from the SnsBean list passed in the launching Intent. handlerFunction dispatches
 * on msg.what for list clicks, dialog buttons and the results its comments label as bind, unbind
 * and set-password results. Binding has two stages: a platform callback (SSO listener,
 * onActivityResult or the WeChat broadcast) puts credentials into a map and calls bindSns, which
 * only opens the password dialog. The bind request is sent once that password is confirmed.
 * Unbinding keeps the chosen platform in unBindPlatform from the confirm dialog until the result
 * arrives. The WeChat receiver is registered in onCreate and unregistered in exit.
 */
package com.lorleren.mystock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorleren.action.UserAction;
import com.lorleren.bean.SnsBean;
import com.lorleren.component.BaseActivity;
import com.lorleren.component.CustomConfigureDialog;
import com.lorleren.component.CustomProgressDialog;
import com.lorleren.component.SnsListAdapter;
import com.lorleren.tools.Constant;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class BindSnsActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Intent extra key for the Serializable List<SnsBean> that becomes the adapter's data.
	 */
	public static String PARAM_SNSLIST = "PARAM_SNSLIST";
	/**
	 * Intent extra key for whether the account already has a password; it defaults to true when
	 * absent, so no set-password prompt is shown.
	 */
	public static String PARAM_HASPASSWD = "PARAM_HASPASSWD";

	/**
	 * Bundle key telling the password dialog's confirm and cancel handlers (what 45 and 46) which
	 * of the two PASSWD_DIALOG_ORDER values started it.
	 */
	public static String BUNDLE_KEY_ORDER = "BUNDLE_KEY_ORDER";
	/**
	 * Bundle key under which the pending bind parameter map rides through the password dialog and
	 * back into handlerFunction.
	 */
	public static String BUNDLE_KEY_ACTIONPARAM = "BUNDLE_KEY_ACTIONPARAM";
	
	//广播名称和intent传递的参数的key
	public static String BROCAST_WXBIND = "WXBIND";
	public static String INTENT_KEY_WXTOKEN = "WXTOKEN";

	private WeiboAuth mSinaBindApi;
	private SsoHandler mSinaSsoHandler;
	/**
	 * Request code matched in onActivityResult so the result can be handed to
	 * mSinaSsoHandler.authorizeCallBack.
	 */
	private final int SINA_AUTH_REQUESTCODE = 32973;
	private SinaBindListener mSinaBindListener;

	private Tencent mTencentBindApi;
	private TencentBindListener mTencentBindListener;
	/**
	 * Request code under which the QQ login result is routed to Tencent.handleResultData in
	 * onActivityResult.
	 */
	private final int QQ_AUTH_REQUESTCODE = 10100;
	
	private IWXAPI mWxBindApi;
	private WxBindBroadReceiver mWxBroadCastReceiver;
	
	private final int PHONE_REQUEST_CODE = 1;

	private ListView lv_sns;
	private SnsListAdapter adapter;

	private CustomPasswdDialog passwdDialog;
	private CustomProgressDialog progressDialog;
	private CustomConfigureDialog unbindConfigureDialog;

	/**
	 * Platform waiting for unbind confirmation; -1 means none pending. It is set when the confirm
	 * dialog opens (what 2), read when the user confirms (what 70) and reset when the result
	 * arrives (what 62).
	 */
	private int unBindPlatform;

	/**
	 * Order marking the dialog as the initial set-password prompt; cancelling it closes the
	 * activity.
	 */
	private String PASSWD_DIALOG_ORDER_SETPASSWD = "PASSWD_DIALOG_SETPASSWDORDER";
	private String PASSWD_DIALOG_ORDER_CONFIRMPASSWD = "PASSWD_DIALOG_ORDER_CONFIRMPASSWD";

	/**
	 * Starts from the Intent and only turns true after a successful set-password result (what 59).
	 */
	private boolean hasPasswd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bind_sns_main);

		Intent intent = getIntent();
		// When false, the end of onCreate forces the set-password dialog before any binding can be
		// done.
		hasPasswd = intent.getBooleanExtra(PARAM_HASPASSWD, true);
		List<SnsBean> snsAccountList = (List<SnsBean>) intent
				.getSerializableExtra(PARAM_SNSLIST);

		unBindPlatform = -1;

		LinearLayout ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(this);

		lv_sns = (ListView) findViewById(R.id.lv_sns);
		adapter = new SnsListAdapter(BindSnsActivity.this, handler,
				snsAccountList);
		lv_sns.setDividerHeight(0);
		lv_sns.setAdapter(adapter);

		mWxBroadCastReceiver = new WxBindBroadReceiver();
		IntentFilter wxFilter = new IntentFilter();
		wxFilter.addAction(BROCAST_WXBIND);
		// From API 33 the receiver must declare its export state; not exported keeps it to
		// broadcasts from this app. Older versions require senders to hold
		// Constant.PERMISSION_INTERNAL_BROADCAST instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mWxBroadCastReceiver, wxFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mWxBroadCastReceiver, wxFilter, Constant.PERMISSION_INTERNAL_BROADCAST, null);
		}
		
		progressDialog = new CustomProgressDialog(this, true);
		progressDialog.setMessage("请稍候..");

		unbindConfigureDialog = new CustomConfigureDialog(this, true, handler);
		unbindConfigureDialog.setMessage(R.layout.unbind_configure_dialog_message);
		unbindConfigureDialog.setPositiveText("解绑");

		// the password dialog is also needed to confirm every binding
		passwdDialog = new CustomPasswdDialog(this, handler, false);
		// Only the set-password order is put in this bundle, so what 45 sends a set-password
		// request and what 46 exits the activity.
		if (!hasPasswd) {
			passwdDialog.setMessage("请设置爱股说账号密码");
			Bundle bundle = new Bundle();
			bundle.putString(BUNDLE_KEY_ORDER, PASSWD_DIALOG_ORDER_SETPASSWD);
			passwdDialog.show(bundle);
		}// if
	}

	@Override
	public void handlerFunction(Message msg) {
		Bundle bundle = msg.getData();
		// Cases 1, 2, 45, 46, 47 and 70 come from the adapter and dialogs. Cases 59, 61 and 62
		// carry UserAction results and dismiss progressDialog, which was shown before the task
		// started.
		switch (msg.what) {
		case 1: // bind the chosen platform
			int bindPlatform = bundle.getInt(SnsListAdapter.BUNDLE_KEY_PLATFORM);

			// Platform codes used throughout are 0 Sina, 1 QQ, 3 WeChat and 4 phone; any other
			// value does nothing here.
			switch (bindPlatform) {
			case 0: // sina
				// API objects and listeners are created lazily on first use and reused afterwards,
				// so onActivityResult finds the same handler and listener that started the login.
				if (mSinaBindApi == null) {
					mSinaBindApi = new WeiboAuth(BindSnsActivity.this,
							"YOUR_WEIBO_APP_KEY",
							"https://api.weibo.com/oauth2/default.html",
							"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
				}
				if (mSinaSsoHandler == null) {
					mSinaSsoHandler = new SsoHandler(BindSnsActivity.this,
							mSinaBindApi);
				}

				if (mSinaBindListener == null) {
					mSinaBindListener = new SinaBindListener();
				}
				mSinaSsoHandler.authorize(mSinaBindListener);

				break;
			case 1: // qq
				if (mTencentBindApi == null) {
					mTencentBindApi = Tencent.createInstance("YOUR_QQ_APP_ID", this);
				}

				if (mTencentBindListener == null) {
					mTencentBindListener = new TencentBindListener();
				}

				mTencentBindApi.login(this, "get_user_info,get_info", mTencentBindListener);

				break;
			case 3: // wechat
				if(mWxBindApi==null){
					mWxBindApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID",true);
				}
				
				// Without the WeChat app no request is sent, and the break leaves only the inner
				// switch, ending this case.
				if(!mWxBindApi.isWXAppInstalled()){
					Toast.makeText(this, "请安装微信", Toast.LENGTH_SHORT).show();
					break;
				}
		        mWxBindApi.registerApp("YOUR_WX_APP_ID");
		        
		        SendAuth.Req wxBindReqForCode = new SendAuth.Req();
		        wxBindReqForCode.scope = "snsapi_userinfo";
		        wxBindReqForCode.state = "wechatLogin";
		        // WeChat's answer is not delivered here; this activity only acts on the token that
		        // later arrives through the BROCAST_WXBIND broadcast.
		        wxBindReqForCode.transaction = "SNS_FLAG_BIND";
		        mWxBindApi.sendReq(wxBindReqForCode);
				
				break;
			case 4: // phone
				Intent bindPhoneIntent = new Intent(BindSnsActivity.this, BindPhoneActivity.class);
				startActivityForResult(bindPhoneIntent, PHONE_REQUEST_CODE);
				
				break;
			}// switch

			break;
		case 2: // ask before unbinding the chosen platform
			// Kept in the field because the confirm button (what 70) brings back no platform of
			// its own.
			unBindPlatform = bundle.getInt(SnsListAdapter.BUNDLE_KEY_PLATFORM);
			String unbindDialogMessage=null;
			
			switch (unBindPlatform) {
			case 0:
				unbindDialogMessage = "解绑以后将无法用新浪登陆爱股说,,确认解绑吗？";
				break;
			case 1:
				unbindDialogMessage = "解绑以后将无法用QQ登陆爱股说,,确认解绑吗？";
				break;
			case 3:
				unbindDialogMessage = "解绑以后将无法用微信登陆爱股说,确认解绑吗？";
				break;
			// Phone numbers cannot be unbound, so the method returns before the dialog opens;
			// unBindPlatform is still left at 4.
			case 4:
				Toast.makeText(this, "暂不支持手机解除绑定", Toast.LENGTH_SHORT).show();
				return;
			}
			
			View unbindMessageView = unbindConfigureDialog.getMessgetView();
			TextView tv_unbindMessage = (TextView)unbindMessageView.findViewById(R.id.tv_unbindMesage);
			tv_unbindMessage.setText(unbindDialogMessage);
			unbindConfigureDialog.show();
			break;
		case 70: // unbinding confirmed
			unbindConfigureDialog.dismiss();
			progressDialog.show();
			
			Map<String, Object> unbindParam = new HashMap<String, Object>();
			// If no unbind was chosen first, this sends -1.
			unbindParam.put(UserAction.PAGRAM_PLATFORM, unBindPlatform);
			UserAction unbindAction = new UserAction(62,
					handler);
			newTask(unbindAction, unbindParam);
			break;
		case 45: // password dialog confirmed
			progressDialog.show();

			// A null order counts as a bind confirmation. The retry dialog opened from what 61
			// stores no order, so it also lands in the bind branch.
			String positiveOrder = bundle.getString(BUNDLE_KEY_ORDER);

			String passwd = bundle.getString(CustomPasswdDialog.BUNDLE_KEY_PASSWD);
			if (PASSWD_DIALOG_ORDER_SETPASSWD.equals(positiveOrder)) {
				Map<String, Object> passwdParam = new HashMap<String, Object>();
				passwdParam.put(UserAction.PAGRAM_NEWPASSWD, passwd);
				UserAction setNewPasswd = new UserAction(59,
						handler);
				newTask(setNewPasswd, passwdParam);
			} else {
				// Precondition: in this branch the bundle must carry the map stored by bindSns or
				// by the what 61 retry, or the put below throws a NullPointerException.
				Map<String, Object> bindParam = (Map<String, Object>) bundle
						.getSerializable(BUNDLE_KEY_ACTIONPARAM);
				bindParam.put(UserAction.PAGRAM_PASSWD, passwd);
				UserAction bindAction = new UserAction(61, handler);
				newTask(bindAction, bindParam);
			}
			passwdDialog.dismiss();
			break;
		case 46: // password dialog cancelled
			String negativeOrder = bundle.getString(BUNDLE_KEY_ORDER);
			// Cancelling the mandatory set-password prompt closes the whole activity, while
			// cancelling a bind prompt just drops that pending bind.
			if (PASSWD_DIALOG_ORDER_SETPASSWD.equals(negativeOrder)) {
				exit();
			} else {
				passwdDialog.dismiss();
			}

			break;
		case 47: // show an error message
			String errorFormatMsg = bundle.getString("BUNDLE_KEY_ERRORMSG");
			Toast.makeText(this, errorFormatMsg, Toast.LENGTH_SHORT).show();
			break;
		case 61: // bind result
			progressDialog.dismiss();
			
			String bindMsg = bundle.getString(UserAction.BUNDLE_KEY_MSG);
			int bindState = bundle.getInt(UserAction.BUNDLE_KEY_STATE);
			
			// State 2 is success, -3 gives up with only the toast, and any other state reopens the
			// password dialog with the parameter map echoed in the result so the user can retry.
			if (bindState == 2) {
				String bindNick = bundle
						.getString(UserAction.BUNDLE_KEY_DATA);
				int bindSnsPlatform = bundle
						.getInt(UserAction.BUNDLE_KEY_PLATFORM);
				List<SnsBean> snsList = adapter.getSnsList();
				// Only the first SnsBean whose platform matches gets the new nickname; for
				// example, state 2 with platform 1 updates the QQ row and then redraws the list.
				for (SnsBean snsBean : snsList) {
					if (snsBean.getPlatForm() == bindSnsPlatform) {
						snsBean.setSnsAccount(bindNick);
						break;
					}
				}// for

				adapter.notifyDataSetChanged();
			}//if
			else if(bindState!=-3){
				Map<String, Object> bindParam = (Map<String, Object>) bundle
						.getSerializable(UserAction.BUNDLE_KEY_ACTIONPAGRAM);
				Bundle passwdBundle = new Bundle();
				passwdBundle.putSerializable(BUNDLE_KEY_ACTIONPARAM,
						(Serializable) bindParam);
				passwdDialog.show(passwdBundle);
			}// else if
			Toast.makeText(this, bindMsg, Toast.LENGTH_SHORT).show();
			
			break;
		case 62: // unbind result
			// Reset first so a later confirm without a fresh selection cannot reuse the old
			// platform.
			unBindPlatform = -1;
			progressDialog.dismiss();
			
			int unbindState = bundle.getInt(UserAction.BUNDLE_KEY_STATE);
			String unbindMsg = bundle.getString(UserAction.BUNDLE_KEY_MSG);
			
			if (unbindState == 2) {
				int unbindPlatform = bundle.getInt(UserAction.BUNDLE_KEY_PLATFORM);
				List<SnsBean> snsList = adapter.getSnsList();
				for(SnsBean snsBean:snsList){
					if(snsBean.getPlatForm()==unbindPlatform){
						// A null account is what marks the row as unbound after the list is
						// redrawn.
						snsBean.setSnsAccount(null);
						break;
					}
				}//for
				adapter.notifyDataSetChanged();
			}// if
			Toast.makeText(this, unbindMsg, Toast.LENGTH_SHORT).show();
			
			break;
		case 59: // set password result
			progressDialog.dismiss();
			String chanagePasswdMsg;
			
			int chanageState = bundle.getInt(UserAction.BUNDLE_KEY_STATE);
			// On failure the set-password dialog reopens at once, so a user without a password
			// stays prompted until it succeeds or they cancel and leave.
			if (chanageState == 2) {
				hasPasswd = true;
				chanagePasswdMsg = "设置密码成功";
			} else {
				chanagePasswdMsg = "密码设置失败";
				passwdDialog.setMessage("请设置爱股说账号密码");
				Bundle passwdBundle = new Bundle();
				passwdBundle.putString(BUNDLE_KEY_ORDER,
						PASSWD_DIALOG_ORDER_SETPASSWD);
				passwdDialog.show(passwdBundle);
			}
			Toast.makeText(this, chanagePasswdMsg, Toast.LENGTH_SHORT).show();

			break;
		}// switch
	}// handlerFunction

	/**
	 * Sends nothing by itself: it puts the credentials in the dialog bundle with the confirm
	 * order, and what 45 later adds the password and starts the bind action.
	 */
	private void bindSns(Map<String, Object> param) {
		Bundle bundle = new Bundle();
		bundle.putSerializable(BUNDLE_KEY_ACTIONPARAM, (Serializable) param);
		bundle.putString(BUNDLE_KEY_ORDER, PASSWD_DIALOG_ORDER_CONFIRMPASSWD);
		passwdDialog.setMessage("请输入爱股说密码");
		passwdDialog.show(bundle);
	}// bindSns

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case SINA_AUTH_REQUESTCODE:
			if (mSinaSsoHandler != null) {
				mSinaSsoHandler
						.authorizeCallBack(requestCode, resultCode, data);
			}
			break;
		case QQ_AUTH_REQUESTCODE:
			// The Tencent SDK is given only results with code 10101; other result codes for this
			// request are ignored.
			if (resultCode == 10101) {
				Tencent
						.handleResultData(data, mTencentBindListener);
			}
			break;
		case PHONE_REQUEST_CODE:
			// Cancelling the phone screen means no bind attempt; on success the phone number and
			// confirm code become a platform-4 bind.
			if(resultCode==RESULT_OK){
				String phone = data.getStringExtra(BindPhoneActivity.BUNDLE_KEY_PHONE);
				String confirmCode = data.getStringExtra(BindPhoneActivity.BUNDLE_KEY_CONFIRMCODE);
				
				Map<String, Object> param = new HashMap<String, Object>();
				
				param.put(UserAction.PAGRAM_PHONE, phone);
				param.put(UserAction.PAGRAM_CONFIRMCODE, confirmCode);
				param.put(UserAction.PAGRAM_PLATFORM, 4);
				
				bindSns(param);
			}
			break;
		}// switch
	}// onActivityResult

	private class WxBindBroadReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// The token is passed on as given, without a null check, and becomes a platform-3
			// bind.
			String token = intent.getStringExtra(INTENT_KEY_WXTOKEN);
			
			Map<String, Object> param = new HashMap<String, Object>();
			param.put(UserAction.PAGRAM_PLATFORM, 3);
			param.put(UserAction.PAGRAM_WXTOKEN, token);
			
			bindSns(param);
		}//onReceive
	}//class WxBindBroadReceiver
	
	private class SinaBindListener implements WeiboAuthListener {
		@Override
		public void onComplete(Bundle bundle) {
			// 从 Bundle 中解析 Token
			Oauth2AccessToken mAccessToken;
			mAccessToken = Oauth2AccessToken.parseAccessToken(bundle);

			// On a valid session the expiry from getExpiresTime is stored as a long, while the QQ
			// path stores expires_in as a String under the same key.
			if (mAccessToken.isSessionValid()) {
				String openId = mAccessToken.getUid();
				String accessToken = mAccessToken.getToken();
				long expires_in = mAccessToken.getExpiresTime();

				Map<String, Object> param = new HashMap<String, Object>();
				param.put(UserAction.PAGRAM_OPENID, openId);
				param.put(UserAction.PAGRAM_EXPIRESIN, expires_in);
				param.put(UserAction.PAGRAM_ACCESSTOKEN, accessToken);
				param.put(UserAction.PAGRAM_PLATFORM, 0);

				bindSns(param);
			} else {
				// The failure toast shows the "code" value from the callback bundle.
				String code = bundle.getString("code");
				String message = "签名不正确,code:" + code;
				Toast.makeText(BindSnsActivity.this, message, Toast.LENGTH_LONG)
						.show();
			}// else
		}// onComplete

		@Override
		public void onCancel() {

		}// onCancel

		@Override
		public void onWeiboException(WeiboException arg0) {

		}// onWeiboException
	}// class SinaBindListener

	private class TencentBindListener implements IUiListener {
		@Override
		public void onCancel() {

		}

		@Override
		public void onComplete(Object response) {
			// Each failure path shows the same "绑定QQ失败" toast: a null response, an empty JSON
			// object, a missing key (getString throws JSONException, caught below) or an empty
			// value.
			if (null == response) {
				Log.e(TAG, "返回值为null:" + String.valueOf(response == null));
				Toast.makeText(BindSnsActivity.this, "绑定QQ失败", Toast.LENGTH_SHORT)
						.show();
				return;
			}
			JSONObject jsonObject = (JSONObject) response;
			if (null != jsonObject && jsonObject.length() == 0) {
				Log.e(TAG, "jsonObject长度:" + String.valueOf(jsonObject.length()));
				Toast.makeText(BindSnsActivity.this, "绑定QQ失败", Toast.LENGTH_SHORT)
						.show();
				return;
			}
			try {
				String access_token = jsonObject.getString("access_token");
				String openid = jsonObject.getString("openid");
				String expires_in = jsonObject.getString("expires_in");
				if (TextUtils.isEmpty(access_token)
						|| TextUtils.isEmpty(openid)
						|| TextUtils.isEmpty(expires_in)) {
					Toast.makeText(BindSnsActivity.this, "绑定QQ失败",
							Toast.LENGTH_SHORT).show();
				} else {
					// The token and openid are also stored on the shared Tencent instance, not
					// only sent to the bind action.
					mTencentBindApi.setAccessToken(access_token, expires_in);
					mTencentBindApi.setOpenId(openid);

					Map<String, Object> param = new HashMap<String, Object>();
					param.put(UserAction.PAGRAM_OPENID, openid);
					param.put(UserAction.PAGRAM_ACCESSTOKEN, access_token);
					param.put(UserAction.PAGRAM_EXPIRESIN, expires_in);
					param.put(UserAction.PAGRAM_PLATFORM, 1);

					bindSns(param);
				}// else
			} catch (Exception e) {
				Toast.makeText(BindSnsActivity.this, "绑定QQ失败", Toast.LENGTH_SHORT)
				.show();
			}
		}

		@Override
		public void onError(UiError arg0) {
			Toast.makeText(BindSnsActivity.this, "绑定QQ失败", Toast.LENGTH_SHORT)
					.show();
		}

	}

	@Override
	public void exit() {
		// exit can run when the receiver is no longer registered, for example on a second call.
		// That case throws an IllegalArgumentException whose message contains "Receiver not
		// registered" and is ignored, while any other IllegalArgumentException is rethrown.
		try {
			unregisterReceiver(mWxBroadCastReceiver);
		} catch (IllegalArgumentException e) {
			if (!e.getMessage().contains("Receiver not registered")) {
				// Swallow the exception if it's the one we expect, rethrow
				// otherwise.
				throw e;
			}// if
		}// try
		super.exit();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The back row goes through exit, so the receiver is unregistered on this path too.
		case R.id.ll_back:
			exit();
			break;
		}//switch
	}//onClick
}// class BindSnsActivity
