/*
 * Callback contract reporting a vertical scroll offset to its listener.
 */
package com.lorleren.component;

public interface OnViewChangeListener {

	public void OnViewChange(int scrollY);
}
