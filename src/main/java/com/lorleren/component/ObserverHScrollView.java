package com.lorleren.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * A HorizontalScrollView that tells its observers every time it scrolls. A table header registers
 * one observer per row so all rows follow the header; the rows themselves can ignore touches
 * (setDisableTouchEvent) so only the header drives the offset.
 */
public class ObserverHScrollView extends HorizontalScrollView {

	private final List<OnScrollChangedListener> observers = new ArrayList<OnScrollChangedListener>();
	private boolean disableTouchEvent;

	public ObserverHScrollView(Context context) {
		super(context);
	}

	public ObserverHScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ObserverHScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** Adds an observer; adding the same one twice has no effect. */
	public void AddOnScrollChangedListener(OnScrollChangedListener listener) {
		if (listener != null && !observers.contains(listener)) {
			observers.add(listener);
		}
	}

	/** true: touches are neither handled nor intercepted, so they reach the parent (the list). */
	public void setDisableTouchEvent(boolean disableTouchEvent) {
		this.disableTouchEvent = disableTouchEvent;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return !disableTouchEvent && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return !disableTouchEvent && super.onTouchEvent(ev);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		for (int i = 0; i < observers.size(); i++) {
			observers.get(i).onScrollChanged(l, t, oldl, oldt);
		}
	}

	public interface OnScrollChangedListener {
		void onScrollChanged(int l, int t, int oldl, int oldt);
	}
}
