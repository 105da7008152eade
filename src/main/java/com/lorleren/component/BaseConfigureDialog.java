/*
 * Abstract two-button confirm dialog. init sets the content layout, centres the window at 95% of
 * Constant.screentWidth with wrap-content height, and wires ll_positive and ll_negative to the
 * abstract callbacks. The text setters ignore empty input, and show(Bundle) stores extBundle so
 * subclass callbacks can read context passed by the caller.
 */
package com.lorleren.component;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorleren.mystock.R;
import com.lorleren.tools.Constant;

/**
 * 用户配置对话框
 */
public abstract class BaseConfigureDialog extends Dialog implements
		View.OnClickListener {
	/**
	 * Shared codes and flag strings for callers to mark which button or confirm purpose is
	 * involved.
	 */
	public static final int CLICK_NEGATIVE_BTN = 69;
	public static final int CLICK_POSITIVE_BTN = 70;
	public static final String CONFIGURE_FLAG_DEL_COMMENT = "CONFIGURE_FLAG_DEL";
	public static final String CONFIGURE_FLAG_EXIT_APPLICATION = "CONFIGURE_FLAG_EXIT_APPLICATION";
	public static final String BUNDLE_KEY_CONFIGURE_FLAG = "BUNDLE_KEY_CONFIGURE_FLAG";
	public Context context;
	public Bundle extBundle;
	public TextView tv_positive;
	public TextView tv_negative;
	public TextView tv_title;
	public TextView tv_message;

	public BaseConfigureDialog(Context context, int theme, int layout) {
		super(context, theme);
		init(context, layout);
	}

	public BaseConfigureDialog(Context context, int layout) {
		super(context, R.style.CustomProgressDialog);
		init(context, layout);
	}

	public void init(Context context, int layout) {
		// Must come first: every findViewById below searches this layout, which has to contain
		// ll_positive, ll_negative, tv_title, tv_message, tv_positive and tv_negative.
		setContentView(layout);
		this.context = context;
		// 设置布局的宽高
		Window dialogWindow = getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		// 设置窗口大小、位置等属性
		lp.gravity = Gravity.CENTER;
		// E.g. a width of 1080 gives 1026 px; the cast truncates any fraction.
		lp.width = (int) (Constant.screentWidth * 0.95);
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialogWindow.setAttributes(lp);
		findViewById(R.id.ll_positive).setOnClickListener(this);
		findViewById(R.id.ll_negative).setOnClickListener(this);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_message = (TextView) findViewById(R.id.tv_message);
		tv_positive = (TextView) findViewById(R.id.tv_positive);
		tv_negative = (TextView) findViewById(R.id.tv_negative);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_positive:
			onClickPositiveButton();
			break;
		case R.id.ll_negative:
			onClickNegativeButton();
			break;
		default:
			break;
		}
	}

	public abstract void onClickPositiveButton();

	public abstract void onClickNegativeButton();

	public void setTitle(String title) {
		// Only ever makes the title row visible, so a later empty title leaves any earlier title
		// showing.
		if (!TextUtils.isEmpty(title)) {
			findViewById(R.id.ll_title).setVisibility(View.VISIBLE);
			tv_title.setText(title);
		}
	}

	public void setMessage(String msg) {
		if (!TextUtils.isEmpty(msg)) {
			tv_message.setText(msg);
		}
	}
	
	public void setMessage(int layoutID) {
		LinearLayout ll_message = (LinearLayout) findViewById(R.id.ll_message);
		ll_message.removeAllViews();
		LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with a null parent, so the root's layout_ attributes from XML are not applied.
		// The new view replaces everything previously in ll_message.
		View view = inflater.inflate(layoutID, null);
		ll_message.addView(view);
	}

	public void setPositiveText(String positiveText) {
		if (!TextUtils.isEmpty(positiveText)) {
			tv_positive.setText(positiveText);
		}
	}

	public void setNegativeText(String negativeText) {
		if (!TextUtils.isEmpty(negativeText)) {
			tv_negative.setText(negativeText);
		}
	}

	public void show(Bundle extBundle) {
		// Set before showing so the callbacks see it; plain show() keeps whatever bundle was
		// stored last.
		this.extBundle = extBundle;
		this.show();
	}

}
