/*
 * Draws a vertical strip of labels in equal cells and turns a finger's y position into one of
 * those labels. cellHeight and blockTop compute the geometry from the current height and label
 * count, and onDraw and onTouchEvent both use them, so drawing and hit testing always agree.
 * onTouchEvent updates chosen and pressed and calls invalidate; onDraw then highlights the chosen
 * label and tints the background while pressed.
 */
package com.lorleren.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The letter index at the side of a contact list. The letters are drawn from top to bottom in
 * equal cells (at most about twice the text height, the block centred vertically). Touching or
 * sliding over a letter reports it to the listener and shows it in the overlay TextView, which is
 * hidden again when the finger lifts.
 */
public class SpellingListSideBar extends View {

	private static final int COLOR_NORMAL = 0xFF666666;
	private static final int COLOR_CHOSEN = 0xFF3399FF;
	/**
	 * A light dark overlay is drawn over the strip while a finger is down.
	 */
	private static final int COLOR_PRESSED_BACKGROUND = 0x20000000;

	private List<String> characters = new ArrayList<String>();
	/**
	 * -1 means no label is highlighted.
	 */
	private int chosen = -1;
	private boolean pressed;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float maxCellHeight;
	private TextView textView;
	private OnTouchingLetterChangedListener listener;

	public SpellingListSideBar(Context context) {
		super(context);
		init();
	}

	public SpellingListSideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SpellingListSideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
				getResources().getDisplayMetrics());
		paint.setTextSize(textSize);
		paint.setTextAlign(Paint.Align.CENTER);
		// Cells are capped at twice the text size; for example, 12sp at density 3 is 36 px of
		// text, giving a 72 px cap.
		maxCellHeight = textSize * 2;
		// Until setCharacterArray is called the whole alphabet is shown.
		for (char c = 'A'; c <= 'Z'; c++) {
			characters.add(String.valueOf(c));
		}
		characters.add("#");
	}

	public void setCharacterArray(List<String> characterArray) {
		// The list is copied, so later changes to the caller's list do not affect the strip; null
		// becomes empty, and the old highlight is cleared.
		characters = characterArray != null ? new ArrayList<String>(characterArray) : new ArrayList<String>();
		chosen = -1;
		invalidate();
	}

	/** The overlay that shows the letter under the finger. */
	public void setTextView(TextView textView) {
		this.textView = textView;
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		this.listener = listener;
	}

	private float cellHeight() {
		int usable = getHeight() - getPaddingTop() - getPaddingBottom();
		// Example: 1000 px usable and 27 labels give 37.04 px; 2400 px would give 88.9, which is
		// capped to 72.
		return Math.min(maxCellHeight, (float) usable / characters.size());
	}

	private float blockTop() {
		int usable = getHeight() - getPaddingTop() - getPaddingBottom();
		// The leftover space is split above and below: with 2400 px usable and 27 × 72 = 1944, the
		// block starts at padding plus 228.
		return getPaddingTop() + (usable - cellHeight() * characters.size()) / 2f;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (pressed) {
			canvas.drawColor(COLOR_PRESSED_BACKGROUND);
		}
		// With no labels, cellHeight would divide by zero, so drawing stops here.
		if (characters.isEmpty()) {
			return;
		}
		float cell = cellHeight();
		float top = blockTop();
		float x = getWidth() / 2f;
		Paint.FontMetrics fm = paint.getFontMetrics();
		// Centres the glyphs in the cell; ascent is negative, so with cell 72, ascent -33 and
		// descent 9 the baseline is (72 + 33 - 9) / 2 = 48 below the cell top.
		float baselineOffset = (cell - fm.ascent - fm.descent) / 2f;
		for (int i = 0; i < characters.size(); i++) {
			boolean isChosen = i == chosen;
			paint.setColor(isChosen ? COLOR_CHOSEN : COLOR_NORMAL);
			paint.setTypeface(isChosen ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			canvas.drawText(characters.get(i), x, top + i * cell + baselineOffset, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			pressed = false;
			chosen = -1;
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
			invalidate();
			return true;
		}
		pressed = true;
		if (!characters.isEmpty()) {
			// Example: 100 px below blockTop with 37 px cells gives index 2; touches above or
			// below the block clamp to the first or last label.
			int index = (int) Math.floor((event.getY() - blockTop()) / cellHeight());
			index = Math.max(0, Math.min(characters.size() - 1, index));
			// The listener and the overlay update only when the index changes, not on every move.
			if (index != chosen) {
				chosen = index;
				String letter = characters.get(index);
				if (listener != null) {
					listener.onTouchingLetterChanged(letter);
				}
				if (textView != null) {
					textView.setText(letter);
					textView.setVisibility(View.VISIBLE);
				}
			}
		}
		invalidate();
		return true;
	}

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String letter);
	}
}
