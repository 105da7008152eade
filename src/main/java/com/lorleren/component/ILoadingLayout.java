/*
 * Contract for a refresh header or footer view: it takes a State, follows pull progress as a
 * fraction from 0 to 1, and reports its content height.
 */
package com.lorleren.component;

public interface ILoadingLayout {
	public static enum State {
		NONE, RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING, @Deprecated LOADING, NO_MORE_DATA;
	}

	/**
	 * 设置刷新展示view的状态
	 */
	public void setState(State state);

	/**
	 * 获取刷新展示view的状态
	 */
	public State getState();

	/**
	 * 上拉/下拉时手指的拖动距离发生变化
	 * 
	 * @param offset
	 *            0~1隐藏到完全可见
	 */
	public void onPull(float offset);

	/**
	 * 获取loadingLayout展示界面的的高度
	 */
	public int getContentSize();
}
