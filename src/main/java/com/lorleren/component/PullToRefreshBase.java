package com.lorleren.component;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

/**
 * Pull-down-to-refresh / pull-up-to-load container around a refreshable view T.
 * 
 * Children, top to bottom: header, T (takes the whole height), footer. The negative top and bottom
 * padding keeps the header just above and the footer just below the visible area; scrolling this
 * layout (negative y for the header, positive y for the footer) brings them into view.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {
		/** The header was released past its height (or doPullRefreshing was called). */
		public void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		/** The footer was released past its height, or the end was reached with scroll loading on. */
		public void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	private static final float FRICTION = 2.5f;
	private static final int SCROLL_DURATION = 250;

	private static final int PULL_NONE = 0;
	private static final int PULL_HEADER = 1;
	private static final int PULL_FOOTER = 2;

	private T mRefreshableView;
	private LoadingLayout mHeaderLayout;
	private LoadingLayout mFooterLayout;
	private OnRefreshListener<T> mRefreshListener;

	private boolean mPullRefreshEnabled = true;
	private boolean mPullLoadEnabled = false;
	private boolean mScrollLoadEnabled = false;

	private int mTouchSlop;
	private float mLastMotionY;
	private boolean mIsBeingDragged = false;
	private int mPullMode = PULL_NONE;

	private Scroller mScroller;
	private final Runnable mScrollStep = new Runnable() {

		@Override
		public void run() {
			if (mScroller.computeScrollOffset()) {
				scrollTo(0, mScroller.getCurrY());
				postOnAnimation(this);
			}
		}
	};

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mScroller = new Scroller(context);

		mHeaderLayout = new LoadingLayout(context, true);
		mFooterLayout = new LoadingLayout(context, false);
		mRefreshableView = createRefreshableView(context, attrs);

		int size = mHeaderLayout.getContentSize();
		addView(mHeaderLayout, new LayoutParams(LayoutParams.MATCH_PARENT, size));
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
		addView(mFooterLayout, new LayoutParams(LayoutParams.MATCH_PARENT, mFooterLayout.getContentSize()));
		setPadding(0, -size, 0, -mFooterLayout.getContentSize());
	}

	/** Builds the wrapped view; called once from the constructor. */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when T shows its very top, so a downward drag pulls the header. */
	protected abstract boolean isReadyForPullDown();

	/** True when T shows its very end, so an upward drag pulls the footer. */
	protected abstract boolean isReadyForPullUp();

	public T getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		mRefreshListener = listener;
	}

	public void setPullRefreshEnabled(boolean pullRefreshEnabled) {
		mPullRefreshEnabled = pullRefreshEnabled;
	}

	public void setPullLoadEnabled(boolean pullLoadEnabled) {
		mPullLoadEnabled = pullLoadEnabled;
	}

	/** When on, reaching the end of T starts a load without pulling. */
	public void setScrollLoadEnabled(boolean scrollLoadEnabled) {
		mScrollLoadEnabled = scrollLoadEnabled;
	}

	/**
	 * Opens the header in its refreshing state and calls onPullDownToRefresh, as if the user had
	 * pulled, after delayMillis.
	 */
	public void doPullRefreshing(final boolean smooth, long delayMillis) {
		postDelayed(new Runnable() {

			@Override
			public void run() {
				if (!mPullRefreshEnabled || isBusy()) {
					return;
				}
				mPullMode = PULL_NONE;
				startRefreshing(smooth);
			}
		}, delayMillis);
	}

	/** Closes the header after a pull-down refresh. */
	public void onPullDownRefreshComplete() {
		if (mHeaderLayout.getState() == ILoadingLayout.State.RESET && getScrollY() >= 0) {
			return;
		}
		mHeaderLayout.setState(ILoadingLayout.State.RESET);
		if (getScrollY() < 0 && !mIsBeingDragged) {
			smoothScrollTo(0);
		}
	}

	/** Closes the footer after a pull-up load. */
	public void onPullUpRefreshComplete() {
		if (mFooterLayout.getState() == ILoadingLayout.State.RESET && getScrollY() <= 0) {
			return;
		}
		mFooterLayout.setState(ILoadingLayout.State.RESET);
		if (getScrollY() > 0 && !mIsBeingDragged) {
			smoothScrollTo(0);
		}
	}

	private boolean isBusy() {
		return mHeaderLayout.getState() == ILoadingLayout.State.REFRESHING
				|| mFooterLayout.getState() == ILoadingLayout.State.REFRESHING;
	}

	/** Decides, for a drag of deltaY, whether the header or the footer starts following the finger. */
	private boolean startDragging(float deltaY) {
		if (isBusy()) {
			return false;
		}
		if (mPullRefreshEnabled && isReadyForPullDown() && (deltaY > 0 || getScrollY() < 0)) {
			mPullMode = PULL_HEADER;
		} else if (mPullLoadEnabled && isReadyForPullUp() && (deltaY < 0 || getScrollY() > 0)) {
			mPullMode = PULL_FOOTER;
		} else {
			return false;
		}
		mScroller.abortAnimation();
		mIsBeingDragged = true;
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!mPullRefreshEnabled && !mPullLoadEnabled) {
			return false;
		}
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mIsBeingDragged = false;
			return false;
		}
		if (action != MotionEvent.ACTION_DOWN && mIsBeingDragged) {
			return true;
		}
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionY = ev.getY();
			mIsBeingDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getY() - mLastMotionY;
			if (Math.abs(deltaY) > mTouchSlop && startDragging(deltaY)) {
				mLastMotionY = ev.getY();
			}
			break;
		default:
			break;
		}
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionY = ev.getY();
			return mPullRefreshEnabled || mPullLoadEnabled;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getY() - mLastMotionY;
			mLastMotionY = ev.getY();
			if (!mIsBeingDragged && !startDragging(deltaY)) {
				return false;
			}
			if (mPullMode == PULL_HEADER) {
				pullHeader(deltaY / FRICTION);
			} else if (mPullMode == PULL_FOOTER) {
				pullFooter(deltaY / FRICTION);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mIsBeingDragged) {
				mIsBeingDragged = false;
				finishPull();
				return true;
			}
			return false;
		default:
			return false;
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = super.dispatchTouchEvent(ev);
		// Scroll loading: lifting the finger while the end of T is on screen starts a load.
		if (mScrollLoadEnabled && ev.getActionMasked() == MotionEvent.ACTION_UP && !mIsBeingDragged
				&& !isBusy() && isReadyForPullUp()) {
			startLoading();
		}
		return handled;
	}

	private void pullHeader(float delta) {
		int newScrollY = Math.min(0, (int) (getScrollY() - delta));
		scrollTo(0, newScrollY);
		mHeaderLayout.onPull(-newScrollY / (float) mHeaderLayout.getContentSize());
	}

	private void pullFooter(float delta) {
		int newScrollY = Math.max(0, (int) (getScrollY() - delta));
		scrollTo(0, newScrollY);
		mFooterLayout.onPull(newScrollY / (float) mFooterLayout.getContentSize());
	}

	private void finishPull() {
		if (mPullMode == PULL_HEADER) {
			if (mHeaderLayout.getState() == ILoadingLayout.State.RELEASE_TO_REFRESH) {
				startRefreshing(true);
			} else {
				mHeaderLayout.setState(ILoadingLayout.State.RESET);
				smoothScrollTo(0);
			}
		} else if (mPullMode == PULL_FOOTER) {
			if (mFooterLayout.getState() == ILoadingLayout.State.RELEASE_TO_REFRESH) {
				startLoading();
			} else {
				mFooterLayout.setState(ILoadingLayout.State.RESET);
				smoothScrollTo(0);
			}
		}
		mPullMode = PULL_NONE;
	}

	private void startRefreshing(boolean smooth) {
		mHeaderLayout.setState(ILoadingLayout.State.REFRESHING);
		if (smooth) {
			smoothScrollTo(-mHeaderLayout.getContentSize());
		} else {
			mScroller.abortAnimation();
			scrollTo(0, -mHeaderLayout.getContentSize());
		}
		if (mRefreshListener != null) {
			mRefreshListener.onPullDownToRefresh(this);
		}
	}

	private void startLoading() {
		mFooterLayout.setState(ILoadingLayout.State.REFRESHING);
		smoothScrollTo(mFooterLayout.getContentSize());
		if (mRefreshListener != null) {
			mRefreshListener.onPullUpToRefresh(this);
		}
	}

	private void smoothScrollTo(int y) {
		removeCallbacks(mScrollStep);
		mScroller.abortAnimation();
		int startY = getScrollY();
		if (startY == y) {
			return;
		}
		mScroller.startScroll(0, startY, 0, y - startY, SCROLL_DURATION);
		postOnAnimation(mScrollStep);
	}

	/**
	 * Header and footer view: a spinner and a status text in a bar of fixed height.
	 */
	private static class LoadingLayout extends LinearLayout implements ILoadingLayout {
		private final boolean mIsHeader;
		private final ProgressBar mProgressBar;
		private final TextView mHintView;
		private final int mContentSize;
		private State mState = State.NONE;

		LoadingLayout(Context context, boolean isHeader) {
			super(context);
			mIsHeader = isHeader;
			setOrientation(HORIZONTAL);
			setGravity(Gravity.CENTER);
			float density = context.getResources().getDisplayMetrics().density;
			mContentSize = (int) (60 * density + 0.5f);

			mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
			addView(mProgressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

			mHintView = new TextView(context);
			mHintView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			mHintView.setTextColor(0xff666666);
			mHintView.setPadding((int) (8 * density + 0.5f), 0, 0, 0);
			addView(mHintView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

			setState(State.RESET);
		}

		@Override
		public void setState(State state) {
			mState = state;
			mProgressBar.setVisibility(state == State.REFRESHING ? View.VISIBLE : View.GONE);
			String hint;
			if (state == State.RELEASE_TO_REFRESH) {
				hint = mIsHeader ? "松开后刷新" : "松开后加载";
			} else if (state == State.REFRESHING) {
				hint = "正在加载...";
			} else if (state == State.NO_MORE_DATA) {
				hint = "没有更多数据了";
			} else {
				hint = mIsHeader ? "下拉可以刷新" : "上拉加载更多";
			}
			mHintView.setText(hint);
		}

		@Override
		public State getState() {
			return mState;
		}

		@Override
		public void onPull(float offset) {
			if (mState == State.REFRESHING) {
				return;
			}
			State state = offset >= 1 ? State.RELEASE_TO_REFRESH : State.PULL_TO_REFRESH;
			if (state != mState) {
				setState(state);
			}
		}

		@Override
		public int getContentSize() {
			return mContentSize;
		}
	}
}
