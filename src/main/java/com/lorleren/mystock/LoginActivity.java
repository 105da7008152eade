/*
 * Login screen offering account login, registration, password recovery and third-party sign-in
 * through SNSAuth. Account login posts a LoginAction task whose reply arrives as message 22. State
 * 3 stores the user in the application and moves to MainActivity; state 2 forwards the reply to
 * nickname confirmation; any other state shows the returned message. SNSAuth is created in
 * onCreate, receives activity results and is destroyed in onDestroy. Pressing back sets isExit, so
 * onDestroy then ends the whole process.
 */
package com.lorleren.mystock;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorleren.action.LoginAction;
import com.lorleren.component.BaseActivity;
import com.lorleren.component.CustomProgressDialog;
import com.lorleren.tools.SNSAuth;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends BaseActivity implements OnClickListener {

    public static String TAG = "LoginActivity";
    private CustomProgressDialog progressDialog;

    private Intent intent;
    private EditText et_account;
    private EditText et_passwd;

    /**
     * Set only by the back key. When true, onDestroy kills the process after releasing the dialog
     * and SNSAuth.
     */
    private boolean isExit;//app退出

    private SNSAuth snsAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login);

        intent = getIntent();

        TextView tv_register = (TextView) findViewById(R.id.tv_register);
        tv_register.setOnClickListener(this);

        et_account = (EditText) findViewById(R.id.et_account);
        et_passwd = (EditText) findViewById(R.id.et_passwd);

        findViewById(R.id.ll_forgetPasswd).setOnClickListener(this);
        findViewById(R.id.ll_loginBtn).setOnClickListener(this);

        LinearLayout ll_snsAuth = (LinearLayout) findViewById(R.id.ll_snsLogin);
        // Every child of the SNS row gets this listener, but onClick acts only on the three ids it
        // knows.
        for (int i = 0; i < ll_snsAuth.getChildCount(); i++) {
            View v = ll_snsAuth.getChildAt(i);
            v.setOnClickListener(this);
        }

        snsAuth = new SNSAuth(this);

        progressDialog = new CustomProgressDialog(this, false);
        progressDialog.setMessage("\u8bf7\u7a0d\u5019..");
        
        MobclickAgent.onEvent(LoginActivity.this, "Auth_Enter");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The dialog is dismissed and SNSAuth released before any process kill below.
        if (progressDialog != null)
            progressDialog.dismiss();
        progressDialog = null;

        snsAuth.onDestroy();
        snsAuth = null;

        // Analytics is notified of the kill before System.exit(0) ends the process.
        if (isExit) {
            MobclickAgent.onKillProcess(getApplicationContext());
            System.exit(0);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_register:
                MobclickAgent.onEvent(LoginActivity.this, "Auth_Register_Action");
                Intent registerIntent = new Intent(this, RegisterActivity.class);
                startActivity(registerIntent);
                break;
            case R.id.ll_forgetPasswd:// 忘记密码
                Intent forgetPasswdIntent = new Intent(this, ForgetPasswdActivity.class);
                startActivity(forgetPasswdIntent);
                break;
            case R.id.ll_loginBtn:// 登录
                String account = String.valueOf(et_account.getText());
                // Empty text and the literal text "null" are both rejected; each check ends the
                // click with a toast.
                if (TextUtils.isEmpty(account) || "null".equals(account)) {
                    Toast.makeText(this, "\u8d26\u53f7\u4e0d\u80fd\u4e3a\u7a7a", Toast.LENGTH_SHORT).show();
                    break;
                }

                String passwd = String.valueOf(et_passwd.getText());
                if (TextUtils.isEmpty(passwd) || "null".equals(passwd)) {
                    Toast.makeText(this, "\u5bc6\u7801\u4e0d\u80fd\u4e3a\u7a7a", Toast.LENGTH_SHORT).show();
                    break;
                }

                progressDialog.show();

                Map<String, Object> pagram = new HashMap<String, Object>();
                // The SNS buttons pass 0, 1 and 3, and the analytics switch in handlerFunction
                // covers those values; 4 has no case there.
                pagram.put("PLATFORM", Integer.valueOf(4));
                pagram.put("USERNAME", account);
                pagram.put("PASSWORD", passwd);
                LoginAction loginTask = new LoginAction(22, handler);
                newTask(loginTask, pagram);
                break;
            case R.id.ll_wxLogin:
                snsAuth.loginBySns(3);
                break;
            case R.id.ll_sinaLogin:
                snsAuth.loginBySns(0);
                break;
            case R.id.ll_qqLogin:
                snsAuth.loginBySns(1);
                break;
        }
    }

    @Override
    public void handlerFunction(Message msg) {
        Bundle bundle = msg.getData();
        switch (msg.what) {
            case 22:
                progressDialog.dismiss();
                // The key is read as spelled here. A missing key yields 0, which the analytics
                // switch would log as the Sina event.
                int loginPlatForm = bundle.getInt("PLATFROM");// 用户登录平台

                int state = bundle.getInt("LoginActionSate");
                if (state == 3) {
                    long uid = bundle.getLong("UID");
                    bundle.getString("BUNDLE_KEY_USERNAME");
                    String nickName = bundle.getString("NICKNAME");
                    String token = bundle.getString("BUNDLE_KEY_TOKEN");
                    String userPic = bundle.getString("BUNDLE_KEY_USERPIC");
                    // The user is stored in the application before MainActivity is started.
                    application.setLoginUser(uid, nickName, userPic, token);
                    
                    switch(loginPlatForm){
                    case 0:
                        MobclickAgent.onEvent(LoginActivity.this, "Auth_Login_Sina");
                        break;
                    case 1:
                        MobclickAgent.onEvent(LoginActivity.this, "Auth_Login_QQ");
                        break;
                    case 3:
                        MobclickAgent.onEvent(LoginActivity.this, "Auth_Login_WX");
                        break;
                    }

                    // The launching intent is reused with its class changed, so any extras it
                    // carried go on to MainActivity.
                    intent.setClass(this, MainActivity.class);
                    startActivity(intent);
                    finish();
                } else if (state == 2) {// 用户登录平台第一次登录跳转确认昵称页面
                    // Login stays open under the confirmation screen, and the whole reply bundle
                    // is forwarded along with the platform.
                    Intent confirmNick = new Intent(this, ConfirmNickActivity.class);
                    confirmNick.putExtras(bundle);
                    confirmNick.putExtra(ConfirmNickActivity.PARAM_PLATFORM, loginPlatForm);
                    startActivity(confirmNick);
                } else {
                    String errorMessage = bundle.getString("LoginActionMSG");
                    Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK)// back返回键
        {
            // isExit is set before exit() so onDestroy sees it. For the back key, the base
            // onKeyDown is skipped.
            isExit = true;
            exit();
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Activity results are forwarded so SNSAuth can complete the sign-ins it started.
        snsAuth.listenActivityResult(requestCode, resultCode, data);
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
