/*
 * Supplies wheel content: item count, item text by index, and a maximum length.
 */
package com.alritia.solareb.pickview;

public interface WheelAdapter {
	public int getItemsCount();
	public String getItem(int index);
	public int getMaximumLength();
	
}
