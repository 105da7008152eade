/*
 * Callback for a wheel's value change, given its old and new values.
 */
package com.lorleren.component.WheelView;

public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
