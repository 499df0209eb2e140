package com.alritia.solareb.pickview;

/**
 * Wheel adapter over the whole numbers from min to max inclusive; item i is min + i.
 */
public class NumericWheelAdapter implements WheelAdapter {

	private int minValue;
	private int maxValue;

	public NumericWheelAdapter(int minValue, int maxValue) {
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	@Override
	public int getItemsCount() {
		// Both ends count: min 1, max 12 gives 12 items, item 0 is "1" and item 11 is "12".
		return maxValue - minValue + 1;
	}

	@Override
	public String getItem(int index) {
		if (index >= 0 && index < getItemsCount()) {
			return String.valueOf(minValue + index);
		}
		return null;
	}

	@Override
	public int getMaximumLength() {
		// Widest end in characters, sign included: -5..10 gives 2.
		return Math.max(String.valueOf(minValue).length(), String.valueOf(maxValue).length());
	}
}
