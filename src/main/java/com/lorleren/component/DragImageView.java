package com.lorleren.component;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView for looking at one picture: the image is first fitted into the view and centred,
 * then it can be zoomed with two fingers (up to MAX_ZOOM times the fitted size) and dragged with
 * one. The image is kept centred on an axis where it is smaller than the view, and on the other
 * axes its edges never move inside the view.
 */
public class DragImageView extends ImageView {

	private static final float MAX_ZOOM = 4f;

	private Matrix matrix;
	private ScaleGestureDetector scaleDetector;
	private float fitScale = 1f;
	private float lastX, lastY;
	private final float[] values = new float[9];

	public DragImageView(Context context) {
		super(context);
		init(context);
	}

	public DragImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public DragImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		matrix = new Matrix();
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		fitImage();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	private int contentWidth() {
		return getWidth() - getPaddingLeft() - getPaddingRight();
	}

	private int contentHeight() {
		return getHeight() - getPaddingTop() - getPaddingBottom();
	}

	/** Scales the image to fit the view and centres it. */
	private void fitImage() {
		// Called from ImageView's constructor too, before init has run.
		if (matrix == null) {
			return;
		}
		Drawable d = getDrawable();
		int vw = contentWidth();
		int vh = contentHeight();
		if (d == null || vw <= 0 || vh <= 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return;
		}
		int dw = d.getIntrinsicWidth();
		int dh = d.getIntrinsicHeight();
		fitScale = Math.min((float) vw / dw, (float) vh / dh);
		matrix.reset();
		matrix.postScale(fitScale, fitScale);
		matrix.postTranslate((vw - dw * fitScale) / 2f, (vh - dh * fitScale) / 2f);
		setImageMatrix(matrix);
	}

	private float currentScale() {
		matrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	/** Moves the image back so that it is centred or its edges cover the view. */
	private void keepInBounds() {
		Drawable d = getDrawable();
		if (d == null) {
			return;
		}
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		matrix.mapRect(rect);
		float dx = boundDelta(rect.left, rect.right, contentWidth());
		float dy = boundDelta(rect.top, rect.bottom, contentHeight());
		matrix.postTranslate(dx, dy);
	}

	private static float boundDelta(float start, float end, int size) {
		float length = end - start;
		if (length <= size) {
			return (size - length) / 2f - start;
		}
		if (start > 0) {
			return -start;
		}
		if (end < size) {
			return size - end;
		}
		return 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getDrawable() == null) {
			return super.onTouchEvent(event);
		}
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastX = event.getX();
				lastY = event.getY();
				if (getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				break;
			case MotionEvent.ACTION_POINTER_UP: {
				// Continue dragging with a finger that stays down.
				int index = event.getActionIndex() == 0 ? 1 : 0;
				lastX = event.getX(index);
				lastY = event.getY(index);
				break;
			}
			case MotionEvent.ACTION_MOVE:
				if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
					float x = event.getX();
					float y = event.getY();
					matrix.postTranslate(x - lastX, y - lastY);
					keepInBounds();
					setImageMatrix(matrix);
					lastX = x;
					lastY = y;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(false);
				}
				break;
			default:
				break;
		}
		return true;
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float scale = currentScale();
			if (scale <= 0) {
				return true;
			}
			float target = scale * detector.getScaleFactor();
			target = Math.max(fitScale, Math.min(fitScale * MAX_ZOOM, target));
			float factor = target / scale;
			matrix.postScale(factor, factor, detector.getFocusX() - getPaddingLeft(),
					detector.getFocusY() - getPaddingTop());
			keepInBounds();
			setImageMatrix(matrix);
			return true;
		}
	}
}
