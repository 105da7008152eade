/*
 * Shows the about screen with the app name and version, and runs a version check on demand.
 * Tapping the version row shows a progress dialog and starts a SystemAction tagged 50 with this
 * activity's handler, and the reply comes back through handlerFunction. That reply decides between
 * an update dialog and a toast. Other rows open the welcome screen or an about web page, and back
 * closes the activity.
 */
package com.lorleren.mystock;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorleren.action.SystemAction;
import com.lorleren.component.BaseActivity;
import com.lorleren.component.CustomProgressDialog;
import com.lorleren.component.CustomVersionDialog;
import com.lorleren.tools.Constant;
import com.lorleren.tools.StringUtil;

public class AboutSettingActivity extends BaseActivity implements View.OnClickListener {

	private CustomProgressDialog cpd;
	private CustomVersionDialog versionDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_setting);
		LinearLayout ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(this);
		findViewById(R.id.tv_welcome).setOnClickListener(this);
		findViewById(R.id.ll_version).setOnClickListener(this);
		findViewById(R.id.ll_aboutUs).setOnClickListener(this);
		TextView tv_appNameAndVersion = (TextView) findViewById(R.id.tv_appNameAndVersion);
		tv_appNameAndVersion.setText(String.valueOf(Constant.appName + Constant.appVersion));
		TextView tv_version = (TextView) findViewById(R.id.tv_versionNumber);
		tv_version.setText(String.valueOf(Constant.appVersion));
		// Created once here and reused for every check: onClick shows it and the reply for code 50
		// dismisses it.
		cpd = new CustomProgressDialog(this, true);
		cpd.setMessage("正在检测版本..");
	} 

	@Override
	public void onDestroy() {
		// Dismissing both dialogs before super.onDestroy keeps their windows from outliving the
		// activity.
		if(versionDialog != null){
			versionDialog.dismiss();
		}
		versionDialog = null;
		if(cpd != null){
			cpd.dismiss();
		}
		cpd = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_welcome:
			Intent welcomeIntent = new Intent(this, WelcomeActivity.class);
			startActivity(welcomeIntent);
			break;
		case R.id.ll_version:
			cpd.show();
			// The 50 passed here must match the case in handlerFunction, or the reply is ignored
			// and the progress dialog stays up.
			SystemAction updateVersionAction = new SystemAction(50, handler);
			newTask(updateVersionAction, null);
			break;
		case R.id.ll_aboutUs:
			Intent aboutIntent = new Intent(this, WebPageActivity.class);
			aboutIntent.putExtra(WebPageActivity.PAGRAM_URL, "http://www.app.example/about.html");
			startActivity(aboutIntent);
			break;
		case R.id.ll_back:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void handlerFunction(Message msg) {
		Bundle bundle = msg.getData(); 
		switch (msg.what) {
		case 50:
			cpd.dismiss();
			int state = bundle.getInt(SystemAction.BUNDLE_KEY_STATE);
			// State 2 is the only value read as success, and any other state shows the failure
			// toast.
			if(state == 2){
				String version = bundle.getString(SystemAction.BUNDLE_KEY_VERSION);
				boolean isForce = bundle.getBoolean(SystemAction.BUNDLE_KEY_FORCEUPDATE);
				boolean showDialog = false;
				// A forced update always shows the dialog. Otherwise the dialog shows only when
				// versionCompare(server version, current version) returns 1, and any other result
				// shows the already-latest toast.
				if(isForce){
					showDialog = true;
				} else {
					if(StringUtil.getInstance().versionCompare(version, Constant.appVersion) == 1){
						showDialog = true;
					} 
				}
				if(showDialog){
					String brief = bundle.getString(SystemAction.BUNDLE_KEY_VERSIONINTRODUCTION);
					String url = bundle.getString(SystemAction.BUNDLE_KEY_URL);
					// The dialog is built once, so a later check reuses the version, description,
					// URL and force flag from the first reply that showed it.
					if(versionDialog == null){
						versionDialog = new CustomVersionDialog(this, isForce);
						versionDialog.setVersion(version);
						versionDialog.setVersionDesc(brief);
						versionDialog.setDownloadUrl(url);
					}
					versionDialog.show();
				} else {
					Toast.makeText(this, "已经是最新版本", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, "获取版本失败", Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}

}
