/*
 * Groups the selectable options of one named filter under a numeric id; the option list starts
 * empty rather than null.
 */
package com.alritia.solareb.bean;

import java.util.ArrayList;
import java.util.List;

public class ThemeFilter {
	
	public int filterId;
	public String filterName;
	public List<ThemeFilterOption> optionList = new ArrayList<ThemeFilterOption>();
	
	@Override
	public String toString() {
		return "ThemeFilter [filterId=" + filterId + ", filterName=" + filterName + ", optionList=" + optionList + "]";
	}
}
