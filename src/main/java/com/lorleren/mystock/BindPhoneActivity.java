/*
 * Verifies a phone number by SMS code and returns it to the caller. Tapping the code button checks
 * the number, records it, and starts a UserAction tagged 57. On success, that reply stores the
 * code and starts a once-per-second countdown that keeps the button disabled. Tapping bind checks
 * the typed code, and checks that the number still matches the one the code was sent for, then
 * sets RESULT_OK. exit then returns the phone and code as extras, and otherwise returns only
 * RESULT_CANCELED.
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
import com.lorleren.tools.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class BindPhoneActivity extends BaseActivity implements View.OnClickListener {

	private EditText et_phone;
	private EditText et_confirmCode;
	private LinearLayout ll_confirmCodeBtn;
	private LinearLayout ll_bindPhone;
	private TextView tv_confirmCode;
	private Runnable smsRemainTimer;
	private long smsRemainTime;
	private CustomProgressDialog progressDialog;
	
	public static String BUNDLE_KEY_PHONE = "BUNDLE_KEY_PHONE";
	public static String BUNDLE_KEY_CONFIRMCODE = "BUNDLE_KEY_CONFIRMCODE";
	public int result_code; 
	
	private String confirmCode;
	private String phone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bind_phone_main);
		LinearLayout ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(this);

		et_phone = (EditText) findViewById(R.id.et_phone);
		et_confirmCode = (EditText) findViewById(R.id.et_confirmCode);
		ll_confirmCodeBtn = (LinearLayout) findViewById(R.id.ll_confirmCodeBtn);
		tv_confirmCode = (TextView) findViewById(R.id.tv_confirmCode);
		ll_bindPhone = (LinearLayout) findViewById(R.id.ll_bindPhone);

		ll_confirmCodeBtn.setOnClickListener(this);
		ll_bindPhone.setOnClickListener(this);
		
		smsRemainTime = 0l;
		// Each run subtracts one before testing. From 60, it shows 59 after the first second and
		// re-enables the button when the count reaches zero, about 60 seconds after the code
		// arrived.
		smsRemainTimer = new Runnable() { 
			@Override
			public void run() {
				smsRemainTime--;
				if(smsRemainTime > 0){
					tv_confirmCode.setText(smsRemainTime + "秒");
					handler.postDelayed(this, 1000);
				} else { 
					tv_confirmCode.setText("获取验证码");
					ll_confirmCodeBtn.setClickable(true);
					ll_confirmCodeBtn.setBackgroundResource(R.drawable.confirm_code_btn_border);
				}
			}
		};
		
		progressDialog = new CustomProgressDialog(this, true);
		progressDialog.setMessage("请稍候..");
		
		// Stays RESULT_CANCELED unless every bind check passes, so leaving by back returns no
		// data.
		result_code = RESULT_CANCELED;
	}  

	@Override
	public void handlerFunction(Message msg) {
		Bundle bundle = msg.getData();
		switch (msg.what) {
		case 57:
			progressDialog.dismiss();
			String confirmCodeMsg;
			int confirmCodeState = bundle.getInt(UserAction.BUNDLE_KEY_STATE);
			// Any state other than 2 toasts the server's message and leaves the button and timer
			// untouched.
			if (confirmCodeState != 2) {
				confirmCodeMsg = bundle.getString(UserAction.BUNDLE_KEY_MSG);
			} else {
				confirmCodeMsg = "验证码已下发到手机，请注意查收";
				this.confirmCode = bundle.getString(UserAction.BUNDLE_KEY_DATA);
				
				// Dividing by 1000 gives the count in one-second ticks, truncating: 60000 gives a
				// 60-tick countdown.
				smsRemainTime = Constant.SMS_OVER_TIME/1000;
				tv_confirmCode.setText(smsRemainTime + "秒"); 
				ll_confirmCodeBtn.setBackgroundResource(R.drawable.confirm_background);
				ll_confirmCodeBtn.setClickable(false);
				handler.postDelayed(smsRemainTimer, 1000);
			}
			Toast.makeText(this, confirmCodeMsg, Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			exit();
			break;
		case R.id.ll_confirmCodeBtn:
			String phone = String.valueOf(et_phone.getText());
			String phoneError = StringUtil.getInstance().checkPhoneFormat(phone);
			// checkPhoneFormat returns an error text, and an empty one means the number is
			// accepted.
			if(!TextUtils.isEmpty(phoneError)){
				Toast.makeText(this, phoneError, Toast.LENGTH_SHORT).show();
				break;
			}
			this.phone = phone;
			// Clearing the old code makes bind refuse until the new request succeeds.
			this.confirmCode = null;
			Map<String, Object> param = new HashMap<String, Object>();
			param.put(UserAction.PAGRAM_PHONE, phone);
			param.put(UserAction.PAGRAM_CONFIRMCODETYPE, UserAction.CONFIRMCODE_TYPE_BIND);
			UserAction getConfirmCode = new UserAction(57, handler);
			newTask(getConfirmCode, param);
			progressDialog.show();
			break;
		case R.id.ll_bindPhone:
			String inputConfirmCode = String.valueOf(et_confirmCode.getText());
			if(TextUtils.isEmpty(confirmCode)){
				Toast.makeText(this, "请先获取验证码", Toast.LENGTH_SHORT).show();
				break;
			}  
			if(!confirmCode.equals(inputConfirmCode)){
				Toast.makeText(this, "验证码不正确", Toast.LENGTH_SHORT).show();
				break;
			}
			String inputPhone = String.valueOf(et_phone.getText());
			String inputPhoneError = StringUtil.getInstance().checkPhoneFormat(inputPhone);
			if(!TextUtils.isEmpty(inputPhoneError)){
				Toast.makeText(this, inputPhoneError, Toast.LENGTH_SHORT).show();
				break;
			}
			// The this. prefix is needed because the phone declared in the code-button case is
			// still in scope here and shadows the field. The field holds the number the code was
			// requested for.
			if(!inputPhone.equals(this.phone)){
				Toast.makeText(this, "手机号已改变,请重新获取验证码", Toast.LENGTH_SHORT).show();
				et_confirmCode.setText("");
				break;
			}
			result_code = RESULT_OK;
			exit();
			break;
		default:
			break;
		}
	}

	@Override
	public void exit() {
		// Only a successful bind attaches the phone and code, and every other exit sends the bare
		// result code.
		if(result_code == RESULT_OK){ 
			Intent resultIntent = new Intent();
			resultIntent.putExtra(BUNDLE_KEY_CONFIRMCODE, confirmCode);
			resultIntent.putExtra(BUNDLE_KEY_PHONE, phone);
			setResult(result_code, resultIntent); 
		} else {
			setResult(result_code);
		}
		finish(); 
	}
}
