/*
 * One choice within a filter, holding its display name, its id and whether it is currently
 * selected.
 */
package com.alritia.solareb.bean;

public class ThemeFilterOption {

	public String optionName = "";
	public String optionId = "";
	public boolean selected = false;
	
	/**
	 * Keeps the empty-string and false defaults, for filling in field by field.
	 */
	public ThemeFilterOption() { 
	}
	
	public ThemeFilterOption(String optionName, String optionId, boolean selected) { 
		this.optionName = optionName;
		this.optionId = optionId;
		this.selected = selected;
	}
	
	@Override
	public String toString() {
		return "ThemeFilterOption [optionName=" + optionName + ", optionId=" + optionId + ", selected=" + selected
				+ "]";
	}
}
