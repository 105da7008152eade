package com.lorleren.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose content is clipped to the largest circle that fits in the view, e.g. user
 * pictures in the rank list.
 */
public class CircleImageView extends ImageView {

	private final Path clipPath = new Path();

	public CircleImageView(Context context) {
		super(context);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		if (w == 0 || h == 0) {
			super.onDraw(canvas);
			return;
		}
		clipPath.reset();
		clipPath.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
		int saveCount = canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restoreToCount(saveCount);
	}
}
