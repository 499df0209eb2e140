package com.alritia.solareb.pickview;

/**
 * Notified when a wheel starts and stops scrolling, so callers can defer work until the wheel
 * settles.
 */
public interface OnWheelScrollListener {
	/**
	 * 滚动开始
	 * @param wheel	the wheel view whose state has changed
	 */
	void onScrollingStarted(WheelView wheel);
	
	/**
	 * 滚动结束了
	 * @param wheel the wheel view whose state has changed
	 */
	void onScrollingFinished(WheelView wheel);
}
