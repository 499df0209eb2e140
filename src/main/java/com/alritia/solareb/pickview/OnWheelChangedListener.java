package com.alritia.solareb.pickview;

/**
 * Listener fired by a WheelView when its selected index changes; both values are item indexes into
 * the wheel's adapter.
 */
public interface OnWheelChangedListener {
	/**
	 * 回调给Wheelview的变化
	 * @param wheel spinner
	 * @param oldValue 旧值
	 * @param newValue 新值
	 */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
