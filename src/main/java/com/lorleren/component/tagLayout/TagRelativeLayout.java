package com.lorleren.component.tagLayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout used as the container of tag-laid-out children. Its own layout is the plain
 * RelativeLayout one; callers only use the inherited ViewGroup members.
 */
public class TagRelativeLayout extends RelativeLayout {

	public TagRelativeLayout(Context context) {
		super(context);
	}

	public TagRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TagRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
