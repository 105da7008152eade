/*
 * Settings screen with two controls: a persisted "only load images on Wi-Fi" switch and a
 * cache-clearing action behind a confirmation dialog. onCreate reads the switch from app prefs,
 * and each tap flips it, writes it back and redraws its icon through setLoadImageSettingUI. The
 * confirmation dialog is given the activity handler, and message 70 clears the cache and records
 * resultType. exit returns resultType to the caller.
 */
package com.lorleren.mystock;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorleren.component.BaseActivity;
import com.lorleren.component.CustomConfigureDialog;

public class GenderSettingActivity extends BaseActivity
		implements
			OnClickListener {

	/**
	 * Result codes that exit returns. NORMAL is 0, the same value as Activity.RESULT_CANCELED, so
	 * a caller cannot tell it apart from a plain cancel.
	 */
	public final static int RESULTCODE_NORMAL = 0;
	public final static int RESULTCODE_CLEARCACHE = 1;

	private int resultType;

	private boolean onlyLoadImageOnWifi;

	private ImageView iv_loadImageOnWifi;
	private CustomConfigureDialog cfgDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gender_setting);

		LinearLayout ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(this);

		RelativeLayout ll_loadImageOnWifi = (RelativeLayout) findViewById(R.id.ll_loadImageOnWifi);
		ll_loadImageOnWifi.setOnClickListener(this);

		// This key must match the one written in onClick, spelling included, or the switch state
		// will not persist between visits.
		onlyLoadImageOnWifi = application.getDataFromPref(
				"LOAGINIMAGEONWIFI", false);

		iv_loadImageOnWifi = (ImageView) findViewById(R.id.iv_loadImageOnWifi);
		setLoadImageSettingUI();

		TextView tv_clearLocalCache = (TextView) findViewById(R.id.tv_clearLocalCache);
		tv_clearLocalCache.setOnClickListener(this);

		cfgDialog = new CustomConfigureDialog(this, true, handler);
		cfgDialog.setMessage("\u662f\u5426\u6e05\u7a7a\u7f13\u5b58?");
		cfgDialog.setTitle("\u7f13\u5b58\u6e05\u7a7a");

		resultType = RESULTCODE_NORMAL;
	}

	@Override
	public void exit() {
		setResult(resultType);

		// The dialog is dismissed before finish so its window is not left attached to a finishing
		// activity.
		if (cfgDialog != null)
			cfgDialog.dismiss();
		cfgDialog = null;

		finish();
	}

	@Override
	public void handlerFunction(Message msg) {
		switch (msg.what) {
			case 70 :// 清空缓存

				// This is set before the clear is attempted, so the caller is told the cache was
				// cleared even when clearLocalCache returns false.
				resultType = RESULTCODE_CLEARCACHE;

				boolean isSuccess = application.clearLocalCache();
				if (isSuccess)
					Toast.makeText(GenderSettingActivity.this, "\u6e05\u9664\u5b8c\u6bd5",
							Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(GenderSettingActivity.this, "\u6e05\u9664\u5931\u8d25",
							Toast.LENGTH_SHORT).show();
				break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ll_back :
				// Disabling the view stops a second tap during finishing from running exit again.
				v.setClickable(false);
				exit();
				break;
			case R.id.ll_loadImageOnWifi :
				this.onlyLoadImageOnWifi = !this.onlyLoadImageOnWifi;
				application.saveData2Pref(
						"LOAGINIMAGEONWIFI",
						this.onlyLoadImageOnWifi);
				setLoadImageSettingUI();
				break;
			case R.id.tv_clearLocalCache :
				cfgDialog.show();
				break;

		}
	}

	private void setLoadImageSettingUI() {
		if (this.onlyLoadImageOnWifi) {
			iv_loadImageOnWifi
					.setImageResource(R.drawable.ic_show_image_on_wifi_lighted);
		} else {
			iv_loadImageOnWifi.setImageResource(R.drawable.ic_show_image_on_wifi);
		}
	}
}
