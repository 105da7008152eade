/*
 * Draws adapter rows as a vertical picker and turns touch input into changes of the current row.
 * Every movement goes through doScroll, which adds a pixel delta to scrollingOffset, turns whole
 * rows into a new currentItem and clamps at the first and last item. onDraw then paints up to
 * seven rows around currentItem, shifted by that offset. Drags call doScroll directly, while
 * flings, taps and settling run a Scroller whose progress computeScroll feeds to doScroll frame by
 * frame. An adapter change resets the offset, the cached row height and the recycled views through
 * onDataChanged.
 */
package com.lorleren.component.WheelView;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel picker. VISIBLE_ITEMS rows of the adapter are drawn with the current item in
 * the middle band; the wheel is turned by dragging or flinging, and after every movement it
 * settles on the nearest item. A tap above or below the middle turns the wheel to the tapped
 * item. Changing listeners hear every change of the current item, also while the wheel turns.
 */
public class WheelView extends View {

	/**
	 * Rows in the measured height; itemViews holds two more, one above and one below, so rows
	 * sliding in at the edges are drawn during a scroll.
	 */
	private static final int VISIBLE_ITEMS = 5;
	/**
	 * Milliseconds for a settle or tap scroll started by startScroll.
	 */
	private static final int SETTLE_DURATION = 300;

