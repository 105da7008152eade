/*
 * Callbacks marking the start and the end of a wheel's scrolling.
 */
package com.lorleren.component.WheelView;

public interface OnWheelScrollListener {
	void onScrollingStarted(WheelView wheel);
	
	void onScrollingFinished(WheelView wheel);
}
