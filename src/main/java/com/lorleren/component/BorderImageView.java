/*
 * ImageView that draws a rectangular stroke over its image after super.onDraw. The colour and
 * width come from the BorderImageView styleable at indices 0 and 1, defaulting to gray and 5 ×
 * Constant.ratioScreen px.
 */
package com.lorleren.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lorleren.mystock.R;
import com.lorleren.tools.Constant;

public class BorderImageView extends ImageView {

	private int borderColor;
	private int borderSize;
	
	public BorderImageView(Context context) {
		super(context);
		// The code-only constructor leaves borderSize at 0, and a stroke width of 0 draws a
		// one-pixel hairline.
		borderColor = Color.GRAY;
	}

	public BorderImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray array = context.obtainStyledAttributes(attrs,
				R.styleable.BorderImageView);
		borderColor = array.getColor(0, Color.GRAY);
		// E.g. ratioScreen 1.5 gives 7.5, which rounds to 8 px.
		borderSize = array.getDimensionPixelSize(1, Math.round(5 * Constant.ratioScreen));
		array.recycle();
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Rect rec = canvas.getClipBounds();
		// Rect right and bottom are exclusive, so they are pulled in by one to keep the edge on
		// screen, e.g. a 100×100 clip becomes 0..99. The stroke is centred on the edge, so half
		// its width falls outside the clip.
		rec.bottom -= 1;
		rec.right -= 1;
		Paint paint = new Paint();
		paint.setColor(borderColor);
		paint.setStrokeWidth(borderSize);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(rec, paint);
	}
}
