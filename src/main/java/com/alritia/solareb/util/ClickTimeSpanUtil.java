package com.alritia.solareb.util;

/**
 * 防止同一个点击事件短时间内被反复调用，避免引起事件重复处理错乱
 */
public class ClickTimeSpanUtil {
	/**
	 * Shared across every caller, so a click anywhere suppresses clicks everywhere for the
	 * interval.
	 */
	private static long lastClickTime;

	public static boolean isFastDoubleClick() {
		long time = System.currentTimeMillis();
		long timeD = time - lastClickTime;
		// A zero or negative gap, e.g. after the clock moves back, counts as a fresh click and
		// resets the stamp.
		if (0 < timeD && timeD < 700) {
			return true;
		}
		lastClickTime = time;
		return false;
	}
	
	public static boolean isFastDoubleClick(long intervalTime) {
		long time = System.currentTimeMillis();
		long timeD = time - lastClickTime;
		if (0 < timeD && timeD < intervalTime) {
			return true;
		}
		lastClickTime = time;
		return false;
	}
	
	/**
	 * Stateless: compares the two given times and records nothing.
	 */
	public static boolean isFastWakeClick(long resumeTime,long currentTime,long intervalTime) {
		long timeD = currentTime - resumeTime;
		if (0 < timeD && timeD < intervalTime) {
			return true;
		}
		return false;
	}

}
