/*
 * Placeholder screen: onCreate only calls the base class and sets no layout, and handlerFunction
 * ignores every message.
 */
package com.lorleren.mystock;

import android.os.Bundle;
import android.os.Message;

import com.lorleren.component.BaseActivity;

public class ImageScanActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void handlerFunction(Message msg) {

	}

}
