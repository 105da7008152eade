/*
 * Shows a centered two-button confirmation dialog and turns each button press into a Handler
 * message, CLICK_POSITIVE_BTN or CLICK_NEGATIVE_BTN, after which the dialog dismisses itself.
 * Callers fill in the title, text, button labels or an inflated custom layout before showing it.
 * show(Bundle) attaches a bundle that goes out with whichever button is pressed, so the receiver
 * gets back the data it supplied.
 */
package com.lorleren.component;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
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
import com.lorleren.tools.MessageTools;

/**
 * 自定义对话框
 * setMessage(int) 自定义中间提示的控件
 *
 */
public class CustomConfigureDialog extends Dialog implements View.OnClickListener{


	private Handler handler;
	public static final int CLICK_NEGATIVE_BTN = 69;// 点击取消按钮
	public static final int CLICK_POSITIVE_BTN = 70;// 点击确认按钮
	
	/**
	 * Keys and flag values a caller may put in the bundle given to show(Bundle); this class passes
	 * that bundle through without reading it.
	 */
	public static final String BUNDLE_KEY_UID = "BUNDLE_KEY_UID";
	public static final String BUNDLE_KEY_CONFIGURE_FLAG = "BUNDLE_KEY_CONFIGURE_FLAG";
	
	public static final String CONFIGURE_FLAG_DEL_COMMENT = "CONFIGURE_FLAG_DEL";
	public static final String CONFIGURE_FLAG_EXIT_APPLICATION = "CONFIGURE_FLAG_EXIT_APPLICATION";
	private Context context;
	private Bundle extBundle;
	public CustomConfigureDialog(Context context , boolean canceledOnTouch,Handler handler) {
		super(context,R.style.CustomProgressDialog);
		setContentView(R.layout.custom_configure_dialog);
		setCanceledOnTouchOutside(canceledOnTouch);
		Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.CENTER;
        // The width is 95 percent of Constant.screentWidth, so 1080 px gives 1026 px; the height
        // follows the content.
        lp.width = (int)(Constant.screentWidth *0.95); // 宽度
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT; // 高度
        dialogWindow.setAttributes(lp);
        this.handler = handler;
        this.context = context;
        LinearLayout positiveButton = (LinearLayout)findViewById(R.id.ll_positive);
        positiveButton.setOnClickListener(this);
        LinearLayout negativeButton = (LinearLayout)findViewById(R.id.ll_negative);
    	negativeButton.setOnClickListener(this);
	}
	
	public void setTitle(String title){
		{
			if (!TextUtils.isEmpty(title)) {
				findViewById(R.id.ll_title).setVisibility(View.VISIBLE);

				TextView tv_title = (TextView)findViewById(R.id.tv_title);
				tv_title.setText(title);
			}
		}
	}
	/**
	 * 设置提示文字
	 * @param msg
	 */
	public void setMessage(String msg){
		if (!TextUtils.isEmpty(msg)) {
			TextView tv_message = (TextView)findViewById(R.id.tv_message);
			tv_message.setText(msg);
		}
	}
	/**
	 * 使用xml导入中间自定义布局
	 * @param layoutID 布局的ID
	 */
	public void setMessage(int layoutID){
		// Inflates with no parent and puts the result in place of the message area's content;
		// getMessgetView then returns it for the caller to fill in.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(layoutID,null);
		if (view != null) {
			LinearLayout ll_message = (LinearLayout)findViewById(R.id.ll_message);
			ll_message.removeAllViews();
			ll_message.addView(view);
		}
		
	}
	/**
	 * 确认按钮
	 * @param positiveText
	 */
	public void setPositiveText(String positiveText){
		if(!TextUtils.isEmpty(positiveText) ){
			TextView tv_positive = (TextView)findViewById(R.id.tv_positive);
			tv_positive.setText(positiveText);
		}
	}
	/**
	 * 取消按钮
	 * @param negetiveText
	 */
	public void setNegetiveText(String negetiveText){
		if(!TextUtils.isEmpty(negetiveText)){
			TextView tv_negetive = (TextView)findViewById(R.id.tv_negative);
			tv_negetive.setText(negetiveText);
		}
	}
	/**
	 * 获取自定义的view，当使用setMessage(Layout)
	 * @return view
	 */
	public View getMessgetView(){
		// Returns the message area's first child, which after setMessage(int) is the inflated
		// layout; ViewGroup.getChildAt gives null when the area is empty.
		return ((LinearLayout)findViewById(R.id.ll_message)).getChildAt(0);
	}
	
	/**
	 * extBundle stays set after the dialog closes, so a later plain show() sends the same bundle
	 * again unless show(Bundle) replaces it.
	 */
	public void show(Bundle extBundle){
		this.extBundle = extBundle;
		show();
	}
	
	@Override
	public void onClick(View v) {
		// Without a bundle an empty message is sent; with one, MessageTools sends it under the
		// same code.
		switch (v.getId()) {
			case R.id.ll_negative :
				if (extBundle == null) {
					handler.sendEmptyMessage(CLICK_NEGATIVE_BTN);
				} else {
					MessageTools.getInstance().sendMessage(handler, extBundle, CLICK_NEGATIVE_BTN);
				}
				break;
			case R.id.ll_positive :
				if (extBundle == null) {
					handler.sendEmptyMessage(CLICK_POSITIVE_BTN);
				} else {
					MessageTools.getInstance().sendMessage(handler, extBundle, CLICK_POSITIVE_BTN);
				}
				break;
		}
		// Dismisses after any click on either button, once its message has been sent.
		dismiss();	
	}
	
	
}
