/*
 * Lets the user pick a refresh interval separately for mobile data and WiFi from two rows of
 * option views, and saves both choices when the screen exits. The intervals are stored in
 * preferences as multiples of 5, and an option's position maps to index * 5. selectGPRSRemain and
 * selectWIFIRemain show the marker on the option at that position, while onClick updates the
 * matching field.
 */
package com.lorleren.mystock;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lorleren.component.BaseActivity;

/**
 * 设置数据刷新
 */
public class RefreshSettingActivity extends BaseActivity implements
		View.OnClickListener {

	private LinearLayout ll_gprs_time_remain;
	LinearLayout ll_wifi_time_remain;
	private int gprsRefreshTime;
	private int wifiRefreshTime;
	private final static int visibility = View.VISIBLE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.refresh_setting);
		LinearLayout ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(this);

		gprsRefreshTime = application.getDataFromPref("GPRSTIME", 0);
		// Defaults are GPRS 0, which selects the first option, and WiFi 5, which 5 / 5 maps to the
		// second option.
		wifiRefreshTime = application.getDataFromPref("WIFITIME", 5);
		
		ll_gprs_time_remain = (LinearLayout) findViewById(R.id.ll_gprs_time_remain);
		ll_wifi_time_remain = (LinearLayout) findViewById(R.id.ll_wifi_time_remain);
		selectGPRSRemain(gprsRefreshTime / 5);
		selectWIFIRemain(wifiRefreshTime / 5);
	}
	
	
	@Override
	public void exit(){
		// Both values are written here, before super.exit() runs.
		application.saveData2Pref("GPRSTIME", gprsRefreshTime);
		application.saveData2Pref("WIFITIME", wifiRefreshTime);
		super.exit();
	}
	
	/**
	 * Counts only RelativeLayout children as options, so other children don't shift positions.
	 * Each option's first child is its marker and is shown only at the requested position. Tags
	 * and click listeners are set again on every call.
	 */
	private void selectWIFIRemain(int index) {
		int j = 0;
		for (int i = 0; i < ll_wifi_time_remain.getChildCount(); i++) {
			if (ll_wifi_time_remain.getChildAt(i) instanceof RelativeLayout) {
				ViewGroup ll = (ViewGroup) ll_wifi_time_remain.getChildAt(i);
				ll.setTag(R.id.itemPositionTag,j);
				ll.setOnClickListener(this);
				if (j == index) {
					ll.getChildAt(0).setVisibility(visibility);
				} else {
					ll.getChildAt(0).setVisibility(View.GONE);
				}
				j++;
			}
		}
	}

	private void selectGPRSRemain(int index) {
		int j = 0;
		for (int i = 0; i < ll_gprs_time_remain.getChildCount(); i++) {
			if (ll_gprs_time_remain.getChildAt(i) instanceof RelativeLayout) {
				ViewGroup ll = (ViewGroup) ll_gprs_time_remain.getChildAt(i);
				ll.setTag(R.id.itemPositionTag,j);
				ll.setOnClickListener(this);
				if (j == index) {
					ll.getChildAt(0).setVisibility(visibility);
				} else {
					ll.getChildAt(0).setVisibility(View.GONE);
				}
				j++;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			// Disabled so repeated taps can't run exit() twice.
			v.setClickable(false);
			exit();
			break;
		default:
			// Option clicks are told apart by their parent row; for example, tapping the third
			// WiFi option gives index 2 and sets wifiRefreshTime to 10.
			View parentLayout = (View)v.getParent();
			if(parentLayout.getId() == R.id.ll_gprs_time_remain){
				int index = (Integer)v.getTag(R.id.itemPositionTag);
				selectGPRSRemain(index);
				gprsRefreshTime = index * 5;
			}else if(parentLayout.getId() == R.id.ll_wifi_time_remain){
				int index = (Integer)v.getTag(R.id.itemPositionTag);
				selectWIFIRemain(index);
				wifiRefreshTime = index * 5;
			}
		}
	}

	@Override
	public void handlerFunction(Message msg) {
		
	}
}
