/*
 * Prompts for an app update and downloads the new package inside the same dialog. Callers set the
 * version, description and download URL. The positive button starts SystemAction task 43, and
 * DownLoadHandler switches between the prompt layout and the progress layout as state messages
 * arrive. When the download finishes, it launches the package installer. In forced mode the dialog
 * cannot be dismissed by touch or keys, and declining closes the app through ActivityManager.
 */
package com.lorleren.component;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorleren.action.SystemAction;
import com.lorleren.mystock.ActivityManager;
import com.lorleren.mystock.R;
import com.lorleren.tools.Constant;
import com.lorleren.tools.StringUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** 版本升级对话框 */
public class CustomVersionDialog extends BaseConfigureDialog {
	private String TAG = "CustomVersionDialog";
	private boolean isForce;

	public CustomVersionDialog(Context context, boolean isForce) {
		super(context, R.style.Dialog, R.layout.version_dialog);

		this.isForce = isForce;
		 
		ll_configure = (LinearLayout)findViewById(R.id.ll_configure);
		ll_forceUpdate = (LinearLayout)findViewById(R.id.ll_forceUpdate);
		tv_updateTip = (TextView)findViewById(R.id.tv_updateTip);
		tv_progress = (TextView)findViewById(R.id.tv_progress);
		pb_progress = (ProgressBar)findViewById(R.id.pb_progress);
		
		// A forced update labels the negative button as exit, and a normal update labels it as
		// cancel.
		if (isForce) {
			setCanceledOnTouchOutside(false);
			tv_negative.setText("退出");
		} else {
			setCanceledOnTouchOutside(true);
			tv_negative.setText("取消");
		}
		tv_positive.setText("更新");
		
		// A no-argument Handler binds to the Looper of the thread building the dialog, and
		// progress messages touch views from that thread.
		downLoadHandler = new DownLoadHandler();
	}
	 
	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}
	
	@Override
	public void onClickNegativeButton() {
		// Declining a forced update tears down through ActivityManager before dismissing.
		if (isForce) {
			// 强制更新
			ActivityManager.getInstance().onDestroy(context, true);
		}
		dismiss();
	}
	
	private String downloadUrl,fileName,versionDesc;
	public void setVersion(String versionCode){
		setTitle(Constant.appName+versionCode);
		// The same app name and version always give the same file name: the MD5 of
		// appName+versionCode plus ".apk". Must be called before the positive button, or fileName
		// is null.
		fileName = StringUtil.getInstance().getMD5(Constant.appName+versionCode)+".apk";
	}
	
	public void setVersionDesc(String versionDesc){
		setMessage(versionDesc);
		this.versionDesc = versionDesc;
	}
	
	@Override
	public void onClickPositiveButton() {
		// 开始下载更新
		if(TextUtils.isEmpty(downloadUrl)){
			// An empty URL only logs, and the dialog stays on the prompt.
			Log.e(TAG, "downloadUrl is empty");
		}else{
			setCanceledOnTouchOutside(false);
			// Cleared so the coming completion message launches the installer again.
			isInstalling = false; // 重新开始下载
			ll_configure.setVisibility(View.GONE);
			ll_forceUpdate.setVisibility(View.VISIBLE);
			Map<String, Object> param = new HashMap<String, Object>();
			param.put(SystemAction.PAGRAM_APPURL, downloadUrl);
			param.put(SystemAction.PAGRAM_FILE_NAME, fileName);
			// 43 is also the msg.what value DownLoadHandler matches.
			SystemAction downloadTask = new SystemAction(43, downLoadHandler);
			downloadTask.execute(param);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In forced mode every key returns false, so back cannot close the dialog.
		return isForce ? false : super.onKeyDown(keyCode, event);
	}
	
	private LinearLayout ll_configure,ll_forceUpdate;
	private TextView tv_updateTip,tv_progress;
	private ProgressBar pb_progress;
	private Handler downLoadHandler;
	/**
	 * Guards against launching the installer more than once per download.
	 */
	private boolean isInstalling;
	
	private class DownLoadHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle b = msg.getData();
			switch(msg.what){
			case 43: // 下载安装包
				// State 2 reports progress, 3 reports completion, and 4 is handled as a failure.
				int state = b.getInt(SystemAction.BUNDLE_KEY_STATE);
				
				switch(state){
				case 2: // 下载中
					int progress = b.getInt(SystemAction.BUNDLE_KEY_DATA);
					tv_updateTip.setText("新版本正在下载中..");
					// The value is used directly as a percent. For example, 57 sets the bar to 57
					// and the text to "57%".
					pb_progress.setProgress(progress);
					tv_progress.setText(String.valueOf(progress)+"%");
					break;
				case 4:
				case 3:
					if(!isForce) {
						// Outside touch was turned off when the download started, and is restored
						// only for non-forced updates.
						setCanceledOnTouchOutside(true);
					}
					// 3: 下载完成
					if(state == 3) {
						// A repeated completion message after the installer has launched is
						// ignored.
						if (isInstalling) {
							break;
						}
						
						String path = b.getString(SystemAction.BUNDLE_KEY_FILE_PATH);
						Uri installUri = null;
						
						if(!TextUtils.isEmpty(path)){
							File file = new File(path);
							// File.length() is 0 for a missing or empty file; such a file is
							// deleted and the retry prompt is shown.
							if (file.length() > 0) {
								installUri = Uri.fromFile(file);
							} else {
								try {
									file.delete(); // 如果是非正常值，则删除
								} catch (Exception e) {
									Log.e(TAG, "del new version apk error:" + e.getMessage());
								}
							}
						}
						
						if(installUri != null) {
							Intent installIntent = new Intent(Intent.ACTION_VIEW);
							installIntent.setDataAndType(installUri, "application/vnd.android.package-archive");
							// After launching the installer, the prompt returns with the
							// description, so pressing update again downloads afresh.
							context.startActivity(installIntent);
							isInstalling = true;
							ll_configure.setVisibility(View.VISIBLE);
							ll_forceUpdate.setVisibility(View.GONE);
							tv_message.setText(versionDesc);
							tv_positive.setText("更新");
						} else {
							ll_configure.setVisibility(View.VISIBLE);
							ll_forceUpdate.setVisibility(View.GONE);
							tv_message.setText("新版本下载失败,是否重新下载?");
							tv_positive.setText("重新下载");
						}
					} else {
						// State 4 shows the same retry prompt as a failed completion.
						ll_configure.setVisibility(View.VISIBLE);
						ll_forceUpdate.setVisibility(View.GONE);
						tv_message.setText("新版本下载失败,是否重新下载?");
						tv_positive.setText("重新下载");
					}
					break;
				}
				break;
			}
		}
	}
}
