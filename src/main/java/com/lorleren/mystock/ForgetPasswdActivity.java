/*
 * Resets a forgotten password over SMS using two requests on the shared handler. Requesting a code
 * (task 57) first checks the phone format. A successful reply stores the code and phone returned
 * by the server and starts a one-second countdown that keeps the code button disabled until it
 * ends. Resetting (task 58) needs a received code, a typed code equal to it and a valid new
 * password, then sends the stored phone, code and password. Reply state 3 logs success and leaves
 * the screen. Analytics events record entering, cancelling and succeeding.
 */
package com.lorleren.mystock;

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
import com.lorleren.tools.StringUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class ForgetPasswdActivity extends BaseActivity implements View.OnClickListener {
	
	private EditText et_phone ;
	
	private EditText et_confirmCode;
	
	private LinearLayout ll_confirmCodeBtn ;
	
	private TextView tv_confirmCode ;
	
	private EditText et_newPasswd ;
	
	/**
	 * Seconds left in the countdown; the runnable decrements it and re-enables the button when it
	 * reaches 0.
	 */
	private long smsRemainTime;// 离短信过期的剩余时间
	private Runnable smsRemainTimer;// 短信过期时间计时器
	
	private String confirmCode ;
	
	private String phone ;
	
	private CustomProgressDialog progressDialog ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forget_passwd_main) ;
		
		findViewById(R.id.ll_back).setOnClickListener(this) ;
		findViewById(R.id.ll_resetPasswdBtn).setOnClickListener(this) ;
		
		et_phone = (EditText)findViewById(R.id.et_phone) ;
		et_confirmCode = (EditText)findViewById(R.id.et_confirmCode) ;
		ll_confirmCodeBtn = (LinearLayout)findViewById(R.id.ll_confirmCodeBtn) ;
		ll_confirmCodeBtn.setOnClickListener(this) ;
		tv_confirmCode = (TextView)findViewById(R.id.tv_confirmCode) ;
		
		et_newPasswd = (EditText)findViewById(R.id.et_newPasswd) ;
		
		progressDialog = new CustomProgressDialog(this, true) ;
		progressDialog.setMessage("请稍候..") ;
		
		// 短信验证码倒计时
		smsRemainTime = 0 ;
		// Each run subtracts one second and reposts itself after 1000 ms while time remains; at 0
		// it restores the button text, clickability and background. Starting at 3, the label reads
		// 2, then 1, then the button is re-enabled.
		smsRemainTimer = new Runnable(){
			public void run() {
				smsRemainTime -- ;
				if(smsRemainTime > 0){
					tv_confirmCode.setText(smsRemainTime + "秒") ;
					handler.postDelayed(this, 1000);
				}else{
					tv_confirmCode.setText("获取验证码") ;
					ll_confirmCodeBtn.setClickable(true) ;
					ll_confirmCodeBtn.setBackgroundResource(R.drawable.confirm_code_sharp) ;
				}
			}
		}; 
		
		MobclickAgent.onEvent(this, "Forget_Pwd_Enter") ;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.ll_back :
			MobclickAgent.onEvent(this, "Forget_Pwd_Cancel") ;
			exit() ;
			break ;
		case R.id.ll_confirmCodeBtn :
			String phone = String.valueOf(et_phone.getText()) ;
			String phoneError = StringUtil.getInstance().checkPhoneFormat(phone) ;
			if(!TextUtils.isEmpty(phoneError)){
				Toast.makeText(this, phoneError, Toast.LENGTH_SHORT).show() ;
				break ;
			}
			progressDialog.show() ;
			Map<String,Object> param = new HashMap<String, Object>() ;
			param.put(UserAction.PAGRAM_PHONE, phone) ;
			param.put(UserAction.PAGRAM_CONFIRMCODETYPE, UserAction.CONFIRMCODE_TYPE_FINDPW) ;
			UserAction getConfirmCode = new UserAction(57, handler) ;
			newTask(getConfirmCode, param) ;
			break ;
		case R.id.ll_resetPasswdBtn :
			// confirmCode is set only by a successful task 57 reply, so a reset before that is
			// refused.
			if(TextUtils.isEmpty(confirmCode)){
				Toast.makeText(this, "请先获取验证码", Toast.LENGTH_SHORT).show() ;
				break ;
			}
			String inputConfirmCode = String.valueOf(et_confirmCode.getText()) ;
			// The typed code must equal the code the server returned, compared exactly including
			// case and spaces.
			if(!confirmCode.equals(inputConfirmCode)){
				Toast.makeText(this, "验证码有误", Toast.LENGTH_SHORT).show() ;
				break ;
			}
			String newPasswd =  String.valueOf(et_newPasswd.getText()) ;
			String passwdError = StringUtil.getInstance().checkPassWordFormat(newPasswd) ;
			if(!TextUtils.isEmpty(passwdError)){
				Toast.makeText(this, passwdError, Toast.LENGTH_SHORT).show() ;
				break ;
			}
			progressDialog.show() ;
			Map<String,Object> resetParam = new HashMap<String, Object>() ;
			// Uses the phone returned with the code rather than the text box, so editing the phone
			// box after requesting a code does not change which account is reset.
			resetParam.put(UserAction.PAGRAM_PHONE, this.phone) ;
			resetParam.put(UserAction.PAGRAM_CONFIRMCODE, confirmCode) ;
			resetParam.put(UserAction.PAGRAM_PASSWD, newPasswd) ;
			UserAction resetPasswd = new UserAction(58, handler) ;
			newTask(resetPasswd, resetParam) ;
			break ;
		}
	}

	@Override
	public void handlerFunction(Message msg) {
		Bundle bundle = msg.getData() ;
		String retMsg ;
		switch(msg.what){
		case 57 :
			progressDialog.dismiss() ;
			// Any state other than 2 only shows the server message and leaves the button and
			// countdown untouched.
			if(bundle.getInt(UserAction.BUNDLE_KEY_STATE) != 2){
				retMsg = bundle.getString(UserAction.BUNDLE_KEY_MSG) ;
			}else{
				confirmCode = bundle.getString(UserAction.BUNDLE_KEY_DATA) ;
				phone = bundle.getString(UserAction.BUNDLE_KEY_PHONE) ;
				retMsg = "密码将通过短信发送到手机" ;
				// Converts the millisecond timeout to whole seconds; a timeout of 60000 would
				// start the count at 60.
				smsRemainTime = Constant.SMS_OVER_TIME / 1000;
				tv_confirmCode.setText(smsRemainTime + "秒");
				ll_confirmCodeBtn.setBackgroundResource(R.drawable.confirm_background) ;
				// The button stays unclickable so no new code can be requested until the countdown
				// ends.
				ll_confirmCodeBtn.setClickable(false) ;
				handler.postDelayed(smsRemainTimer, 1000);
			}
			Toast.makeText(this, retMsg, Toast.LENGTH_SHORT).show() ;
			break ;
		case 58 :
			progressDialog.dismiss() ;
			int resetState = bundle.getInt(UserAction.BUNDLE_KEY_STATE) ;
			String resetMsg = bundle.getString(UserAction.BUNDLE_KEY_MSG) ;
			// On state 3 the activity exits, and the server message is still shown as a toast in
			// both cases.
			if(resetState == 3){
				MobclickAgent.onEvent(this, "Forget_Pwd_Success") ;
				exit() ;
			}
			Toast.makeText(this, resetMsg, Toast.LENGTH_SHORT).show() ;
			break ;
		}
	}

}
