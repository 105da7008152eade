/*
 * A password prompt that reports its results to a caller's Handler instead of returning them. The
 * caller may attach a Bundle through show(Bundle). The positive button checks the entered password
 * and either posts ERROR_PASSWD_FORMAT with an error text, or adds the password to that Bundle and
 * posts CLICK_POSITIVE_BTN. The dialog stays open after a positive click, so the handler's owner
 * must close it. The negative button posts CLICK_NEGATIVE_BTN and dismisses.
 */
package com.lorleren.mystock;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorleren.tools.Constant;
import com.lorleren.tools.MessageTools;
import com.lorleren.tools.StringUtil;

public class CustomPasswdDialog extends Dialog implements View.OnClickListener {
	
	public static final int CLICK_POSITIVE_BTN = 0x2d ; // 确定按钮
	public static final int CLICK_NEGATIVE_BTN = 0x2e ; // 取消按钮
	public static final int ERROR_PASSWD_FORMAT = 0x2f ; // 密码格式有误
	
	public static String BUNDLE_KEY_PASSWD = "BUNDLE_KEY_PASSWD" ; // 输入的密码
	public static final String BUNDLE_KEY_ERRORMSG = "BUNDLE_KEY_ERRORMSG" ; // 当前输入的密码有误时的错误提示
	
	/**
	 * This flag also controls onKeyDown: when it is false, key presses skip the Dialog's default
	 * handling while the dialog shows.
	 */
	private boolean canceledByTouch ; // 触摸dialog之外的区域时是否dismiss

	private Handler handler ;
	
	private EditText et_passwd ;
	
	private Bundle dataBundle ; // 数据包，会在点击按钮时传递给handler，一些可能会用到的变量可以存在里面
	
	
	public CustomPasswdDialog(Context context,Handler handler,boolean canceledByTouch) {
		super(context, R.style.CustomProgressDialog);
		setContentView(R.layout.custom_passwd_dialog) ;
		setCanceledOnTouchOutside(canceledByTouch) ;
		this.canceledByTouch = canceledByTouch ;
		
		Window dialogWindow = getWindow() ;
		WindowManager.LayoutParams lp = dialogWindow.getAttributes() ; 
		lp.gravity = Gravity.CENTER ;  
		// Sets the width to 80% of the stored screen width, so a width of 1080 gives 864.
		lp.width = (int) (Constant.screentWidth * 0.8) ; // 宽度
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT ;
		dialogWindow.setAttributes(lp) ;
		
		et_passwd = (EditText)findViewById(R.id.et_passwd) ;
		
		LinearLayout ll_positive = (LinearLayout)findViewById(R.id.ll_positive) ;
		LinearLayout ll_negative = (LinearLayout)findViewById(R.id.ll_negative) ;
		ll_positive.setOnClickListener(this) ;
		ll_negative.setOnClickListener(this) ;
		
		this.handler = handler ;
	}
	
	public void setMessage(String message){
		if(!TextUtils.isEmpty(message)){
			TextView tv_message = (TextView)findViewById(R.id.tv_message) ;
			tv_message.setText(message) ;
		}
	}
	
	@Override
	public void show() {
		super.show() ;
		et_passwd.setFocusable(true);
		et_passwd.setFocusableInTouchMode(true);
		et_passwd.requestFocus() ;
		// Asks for the soft keyboard as the dialog appears, so the focused password field can be
		// typed into right away.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}
	
	/**
	 * 显示对话框，并保存点击按钮时传给handler的数据包
	 * @param dataBundle 数据包
	 */
	public void show(Bundle dataBundle){
		this.dataBundle = dataBundle ;
		show() ;
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.ll_positive :
			String passwd = String.valueOf(et_passwd.getText()) ;
			String passwdError = StringUtil.getInstance().checkPassWordFormat(passwd) ;
			if(!TextUtils.isEmpty(passwdError)){
				Bundle bundle = new Bundle() ;
				bundle.putString(BUNDLE_KEY_ERRORMSG, passwdError) ;
				MessageTools.getInstance().sendMessage(handler, bundle, ERROR_PASSWD_FORMAT) ;
			}else{
				// dataBundle lives across shows. A later show() without a Bundle reuses the
				// previous one, keeping its old entries until they are overwritten here.
				if(dataBundle == null){
					dataBundle = new Bundle() ;
				}
				dataBundle.putString(BUNDLE_KEY_PASSWD, String.valueOf(et_passwd.getText())) ;
				MessageTools.getInstance().sendMessage(handler, dataBundle, CLICK_POSITIVE_BTN) ;
				// Clears the field after sending, so the next showing starts empty.
				et_passwd.setText("") ;
			}
			break ;
		case R.id.ll_negative :
			// With no caller Bundle an empty message is sent; in both branches msg.what is
			// CLICK_NEGATIVE_BTN.
			if(dataBundle == null){
				handler.sendEmptyMessage(CLICK_NEGATIVE_BTN) ;
			}else{
				MessageTools.getInstance().sendMessage(handler, dataBundle, CLICK_NEGATIVE_BTN) ;
			}
			dismiss() ;
			break ;
		default :
			break ;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(isShowing()){
			if(!canceledByTouch){
				return false ;
			}
		}
		return super.onKeyDown(keyCode, event) ;
	}

}
