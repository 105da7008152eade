/*
 * Settings screen that turns taps on its rows into either a jump to another activity or a
 * background UserAction task, whose reply comes back through handlerFunction on the shared
 * handler. Each account query shows progressDialog before its task starts and dismisses it when
 * the reply with the same message code arrives. Logout goes through a confirmation dialog that
 * reports to the same handler as message 70. resultType starts as RESULTCODE_NORMAL, can be raised
 * by the gender screen's result, and is handed back to the caller by exit().
 */
package com.lorleren.mystock;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorleren.action.UserAction;
import com.lorleren.bean.SnsBean;
import com.lorleren.component.BaseActivity;
import com.lorleren.component.CustomConfigureDialog;
import com.lorleren.component.CustomProgressDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.List;

public class SystemSettingActivity extends BaseActivity implements View.OnClickListener {
    private LinearLayout ll_accountSetting;
    private CustomProgressDialog progressDialog;

    /**
     * These are the result codes that exit() hands back to the launching activity.
     */
    public static int RESULTCODE_NORMAL = 0;
    /**
     * This code is chosen only when GenderSettingActivity returns result code 1; see
     * onActivityResult.
     */
    public static int RESULTCODE_CLEARCACHE = 1;
    /**
     * This value is sent back as the activity result. Within one run of the activity it only moves
     * from normal to clear-cache and never moves back.
     */
    private int resultType;

    /**
     * onActivityResult matches against this code to tell the gender screen's result apart from
     * others.
     */
    private final int REQUESTCODE_GENDERSETTING = 1;

