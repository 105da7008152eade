/*
 * Shows a centered loading dialog with an animated image and an optional message. One flag
 * controls both touch-outside cancelling and whether key presses are passed on while the dialog is
 * showing.
 */
package com.lorleren.component;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorleren.mystock.R;

public class CustomProgressDialog extends Dialog {
	private boolean canceledOnTouch;
	public CustomProgressDialog(Context context, boolean cancelOnTouch) {
		super(context,R.style.CustomProgressDialog);
		//点击消失设置
		setContentView(R.layout.customprogressdialog);
		getWindow().getAttributes().gravity = Gravity.CENTER;
		setCanceledOnTouchOutside(cancelOnTouch);
		// Kept in a field because onKeyDown reads it; setCanceledOnTouchOutside only affects
		// touches.
		this.canceledOnTouch = cancelOnTouch;
		//动画相关
		ImageView iv_loading = (ImageView) findViewById(R.id.iv_loading);
		loadingDrawable = (AnimationDrawable) iv_loading.getDrawable();
		ViewTreeObserver vto = iv_loading.getViewTreeObserver();  
		// Starts the frame animation from a pre-draw callback, once the image is about to be
		// drawn. Returning true lets each draw go ahead, and the listener is never removed.
		ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() { 
            @Override
            public boolean onPreDraw() { 
            	loadingDrawable.start(); 
                return true; 
            } 
        };
        vto.addOnPreDrawListener(preDrawListener);
	}



	/**
	 * Updates the touch setting and the key-handling flag together so they stay in agreement.
	 */
	public void canceledOnTouchEnable(boolean cancelOnTouch) {
		setCanceledOnTouchOutside(cancelOnTouch);
		this.canceledOnTouch = cancelOnTouch;
	}



	public void setMessage(String strMessage) {
		TextView tvMsg = (TextView) this.findViewById(R.id.tv_loadingMsg);

		// Does nothing if the layout has no tv_loadingMsg view.
		if (tvMsg != null) {
			tvMsg.setText(strMessage);
		}
	}
	
	
	private AnimationDrawable loadingDrawable;
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 后退键、不可取消的情况下，直接返回
		if (this.isShowing() && !canceledOnTouch) {
			// While showing and not cancellable, every key, not only back, returns false without
			// reaching the default handling, so back does not dismiss.
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

}
