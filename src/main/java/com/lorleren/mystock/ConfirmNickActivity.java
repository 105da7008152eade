/*
 * Completes registration by letting the user confirm or edit a nickname, then submitting it with
 * the account details passed in the launching Intent. onCreate reads the starting nickname and
 * platform code. onClick checks the name and builds the request map from either third-party
 * credentials or a phone and password, then runs a UserAction task with code 38. handlerFunction
 * receives the reply for that code on the handler. On success it stores the logged-in user, logs a
 * per-platform analytics event, closes the stacked activities and opens MainActivity.
 */
package com.lorleren.mystock;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lorleren.action.UserAction;
import com.lorleren.component.BaseActivity;
import com.lorleren.component.CustomProgressDialog;
import com.lorleren.tools.StringUtil;
import com.lorleren.tools.TimeUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfirmNickActivity extends BaseActivity implements
		View.OnClickListener {
	
	/**
	 * Intent extra keys read in onCreate and onClick; callers must start this activity with these
	 * same constants.
	 */
	public static String PARAM_PLATFORM = "PARAM_PLATFORM" ;
	public static String PAGRAM_ACCOUNT = "PAGRAM_ACCOUNT" ;
	public static String PARAM_PASSWD = "PARAM_PASSWD" ;

	private EditText et_nick;

	private String nick;
	
	private int platFrom ;
	private Intent intent ;

	private CustomProgressDialog progressDialog ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.confirm_nick_main);
		
		intent = getIntent() ;
		nick = intent.getStringExtra("NICKNAME");
		// The value is -1 when the extra is missing, and any value other than 4, including -1,
		// takes the third-party branch in onClick.
		platFrom = intent.getIntExtra(PARAM_PLATFORM, -1);

		et_nick = (EditText) findViewById(R.id.et_nick);
		findViewById(R.id.ll_back).setOnClickListener(this);
		findViewById(R.id.ll_editBtn).setOnClickListener(this);
		findViewById(R.id.ll_registerBtn).setOnClickListener(this);
		progressDialog = new CustomProgressDialog(this, true);
		progressDialog.setMessage("请稍候..");

		if (!TextUtils.isEmpty(nick)) {
			et_nick.setText(nick);
		}
		
		et_nick.setFocusable(true);
		et_nick.requestFocus() ;
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			exit();
			break;
		case R.id.ll_editBtn:
			et_nick.setFocusable(true);
			et_nick.requestFocus() ;
			Editable content = et_nick.getText() ;
			et_nick.setSelection(content.length());
			break;
		case R.id.ll_registerBtn:
			// This local nick hides the field, so the submitted name is whatever is in the box
			// now, not the value passed in.
			String nick = String.valueOf(et_nick.getText()) ;
			// checkNickName returns an error text that is empty when the name passes; any
			// non-empty result stops the request.
			String nickError = StringUtil.getInstance().checkNickName(nick) ;
			if(!TextUtils.isEmpty(nickError)){
				Toast.makeText(this, nickError, Toast.LENGTH_SHORT).show() ;
				return ;
			}
			Map<String, Object> param = new HashMap<String, Object>();
			param.put(UserAction.PAGRAM_PLATFORM, platFrom); // 平台类型
			// Platform 4 sends the phone number and password extras; every other platform sends
			// the OPENID, ACCESSTOKEN and EXPIRESIN extras, which are null if the caller did not
			// supply them.
			if(platFrom != 4){
				String openId = intent.getStringExtra("OPENID") ;
				String accessToken = intent.getStringExtra("ACCESSTOKEN") ;
				String expiresIn = intent.getStringExtra("EXPIRESIN") ;
				param.put(UserAction.PAGRAM_OPENID, openId); // 用户OPENID
				param.put(UserAction.PAGRAM_NICKNAME, nick); // 用户昵称
				param.put(UserAction.PAGRAM_ACCESSTOKEN, accessToken); // ACCESSTOKEN
				param.put(UserAction.PAGRAM_EXPIRESIN, expiresIn); // ACCESSTOKEN过期时间
			}else{
				param.put(UserAction.PAGRAM_PHONE, intent.getStringExtra(PAGRAM_ACCOUNT)); // 手机号码
				param.put(UserAction.PAGRAM_NICKNAME, String.valueOf(nick)); // 昵称
				param.put(UserAction.PAGRAM_PASSWD, intent.getStringExtra(PARAM_PASSWD)); // 密码
			}
			progressDialog.show();
			// The code 38 is also the msg.what that handlerFunction matches, so the two must stay
			// equal.
			UserAction action = new UserAction(38,
					handler);
			newTask(action, param);
			break;
		default:
			break;
		}
	}

	@Override
	public void handlerFunction(Message msg) {
		Bundle bundle = msg.getData();
		switch (msg.what) {
		case 38:
			progressDialog.dismiss();
			// Only state 3 counts as success here; any other state shows the server message and
			// keeps the user on this screen.
			if (bundle.getInt(UserAction.BUNDLE_KEY_STATE) == 3) {
				long uid = bundle.getLong(UserAction.BUNDLE_KEY_UID);
				String nick = bundle
						.getString(UserAction.BUNDLE_KEY_NICKNAME);
				String userPic = "http://img.stockapp.example/imagecenter/face/" + uid + ".jpg?version="
						+ TimeUtils.getInstance().getServerCurrentTime() ;
				String token = bundle
						.getString(UserAction.BUNDLE_KEY_TOKEN);
				application.setLoginUser(uid, nick, userPic, token);
				int platform = bundle.getInt(UserAction.BUNDLE_KEY_PLATFORM) ;
				switch(platform){
				case 0 :
					MobclickAgent.onEvent(this,"Register_Sina") ;
					break ;
				case 3 :
					MobclickAgent.onEvent(this,"Register_Wx") ;
					break ;
				case 1 :
					MobclickAgent.onEvent(this,"Register_QQ") ;
					break ;
				case 4 :
					MobclickAgent.onEvent(this,"Register_Phone") ;
					break ;
				default :
					break ;
				}
				
				// 退出到登录前界面
				List<BaseActivity> activityList = ActivityManager.getInstance().getActivityList();
				// Walks from the top of the list down to index 1 and finishes each activity there,
				// leaving index 0 alive; this activity is finished separately after MainActivity
				// starts.
				for(int i=activityList.size()-1;i>0;i--){
					BaseActivity baseActivity = activityList.get(i) ;
					baseActivity.finish() ;
				}
				Intent mainIntent = new Intent(this,MainActivity.class);
				startActivity(mainIntent);
				finish() ;
			} else {
				String errorMsg = bundle.getString(UserAction.BUNDLE_KEY_MSG);
				Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

}
