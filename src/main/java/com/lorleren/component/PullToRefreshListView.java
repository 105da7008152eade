package com.lorleren.component;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * Pull-to-refresh wrapper around a ListView: pull down at the top to refresh, pull up at the end
 * to load more.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		// The XML attributes (id included) belong to this container, not to the inner list.
		ListView listView = new ListView(context);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		return listView;
	}

	@Override
	protected boolean isReadyForPullDown() {
		ListView listView = getRefreshableView();
		if (listView.getCount() == 0 || listView.getChildCount() == 0) {
			return true;
		}
		return listView.getFirstVisiblePosition() == 0
				&& listView.getChildAt(0).getTop() >= listView.getPaddingTop();
	}

	@Override
	protected boolean isReadyForPullUp() {
		ListView listView = getRefreshableView();
		int count = listView.getCount();
		if (count == 0 || listView.getChildCount() == 0) {
			return false;
		}
		int lastPosition = listView.getLastVisiblePosition();
		if (lastPosition < count - 1) {
			return false;
		}
		View lastChild = listView.getChildAt(lastPosition - listView.getFirstVisiblePosition());
		return lastChild != null
				&& lastChild.getBottom() <= listView.getHeight() - listView.getPaddingBottom();
	}
}
