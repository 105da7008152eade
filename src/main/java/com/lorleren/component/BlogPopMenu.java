package com.lorleren.component;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.lorleren.tools.MessageTools;

/**
 * Pop menu that slides up from the bottom (same use as ShareView).
 * 
 * init inflates the menu layout. Every view in it whose android:tag is a number becomes a menu
 * item: a click dismisses the menu and sends MENU_CLICK to the handler with that number under
 * BUNDLE_KEY_MENU_INDEX. A view tagged "cancel" only dismisses the menu.
 */
public class BlogPopMenu extends RelativeLayout implements View.OnClickListener {

	private static final int MENU_CLICK = 88;
	private static final String BUNDLE_KEY_MENU_INDEX = "BUNDLE_KEY_MENU_INDEX";
	private static final String TAG_CANCEL = "cancel";

	/** Read directly by callers; kept in step with isShow(). */
	public boolean isShow = false;

	private ViewGroup menuView;
	private Handler handler;
	private onStatusListener statusListener;

	public BlogPopMenu(Context context) {
		super(context);
	}

	public BlogPopMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(Activity activity, Handler handler, int layoutId) {
		this.handler = handler;
		if (menuView != null) {
			removeView(menuView);
		}
		menuView = (ViewGroup) LayoutInflater.from(activity).inflate(layoutId, this, false);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) menuView.getLayoutParams();
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		addView(menuView, params);
		bindMenuItems(menuView);
		menuView.setVisibility(View.GONE);
		isShow = false;
	}

	private void bindMenuItems(View v) {
		Object tag = v.getTag();
		if (tag instanceof String && (TAG_CANCEL.equals(tag) || isIndex((String) tag))) {
			v.setOnClickListener(this);
		}
		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			for (int i = 0; i < vg.getChildCount(); i++) {
				bindMenuItems(vg.getChildAt(i));
			}
		}
	}

	private static boolean isIndex(String tag) {
		try {
			Integer.parseInt(tag);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public void show() {
		if (isShow || menuView == null) {
			return;
		}
		isShow = true;
		menuView.setVisibility(View.VISIBLE);
		TranslateAnimation slideUp = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
		slideUp.setDuration(250);
		menuView.startAnimation(slideUp);
		if (statusListener != null) {
			statusListener.onShow(menuView);
		}
	}

	public void dismiss() {
		if (!isShow || menuView == null) {
			return;
		}
		isShow = false;
		menuView.clearAnimation();
		menuView.setVisibility(View.GONE);
		if (statusListener != null) {
			statusListener.onDismiss();
		}
	}

	public boolean isShow() {
		return isShow;
	}

	public void setOnStatusListener(onStatusListener listener) {
		this.statusListener = listener;
	}

	@Override
	public void onClick(View v) {
		String tag = (String) v.getTag();
		dismiss();
		if (!TAG_CANCEL.equals(tag)) {
			Bundle bundle = new Bundle();
			bundle.putInt(BUNDLE_KEY_MENU_INDEX, Integer.parseInt(tag));
			MessageTools.getInstance().sendMessage(handler, bundle, MENU_CLICK);
		}
	}

	public interface onStatusListener {
		/** menuView is the inflated menu layout, for adjusting its items before it is seen. */
		public void onShow(ViewGroup menuView);

		public void onDismiss();
	}
}
