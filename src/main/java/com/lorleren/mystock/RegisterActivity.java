/*
 * Registers a user by phone. The get-password button checks the number and sends a UserAction
 * request under message code 57; a successful reply stores the phone and the server-issued
 * password and starts a resend countdown. The register button then compares the typed password
 * with the stored one and opens ConfirmNickActivity with the account, the password and platform
 * code 4. The social buttons start SNSAuth logins, whose activity results are forwarded from
 * onActivityResult; a message with code 22 then logs the user in, goes to nickname confirmation or
 * shows an error.
 */
package com.lorleren.mystock;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorleren.action.UserAction;
import com.lorleren.component.BaseActivity;
import com.lorleren.component.CustomProgressDialog;
import com.lorleren.tools.Constant;
import com.lorleren.tools.SNSAuth;
import com.lorleren.tools.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 注册界面
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {
	private static String TAG = "RegisterActivity";
	private EditText et_phone;
	private LinearLayout ll_registerBtn;
	private EditText et_passwd;
	private LinearLayout ll_getPasswdBtn;
	private String phone;
	private String passwd;
	private TextView tv_getPass;
	private SNSAuth snsAuth;
	private CustomProgressDialog progressDialog;
	/**
	 * Seconds left before the get-password button is re-enabled; smsRemainTimer decrements it once
	 * per second on the activity's handler.
	 */
	private long smsRemainTime;
	private Runnable smsRemainTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_main);

		smsRemainTime = 0;
		smsRemainTimer = new Runnable() {
			@Override
			public void run() {
				// Decrements before testing, so starting from N the label shows N-1 after one
				// second, and the button comes back at zero, N seconds after the request.
				smsRemainTime--;
				if (smsRemainTime > 0) {
					tv_getPass.setText(smsRemainTime + "秒");
					handler.postDelayed(this, 1000);
				} else {
					tv_getPass.setText("获取密码");
					ll_getPasswdBtn.setClickable(true);
					ll_getPasswdBtn
							.setBackgroundResource(R.drawable.confirm_code_sharp);
				}
			}
		};

		TextView tv_login = (TextView) findViewById(R.id.tv_login);
		tv_login.setOnClickListener(this);

		ll_getPasswdBtn = (LinearLayout) findViewById(R.id.ll_getPasswdBtn);
		ll_getPasswdBtn.setOnClickListener(this);
		tv_getPass = (TextView) findViewById(R.id.tv_getpasswd);

		et_phone = (EditText) findViewById(R.id.et_phone);
		et_passwd = (EditText) findViewById(R.id.et_passwd);
		ll_registerBtn = (LinearLayout) findViewById(R.id.ll_registerBtn);
		ll_registerBtn.setOnClickListener(this);
		LinearLayout ll_snsLogin = (LinearLayout) findViewById(R.id.ll_snsRegister);
		for (int i = 0; i < ll_snsLogin.getChildCount(); i++) {
			View v = ll_snsLogin.getChildAt(i);
			v.setOnClickListener(this);
		}
		snsAuth = new SNSAuth(this);
		progressDialog = new CustomProgressDialog(this, false);
		progressDialog.setMessage("请稍候..");

	}

	@Override
	public void handlerFunction(Message msg) {
		Bundle bundle=msg.getData();
		switch (msg.what) {
		case 22:
			progressDialog.dismiss();
			int state = bundle.getInt("LoginActionSate");
			// State 3 stores the login, finishes every activity in the manager's list except the
			// one at index 0, then opens MainActivity and closes this screen.
			if(state == 3){
				application.setLoginUser(bundle.getLong("UID"), bundle.getString("NICKNAME"),
						bundle.getString("BUNDLE_KEY_USERPIC"), bundle.getString("BUNDLE_KEY_TOKEN"));
				List<BaseActivity>activityList = ActivityManager.getInstance().getActivityList();
				for(int i=activityList.size()-1;i>0;i--){
					BaseActivity baseActivity = activityList.get(i);
					baseActivity.finish();
				}
				Intent mainIntent=new Intent(this,MainActivity.class);
				startActivity(mainIntent);
				finish();
			}else if(state == 2){
				int loginPlatForm = bundle.getInt("PLATFROM");
				Intent confirmNick = new Intent(this,ConfirmNickActivity.class);
				confirmNick.putExtras(bundle);
				confirmNick.putExtra(ConfirmNickActivity.PARAM_PLATFORM, loginPlatForm);
				startActivity(confirmNick);
			}else{
				String errorMessage = bundle.getString("LoginActionMSG");
				Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
			}
			break;
		case 57:
			progressDialog.dismiss();
			int getPasswdState = bundle.getInt(UserAction.BUNDLE_KEY_STATE);
			String getPasswdMsg = bundle.getString(UserAction.BUNDLE_KEY_MSG);
			// Only state 2 starts the countdown; any other state just shows the server's message.
			if (getPasswdState == 2) {
				// Registration later uses these fields, not the text boxes, so editing the phone
				// box after this reply does not change the account that is sent.
				phone = bundle.getString(UserAction.BUNDLE_KEY_PHONE);
				passwd = bundle.getString(UserAction.BUNDLE_KEY_DATA);
				getPasswdMsg = "密码将通过短信发送到手机.";
				smsRemainTime = Constant.SMS_OVER_TIME / 1000L;
				tv_getPass.setText(smsRemainTime + "秒");
				ll_getPasswdBtn
						.setBackgroundResource(R.drawable.confirm_background);
				ll_getPasswdBtn.setClickable(false);
				handler.postDelayed(smsRemainTimer, 1000);
			}
			Toast.makeText(this, getPasswdMsg, Toast.LENGTH_SHORT).show();

			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_registerBtn:
			// Blocks registration until a get-password reply has set passwd.
			if (TextUtils.isEmpty(passwd)) {
				Toast.makeText(this, "请先获取密码", Toast.LENGTH_SHORT).show();
				return;
			}
			String inputPasswd = String.valueOf(et_passwd.getText());
			if (!passwd.equals(inputPasswd)) {
				Toast.makeText(this, "输入的密码有误", Toast.LENGTH_SHORT).show();
				return;
			}
			Intent confirmNick = new Intent(this, ConfirmNickActivity.class);
			confirmNick
					.putExtra(ConfirmNickActivity.PAGRAM_ACCOUNT, String.valueOf(this.phone));
			confirmNick.putExtra(ConfirmNickActivity.PARAM_PASSWD,
					String.valueOf(passwd));
			confirmNick.putExtra(ConfirmNickActivity.PARAM_PLATFORM, 4);
			startActivity(confirmNick);
			break;
		case R.id.tv_login:
			exit();
			break;
		case R.id.ll_getPasswdBtn:
			// This local phone shadows the field; the field is set only from the server reply.
			String phone = String.valueOf(et_phone.getText());
			String phoneError = StringUtil.getInstance().checkPhoneFormat(
					phone);
			if (!TextUtils.isEmpty(phoneError)) {
				Toast.makeText(this, phoneError, Toast.LENGTH_SHORT)
						.show();
			} else {
				progressDialog.show();
				// 提交服务器申请获取密码
				Map<String, Object> param = new HashMap<String, Object>();
				param.put(UserAction.PAGRAM_PHONE, phone);
				param.put(UserAction.PAGRAM_CONFIRMCODETYPE,
						UserAction.CONFIRMCODE_TYPE_PASSWD);
				// Created with 57, the same code that handlerFunction switches on for the reply.
				UserAction getPasswd = new UserAction(57, handler);
				newTask(getPasswd, param);
			}
			break;
		case R.id.ll_wxRegister:
			snsAuth.loginBySns(3);
			break;
		case R.id.ll_sinaRegister:
			snsAuth.loginBySns(0);
			break;
		case R.id.ll_qqRegister:
			snsAuth.loginBySns(1);
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is passed to SNSAuth, which receives the callbacks for the social logins
		// started in onClick.
		snsAuth.listenActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismissed here so the dialog does not outlive the activity's window.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		snsAuth.onDestroy();
	}

	@Override
	public String getTag() {
		return TAG;
	}
}
