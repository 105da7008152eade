// Stand-in for the DragSortListView library (com.mobeta.android.dslv.DragSortListView): a ListView whose rows
// can be reordered. A long press on a row starts a drag from that position; lifting the finger over another
// row reports drop(from, to) to the DropListener (the adapter does the actual move). No floating drag image.
package com.mobeta.android.dslv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ListView;

public class DragSortListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	private DropListener dropListener;
	private GestureDetector gestureDetector;
	/** Position where the current drag started, or INVALID_POSITION when no drag is in progress. */
	private int dragFrom = INVALID_POSITION;

	public DragSortListView(Context context) {
		super(context);
		init(context);
	}

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public void onLongPress(MotionEvent e) {
				dragFrom = pointToPosition((int) e.getX(), (int) e.getY());
			}
		});
	}

	public void setDropListener(DropListener listener) {
		this.dropListener = listener;
	}

	/**
	 * Watches every touch (rows have clickable children, so onTouchEvent alone would miss them). While dragging,
	 * moves are swallowed so the list does not scroll, and the list and rows get a CANCEL instead of the UP.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		gestureDetector.onTouchEvent(ev);
		if (dragFrom == INVALID_POSITION)
			return super.dispatchTouchEvent(ev);
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			int from = dragFrom;
			dragFrom = INVALID_POSITION;
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.dispatchTouchEvent(cancel);
			cancel.recycle();
			if (action == MotionEvent.ACTION_UP) {
				int to = pointToPosition((int) ev.getX(), (int) ev.getY());
				if (to != INVALID_POSITION && to != from && dropListener != null)
					dropListener.drop(from, to);
			}
		}
		return true;
	}
}
