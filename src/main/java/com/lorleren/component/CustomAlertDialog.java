/*
 * Shows a centered message dialog with an optional title and a single confirm button that
 * dismisses it. The constructor sets the layout, wires the button and sizes the window. The
 * setters then fill in the title, the text or a custom view, each ignoring empty or null input.
 */
package com.lorleren.component;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorleren.mystock.R;
import com.lorleren.tools.Constant;

/**
 * 自定义的提示框（通知，提示，警告等）
 * setTitle 该方法不调用也没关系
 *
 */
public class CustomAlertDialog extends Dialog implements View.OnClickListener{


	public CustomAlertDialog(Context context , boolean canceledOnTouch) {
		super(context,R.style.CustomProgressDialog);
		setContentView(R.layout.custom_alert_dialog);
		LinearLayout ll_confirmBtn = (LinearLayout)findViewById(R.id.ll_confirmBtn);
		ll_confirmBtn.setOnClickListener(this);
		setCanceledOnTouchOutside(canceledOnTouch);
		Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.CENTER;
        // The width is 80 percent of Constant.screentWidth, so 1080 px gives 864 px; the height
        // follows the content.
        lp.width = (int)(Constant.screentWidth *0.8); // 宽度
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT; // 高度
        dialogWindow.setAttributes(lp);
	}
	
	public void setTitle(String title){
		{
			// Only a non-empty title makes the title bar visible; a null or empty title leaves its
			// visibility unchanged.
			if (!TextUtils.isEmpty(title)) {
				TextView tv_title = (TextView)findViewById(R.id.tv_title);
				tv_title.setText(title);
				findViewById(R.id.ll_title).setVisibility(View.VISIBLE);
			}
		}
	}
	
	public void setMessage(String message){
		if (!TextUtils.isEmpty(message)) {
			TextView tv_message = (TextView)findViewById(R.id.tv_message);
			tv_message.setText(message);
		}
	}
	/**
	 * 自定义控件
	 * @param v 自定义的View
	 */
	public void setMessage(View v){
		// Replaces everything in the message area, including the default text view, with the given
		// view.
		if (v != null) {
			LinearLayout ll_message = (LinearLayout)findViewById(R.id.ll_message);
			ll_message.removeAllViews();
			ll_message.addView(v);
		}
		
	}
	public void setConfirmText(String confirmText){
		if(!TextUtils.isEmpty(confirmText)){
			TextView tv_confirm = (TextView)findViewById(R.id.tv_confirm);
			tv_confirm.setText(confirmText);
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.ll_confirmBtn:
				dismiss();
				break;
			default :
				break;
		}
	}
	

}
