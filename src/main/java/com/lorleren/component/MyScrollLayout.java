/*
 * Shows its children as side-by-side pages, each one container width wide, and moves between them
 * by changing the horizontal scroll offset. onMeasure and onLayout place child i at x = i × width,
 * so the page index times the width is that page's scroll offset. onInterceptTouchEvent takes over
 * a clearly horizontal drag, and onTouchEvent then moves the offset with the finger. On release,
 * the speed of the swipe or the nearest page decides where snapToScreen goes. The slide itself is
 * a Scroller that mScrollStep advances once per animation frame, and mCurScreen holds the page
 * index it was last sent to.
 */
package com.lorleren.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Horizontal page container: every child is one full-width page, side by side. Pages change by a
 * horizontal swipe or by snapToScreen; the listener hears the new page index.
 */
public class MyScrollLayout extends ViewGroup {

	/**
	 * Speed in pixels per second, the unit set by computeCurrentVelocity(1000); a faster release
	 * moves exactly one page from mCurScreen.
	 */
	private static final int SNAP_VELOCITY = 600;

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	/**
	 * Changed only in snapToScreen; onSizeChanged and the fling check in onTouchEvent read it.
	 */
	private int mCurScreen;
	private int mDefaultScreen = 0;
	private int mTouchSlop;
	private float mLastMotionX;
	/**
	 * The down point, kept so the slop test measures total movement since the finger landed rather
	 * than the last step.
	 */
	private float mDownX;
	private float mDownY;
	private boolean mIsBeingDragged;
	private OnViewChangeListener mOnViewChangeListener;

	/**
	 * Each frame it applies the Scroller's next x and reposts itself until computeScrollOffset
	 * reports the scroll as finished; callers remove pending posts before starting a new scroll.
	 */
	private final Runnable mScrollStep = new Runnable() {

		@Override
		public void run() {
			if (mScroller.computeScrollOffset()) {
				scrollTo(mScroller.getCurrX(), 0);
				postOnAnimation(this);
			}
		}
	};

	public MyScrollLayout(Context context) {
		this(context, null);
	}

	public MyScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mCurScreen = mDefaultScreen;
		// Starts on page 0; no scroll offset is applied until onSizeChanged runs.
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// An EXACTLY spec with the container width makes every page fill the view; the height spec
		// is passed on unchanged.
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(childWidthSpec, heightMeasureSpec);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// With a width of 1080, child 2 spans x 2160 to 3240.
			child.layout(i * width, 0, (i + 1) * width, child.getMeasuredHeight());
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// On a resize, any slide is dropped and the view jumps to the same page at the new width;
		// for example, page 2 at width 720 gives scrollX 1440.
		mScroller.abortAnimation();
		scrollTo(mCurScreen * w, 0);
	}

	public void SetOnViewChangeListener(OnViewChangeListener listener) {
		mOnViewChangeListener = listener;
	}

	public int getmDefaultScreen() {
		return mDefaultScreen;
	}

	/** Scrolls to page whichScreen (clamped to the existing pages) and reports a page change. */
	public void snapToScreen(int whichScreen) {
		// Clamped into the page range; with no children, min gives -1 and max then gives 0.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		// Example: width 1080, scrollX 1300, target page 1 gives delta -220.
		int delta = whichScreen * getWidth() - getScrollX();
		removeCallbacks(mScrollStep);
		mScroller.abortAnimation();
		if (delta != 0) {
			// The slide takes 2 ms per pixel, capped at 500 ms: 220 px gives 440 ms, and a full
			// 1080 px page gives 500 ms.
			mScroller.startScroll(getScrollX(), 0, delta, 0, Math.min(Math.abs(delta) * 2, 500));
			postOnAnimation(mScrollStep);
		}
		// The listener is called as soon as the slide starts, and only when the index really
		// changes.
		if (mCurScreen != whichScreen) {
			mCurScreen = whichScreen;
			if (mOnViewChangeListener != null) {
				mOnViewChangeListener.OnViewChange(mCurScreen);
			}
		}
	}

	private void snapToDestination() {
		int width = getWidth();
		// Before the first layout the width is 0, and the division below would fail.
		if (width == 0) {
			return;
		}
		// Rounds to the nearest page: at width 1080, scrollX 1600 gives 2140 / 1080 = 1, while
		// scrollX 1700 gives 2240 / 1080 = 2.
		snapToScreen((getScrollX() + width / 2) / width);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mLastMotionX = mDownX;
			// If a slide is still running, the new down is taken at once, so the finger catches
			// the moving page.
			mIsBeingDragged = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - mDownX);
			float dy = Math.abs(ev.getY() - mDownY);
			// Only a clearly horizontal drag is taken away from the page.
			if (!mIsBeingDragged && dx > mTouchSlop && dx > dy * 2) {
				mIsBeingDragged = true;
				// Restarting from here keeps the slop distance from showing up as a jump on the
				// first drag step.
				mLastMotionX = ev.getX();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mIsBeingDragged = false;
			break;
		default:
			break;
		}
		// Returning true sends the rest of the gesture to onTouchEvent instead of the child.
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The tracker is obtained on first use and recycled at the end of each gesture.
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);

		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			removeCallbacks(mScrollStep);
			mScroller.abortAnimation();
			mLastMotionX = ev.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			// Positive when the finger moves left, which raises scrollX and reveals the next page.
			int deltaX = (int) (mLastMotionX - ev.getX());
			mLastMotionX = ev.getX();
			int maxScrollX = Math.max(0, (getChildCount() - 1) * getWidth());
			// Keeps the offset between the first page (0) and the last page ((n - 1) × width),
			// with no overscroll.
			int newScrollX = Math.max(0, Math.min(maxScrollX, getScrollX() + deltaX));
			scrollTo(newScrollX, 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) mVelocityTracker.getXVelocity();
			// Positive velocity means the finger moved right, so the view goes back one page.
			if (velocityX > SNAP_VELOCITY && mCurScreen > 0) {
				snapToScreen(mCurScreen - 1);
			} else if (velocityX < -SNAP_VELOCITY && mCurScreen < getChildCount() - 1) {
				snapToScreen(mCurScreen + 1);
			} else {
				snapToDestination();
			}
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mIsBeingDragged = false;
			break;
		default:
			break;
		}
		// Consuming every event, including the down, keeps the whole gesture coming here.
		return true;
	}
}
