/*
 * EditText that draws its own bottom border: a line along the last pixel row, plus a 5-pixel
 * upright tick at each end. It uses one color when focused and another when not; the colors come
 * from the InputEditText styleable, with color resources as defaults. onFocusChanged only swaps
 * currentColor for the next draw.
 */
package com.lorleren.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.EditText;

import com.lorleren.mystock.R;

public class InputEditView extends EditText {
	// 颜色
	private int unFocusColor, focusColor;
	// 当前颜色
	private int currentColor;
	// 画笔
	private Paint mPaint;
	
	public InputEditView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 读取有焦点和无焦点时的颜色
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.InputEditText);
		unFocusColor = typedArray.getColor(0, getResources().getColor(R.color.InputEditView_unFocusColor));
		focusColor = typedArray.getColor(1, getResources().getColor(R.color.InputEditView_focusColor));
		typedArray.recycle();
		// A separate paint for the lines, so the STROKE style does not apply to the text.
		mPaint = new Paint();
		mPaint.setStyle(Paint.Style.STROKE);
		currentColor = unFocusColor;
		setLongClickable(true);
	}
	@Override
	public void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		// Adding the scroll offsets keeps the lines on the visible bottom edge while the text
		// scrolls. For example, with w 300, h 60 and no scroll, the base runs along y 59 and the
		// right tick sits at x 299 from y 55 to 60.
		int sx = getScrollX(), sy = getScrollY();
		// set painter color
		mPaint.setColor(currentColor);
		canvas.drawLine(sx, sy + h - 1, sx + w, sy + h - 1, mPaint);
		canvas.drawLine(sx + w - 1, sy + h - 5, sx + w - 1, sy + h, mPaint);
		canvas.drawLine(sx, sy + h - 5, sx, sy + h, mPaint);
		// Called after the lines so the text paints over them.
		super.onDraw(canvas);
	}
	
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		 
		if (gainFocus) {
			currentColor = focusColor;
		} else {
			currentColor = unFocusColor;
		}
	}
}