    /**
     * The dialog is created on the first logout tap and then reused, so later taps show the same
     * instance again.
     */
    private CustomConfigureDialog logoutConfigureDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.system_setting_main);

        LinearLayout ll_back = (LinearLayout) findViewById(R.id.ll_back);
        ll_back.setOnClickListener(this);

        TextView tv_gender = (TextView) findViewById(R.id.tv_gender);
        tv_gender.setOnClickListener(this);

        TextView tv_refreshSet = (TextView) findViewById(R.id.tv_refreshSet);
        tv_refreshSet.setOnClickListener(this);

        ll_accountSetting = (LinearLayout) findViewById(R.id.ll_accountSetting);

        TextView tv_bindSns = (TextView) findViewById(R.id.tv_bindSns);
        tv_bindSns.setOnClickListener(this);

        TextView tv_changePassword = (TextView) findViewById(R.id.tv_chanagePasswd);
        tv_changePassword.setOnClickListener(this);

        // The account section is made visible every time, whatever state the account is in.
        ll_accountSetting.setVisibility(LinearLayout.VISIBLE);

        TextView tv_about = (TextView) findViewById(R.id.tv_about);
        tv_about.setOnClickListener(this);

        TextView tv_exit = (TextView) findViewById(R.id.tv_exit);
        tv_exit.setOnClickListener(this);

        // This one dialog serves the SNS query, the password check and logout. Each query sets its
        // own message first; logout at message 70 sets its own message too.
        progressDialog = new CustomProgressDialog(this, false);
        progressDialog.setMessage("退出中,请梢候..");

        resultType = RESULTCODE_NORMAL;

        // An analytics event is recorded each time the screen is created, not each time it is
        // shown.
        MobclickAgent.onEvent(this, "Enter_Settings");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The dialog is dismissed before the reference is dropped, so a dialog still on screen
        // does not outlive the activity's window.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void exit() {
        // The result is set before finish() so that the caller receives resultType.
        setResult(resultType);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.ll_back: {
            // Clicks on the back row are disabled first, so a second tap before the activity
            // closes cannot run exit() twice.
            v.setClickable(false);
            exit();
        }
            break;
        case R.id.tv_gender: {
            Intent genderIntent = new Intent(this, GenderSettingActivity.class);
            // The screen is started for a result, so its result code reaches onActivityResult and
            // can change resultType.
            startActivityForResult(genderIntent, REQUESTCODE_GENDERSETTING);
        }
            break;
        case R.id.tv_refreshSet: {
            Intent RefreshSetting = new Intent(this, RefreshSettingActivity.class);
            startActivity(RefreshSetting);
        }
            break;
        case R.id.tv_bindSns: {
            progressDialog.setMessage("正在查询绑定列表,请稍候..");
            progressDialog.show();
            // 60: query the bound SNS account list
            UserAction getSnsList = new UserAction(60, handler);
            // No parameters are passed. The reply arrives in handlerFunction as message 60.
            newTask(getSnsList, null);
        }
            break;
        case R.id.tv_chanagePasswd: {
            progressDialog.setMessage("正在查询账号状态,请稍候..");
            progressDialog.show();
            // 63: check whether the account has a password
            UserAction checkPasswd = new UserAction(63, handler);
            newTask(checkPasswd, null);
        }
            break;
        case R.id.tv_about: {
            Intent aboutIntent = new Intent(this, AboutSettingActivity.class);
            startActivity(aboutIntent);
        }
            break;
        case R.id.tv_exit: {
            if (logoutConfigureDialog == null) {
                // The dialog is given this activity's handler. Confirming it arrives in
                // handlerFunction as message 70.
                logoutConfigureDialog = new CustomConfigureDialog(this, true, handler);
                logoutConfigureDialog.setMessage("是否退出登陆?");
            }
            logoutConfigureDialog.show();
        }
            break;

        default:
            break;
        }
    }

    @Override
    public void handlerFunction(Message msg) {
        Bundle bundle = msg.getData();
        switch (msg.what) {

        case 63: {
            progressDialog.dismiss();
            int checkState = bundle.getInt(UserAction.BUNDLE_KEY_STATE);
            // Only state 2 opens the password screen, and it passes along whether the account
            // already has a password. Any other state shows the reply's message as a toast
            // instead.
            if (checkState == 2) {
                boolean isHasPasswd = bundle.getBoolean(UserAction.BUNDLE_KEY_HASPASSWD);
                Intent modifyPasswdIntent = new Intent(this, PasswdModifyActivity.class);
                modifyPasswdIntent.putExtra(PasswdModifyActivity.PARAM_HASPASSWD, isHasPasswd);
                startActivity(modifyPasswdIntent);
            } else {
                String checkMsg = bundle.getString(UserAction.BUNDLE_KEY_MSG);
                Toast.makeText(this, checkMsg, Toast.LENGTH_SHORT).show();
            }
        }
            break;
        case 60: {
            progressDialog.dismiss();
            int getSnsState = bundle.getInt(UserAction.BUNDLE_KEY_STATE);
            // The message is read before the branch, but it is only shown when the state is not 2.
            String getSnsMsg = bundle.getString(UserAction.BUNDLE_KEY_MSG);
            if (getSnsState == 2) {
                boolean hasPasswd = bundle.getBoolean(UserAction.BUNDLE_KEY_HASPASSWD);
                @SuppressWarnings("unchecked")
                List<SnsBean> accountList = (List<SnsBean>) bundle.getSerializable(UserAction.BUNDLE_KEY_DATA);
                Intent bindSnsIntent = new Intent(this, BindSnsActivity.class);
                bindSnsIntent.putExtra(BindSnsActivity.PARAM_SNSLIST, (Serializable) accountList);
                bindSnsIntent.putExtra(BindSnsActivity.PARAM_HASPASSWD, hasPasswd);
                startActivity(bindSnsIntent);
            } else {
                Toast.makeText(this, getSnsMsg, Toast.LENGTH_SHORT).show();
            }
        }
            break;
        // 70: logout confirmed in the configure dialog
        case 70:
            // The message is set again here because the SNS and password queries overwrite the
            // shared dialog's text.
            progressDialog.setMessage("退出中,请梢候..");
            progressDialog.show();
            logOut();
            break;
        default:
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
        case REQUESTCODE_GENDERSETTING:
            // Example: the gender screen returns 1, so resultType becomes 1. A later back tap then
            // returns RESULTCODE_CLEARCACHE instead of 0.
            if (resultCode == 1) {
                resultType = RESULTCODE_CLEARCACHE;
            }
            break;
        default:
            break;
        }
    }
}
