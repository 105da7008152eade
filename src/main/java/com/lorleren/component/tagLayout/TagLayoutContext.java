package com.lorleren.component.tagLayout;

import android.view.ViewGroup;

/**
 * What a layout property may look at while it is calculated: the layout that owns the views.
 */
public class TagLayoutContext {

	private final ViewGroup layout;

	public TagLayoutContext(ViewGroup layout) {
		this.layout = layout;
	}

	public ViewGroup getLayout() {
		return layout;
	}
}
