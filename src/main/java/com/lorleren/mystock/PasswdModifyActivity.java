/*
 * Changes the user's password, or sets one when the starting intent says none exists. The click
 * handler checks the format of both fields with StringUtil and checks that they differ, then sends
 * UserAction task 59. handlerFunction always shows the result message. On state 3 it stores the
 * returned token in the logged-in user and closes the screen.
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
import com.lorleren.bean.User;
import com.lorleren.component.BaseActivity;
import com.lorleren.tools.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class PasswdModifyActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Intent extra: false hides the old-password row and skips every check on that field; a
	 * missing extra counts as true.
	 */
	public static String PARAM_HASPASSWD = "PARAM_HASPASSWD";
	private boolean hasPasswd;
	
	private EditText et_oldPasswd;
	private EditText et_newPasswd;
	private LinearLayout ll_oldPassswd;
	private TextView tv_separator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.password_modify);
		Intent intent = getIntent();
		hasPasswd = intent.getBooleanExtra(PasswdModifyActivity.PARAM_HASPASSWD,
				true);

		LinearLayout ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(this);

		this.et_oldPasswd = (EditText) findViewById(R.id.et_oldPasswd);
		this.et_newPasswd = (EditText) findViewById(R.id.et_newPasswd);

		LinearLayout ll_passwdModify = (LinearLayout) findViewById(R.id.ll_passwdModify);
		ll_passwdModify.setOnClickListener(this);

		ll_oldPassswd = (LinearLayout) findViewById(R.id.ll_oldPasswd);
		tv_separator = (TextView) findViewById(R.id.tv_separator);

		// With no current password, the old field and its separator are hidden.
		if (!hasPasswd) {
			ll_oldPassswd.setVisibility(LinearLayout.GONE);
			tv_separator.setVisibility(TextView.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		String toastMsg;
		switch (v.getId()) {
		case R.id.ll_back:
			exit();
			break;
		case R.id.ll_passwdModify:
			String oldPasswd = String.valueOf(et_oldPasswd.getText());
			// checkPassWordFormat returns an error text that is empty when the format is fine; the
			// prefix 旧 or 新 says which field failed.
			String oldPasswdError = StringUtil.getInstance()
					.checkPassWordFormat(oldPasswd);
			// 原密码错误
			if ((hasPasswd && (!TextUtils.isEmpty(oldPasswdError)))) {
				toastMsg = "旧" + oldPasswdError;
				Toast.makeText(this, toastMsg, Toast.LENGTH_SHORT).show();
				break;
			}

			String newPasswd = String.valueOf(et_newPasswd.getText());
			String passwError = StringUtil.getInstance().checkPassWordFormat(
					newPasswd);

			if (!TextUtils.isEmpty(passwError)) {
				// 新密码错误
				toastMsg = "新" + passwError;
				Toast.makeText(this, toastMsg, Toast.LENGTH_SHORT).show();
				break;
			}

			// This comparison applies only when there is an old password to compare against.
			if (hasPasswd && newPasswd.equals(oldPasswd)) {
				Toast.makeText(this, "新密码和旧密码不能一样", Toast.LENGTH_SHORT).show();
				break;
			}
			Map<String, Object> param = new HashMap<String, Object>();
			// The old field's text is sent even when its row is hidden.
			param.put(UserAction.PAGRAM_OLDPASSWD, oldPasswd);
			param.put(UserAction.PAGRAM_NEWPASSWD, newPasswd);
			UserAction chanagePasswd = new UserAction(
					59, handler);
			newTask(chanagePasswd, param);
			break;
		default:
			break;
		}

	}

	@Override
	public void handlerFunction(Message msg) {
		Bundle bundle = msg.getData();
		int modifyState;
		String chanageMsg;
		switch (msg.what) {
		case 59:
			modifyState = bundle.getInt(UserAction.BUNDLE_KEY_STATE);
			chanageMsg = bundle.getString(UserAction.BUNDLE_KEY_MSG);
			Toast.makeText(this, chanageMsg, Toast.LENGTH_SHORT).show();
			// State 3 carries a new token, which is copied into the login user and saved with
			// updateUserInfo before the screen exits.
			if (modifyState == 3) {
				String token = bundle
						.getString(UserAction.BUNDLE_KEY_TOKEN);
				User loginUser = application.getLoginUser();
				loginUser.setToken(token);
				application.updateUserInfo(loginUser);
				this.exit();
			}
			break;
		default:
			break;
		}

	}

}
