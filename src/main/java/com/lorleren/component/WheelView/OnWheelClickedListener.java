/*
 * Callback for a click on a wheel item, given the item's index.
 */
package com.lorleren.component.WheelView;

public interface OnWheelClickedListener {
	void onItemClicked(WheelView wheel, int itemIndex);
}