	private WheelViewAdapter viewAdapter;
	private int currentItem;
	private int itemHeight;
	/** Pixels the items are shifted down from their rest position, |offset| < itemHeight. */
	private int scrollingOffset;

	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			onDataChanged();
		}

		@Override
		public void onInvalidated() {
			onDataChanged();
		}
	};

	/**
	 * One recycled view per drawing slot, passed back to the adapter as convertView on the next
	 * draw.
	 */
	private View[] itemViews = new View[VISIBLE_ITEMS + 2];

	private Scroller scroller;
	private boolean scrolling;
	/**
	 * Set once the settle scroll has started; when it ends, computeScroll clears any leftover
	 * offset instead of settling again.
	 */
	private boolean settling;
	/**
	 * Scroller position already applied; computeScroll passes only the difference to doScroll.
	 */
	private int lastScrollY;
	private VelocityTracker velocityTracker;
	private float lastTouchY;
	private float downY;
	private int touchSlop;
	private int minFlingVelocity;

	private final Paint linePaint = new Paint();
	private final Paint shadowPaint = new Paint();
	private LinearGradient topShadow;
	private LinearGradient bottomShadow;

	public WheelView(Context context) {
		super(context);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		scroller = new Scroller(context, new DecelerateInterpolator());
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		linePaint.setColor(0xFFCCCCCC);
		// Keeps the selection lines at least one pixel wide where 1 dp rounds down to 0.
		linePaint.setStrokeWidth(Math.max(1, dp(1)));
	}

	private int dp(float value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getResources().getDisplayMetrics());
	}

	public void setViewAdapter(WheelViewAdapter adapter) {
		if (viewAdapter != null) {
			viewAdapter.unregisterDataSetObserver(dataObserver);
		}
		viewAdapter = adapter;
		if (viewAdapter != null) {
			viewAdapter.registerDataSetObserver(dataObserver);
		}
		onDataChanged();
	}

	private void onDataChanged() {
		// Row height and recycled views belong to the old data, so both are dropped and rebuilt on
		// the next measure or draw.
		stopScrolling();
		scrollingOffset = 0;
		itemViews = new View[VISIBLE_ITEMS + 2];
		itemHeight = 0;
		int count = getItemsCount();
		// Keeps the current index inside the new data without telling the listeners.
		if (currentItem >= count) {
			currentItem = Math.max(0, count - 1);
		}
		requestLayout();
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		if (listener != null) {
			changingListeners.add(listener);
		}
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** Selects an item at once; an index outside the data is ignored. */
	public void setCurrentItem(int index) {
		if (index < 0 || index >= getItemsCount()) {
			return;
		}
		stopScrolling();
		scrollingOffset = 0;
		changeCurrentItem(index);
		invalidate();
	}

	private void changeCurrentItem(int index) {
		// Listeners hear only real changes, with the old and new index; doScroll calls that keep
		// the same row cause no calls.
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (int i = 0; i < changingListeners.size(); i++) {
				changingListeners.get(i).onChanged(this, old, index);
			}
		}
	}

	private int getItemsCount() {
		return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
	}

	private int getItemHeight() {
		// Measured once from item 0 with no size limit and cached until onDataChanged clears it.
		// 40 dp is used when there is no item or it measures as zero.
		if (itemHeight <= 0) {
			if (getItemsCount() > 0) {
				View view = viewAdapter.getItem(0, null, null);
				if (view != null) {
					int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
					view.measure(unspecified, unspecified);
					itemHeight = view.getMeasuredHeight();
				}
			}
			if (itemHeight <= 0) {
				itemHeight = dp(40);
			}
		}
		return itemHeight;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getSuggestedMinimumWidth();
		// Unless the width is fixed, every item is measured to find the widest, reusing one view
		// as convertView for each.
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
			int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			View view = null;
			for (int i = 0; i < getItemsCount(); i++) {
				view = viewAdapter.getItem(i, view, null);
				if (view != null) {
					view.measure(unspecified, unspecified);
					width = Math.max(width, view.getMeasuredWidth());
				}
			}
			width += getPaddingLeft() + getPaddingRight();
		}
		int height = getItemHeight() * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		topShadow = null;
		bottomShadow = null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getItemsCount();
		int width = getWidth();
		int height = getHeight();
		int itemH = getItemHeight();
		// Top of the middle band: a height of 240 and rows of 48 give 96.
		float centerTop = (height - itemH) / 2f;

		if (count > 0) {
			int half = itemViews.length / 2;
			int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
			int heightSpec = MeasureSpec.makeMeasureSpec(itemH, MeasureSpec.EXACTLY);
			for (int slot = 0; slot < itemViews.length; slot++) {
				// half is 3, so slots 0 to 6 show currentItem-3 to currentItem+3. Slots before the
				// first or after the last item stay empty.
				int index = currentItem + slot - half;
				if (index < 0 || index >= count) {
					continue;
				}
				View view = viewAdapter.getItem(index, itemViews[slot], null);
				if (view == null) {
					continue;
				}
				itemViews[slot] = view;
				view.measure(widthSpec, heightSpec);
				view.layout(0, 0, width, itemH);
				int saveCount = canvas.save();
				// Slot 3, the current item, lands on centerTop; every slot is shifted by
				// scrollingOffset.
				canvas.translate(0, centerTop + (slot - half) * itemH + scrollingOffset);
				view.draw(canvas);
				canvas.restoreToCount(saveCount);
			}
		}

		// Fades the rows towards the edges and marks the selection band.
		if (topShadow == null) {
			// Built lazily after onSizeChanged clears them, because both span from the view edges
			// to the middle band.
			topShadow = new LinearGradient(0, 0, 0, centerTop, 0xEEFFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP);
			bottomShadow = new LinearGradient(0, height, 0, centerTop + itemH, 0xEEFFFFFF, 0x00FFFFFF,
					Shader.TileMode.CLAMP);
		}
		shadowPaint.setShader(topShadow);
		canvas.drawRect(0, 0, width, centerTop, shadowPaint);
		shadowPaint.setShader(bottomShadow);
		canvas.drawRect(0, centerTop + itemH, width, height, shadowPaint);
		canvas.drawLine(0, centerTop, width, centerTop, linePaint);
		canvas.drawLine(0, centerTop + itemH, width, centerTop + itemH, linePaint);
	}

	/**
	 * Moves the items by delta pixels (positive = down, towards the first item) and changes the
	 * current item for every whole row passed. Returns true if the first or last item stopped the
	 * movement.
	 */
	private boolean doScroll(int delta) {
		int count = getItemsCount();
		if (count == 0) {
			scrollingOffset = 0;
			return true;
		}
		int itemH = getItemHeight();
		// Example with 48 px rows: offset 10 plus delta 50 is 60, one step, so currentItem drops
		// by one and 12 px remain. Division truncates toward zero, so -60 gives step -1,
		// currentItem rises by one and -12 remains.
		int offset = scrollingOffset + delta;
		int steps = offset / itemH;
		int position = currentItem - steps;
		offset -= steps * itemH;
		boolean stopped = false;
		// Past the first item, or at it with the rows pulled further down, the wheel is pinned
		// there with zero offset; the last item is handled the same way in the other direction.
		if (position < 0 || (position == 0 && offset > 0)) {
			position = 0;
			offset = 0;
			stopped = true;
		} else if (position > count - 1 || (position == count - 1 && offset < 0)) {
			position = count - 1;
			offset = 0;
			stopped = true;
		}
		scrollingOffset = offset;
		changeCurrentItem(position);
		invalidate();
		return stopped;
	}

	private void startScroll(int distance) {
		// The Scroller runs from 0 to distance; resetting lastScrollY makes computeScroll apply
		// the whole distance as deltas.
		scroller.forceFinished(true);
		lastScrollY = 0;
		scroller.startScroll(0, 0, 0, distance, SETTLE_DURATION);
		scrolling = true;
		invalidate();
	}

	private void stopScrolling() {
		if (scroller != null) {
			scroller.forceFinished(true);
		}
		scrolling = false;
		settling = false;
	}

	/** Distance that brings the nearest item to the middle. */
	private int settleDistance() {
		int itemH = getItemHeight();
		// Rounds to the nearest row. With 48 px rows, offset 30 gives 18 (one row further down),
		// 10 gives -10 and -30 gives -18.
		if (scrollingOffset > itemH / 2) {
			return itemH - scrollingOffset;
		}
		if (scrollingOffset < -itemH / 2) {
			return -itemH - scrollingOffset;
		}
		return -scrollingOffset;
	}

	@Override
	public void computeScroll() {
		if (!scrolling) {
			return;
		}
		// Three phases: apply Scroller movement while it runs, then one settle scroll if an offset
		// is left, then clear the offset and stop.
		if (scroller.computeScrollOffset()) {
			int y = scroller.getCurrY();
			int delta = y - lastScrollY;
			lastScrollY = y;
			// Reaching the first or last item ends the fling at once.
			if (delta != 0 && doScroll(delta)) {
				scroller.forceFinished(true);
			}
			invalidate();
		} else if (scrollingOffset != 0 && !settling) {
			settling = true;
			startScroll(settleDistance());
		} else {
			scrollingOffset = 0;
			stopScrolling();
			invalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getItemsCount() == 0) {
			return super.onTouchEvent(event);
		}
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				stopScrolling();
				lastTouchY = event.getY();
				downY = lastTouchY;
				if (getParent() != null) {
					// Keeps a scrolling parent from taking over the vertical drag.
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				break;
			case MotionEvent.ACTION_MOVE: {
				int delta = (int) (event.getY() - lastTouchY);
				if (delta != 0) {
					doScroll(delta);
					// Adds only the whole pixels used, so fractions of a pixel carry over to the
					// next move.
					lastTouchY += delta;
				}
				break;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				// Velocity in pixels per second, positive when the finger moves down.
				velocityTracker.computeCurrentVelocity(1000);
				int velocity = (int) velocityTracker.getYVelocity();
				velocityTracker.recycle();
				velocityTracker = null;
				settling = false;
				if (Math.abs(velocity) > minFlingVelocity) {
					lastScrollY = 0;
					// The fling bounds are practically open; doScroll stops the movement at the
					// first or last item.
					scroller.fling(0, 0, 0, velocity, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
					scrolling = true;
					invalidate();
				} else if (event.getActionMasked() == MotionEvent.ACTION_UP
						&& Math.abs(event.getY() - downY) < touchSlop) {
					// A tap: turn to the item under the finger.
					int rows = Math.round((event.getY() - getHeight() / 2f) / getItemHeight());
					performClick();
					startScroll(-rows * getItemHeight() - scrollingOffset);
				} else {
					// Let computeScroll settle on the nearest item.
					scrolling = true;
					invalidate();
				}
				break;
			}
			default:
				break;
		}
		return true;
	}
}
