/*
 * Builds ThemeFilter objects, each with its own list of ThemeFilterOption, from the "list" array
 * of a response object.
 */
package com.alritia.solareb.net.parser;

import com.alritia.solareb.bean.ThemeFilter;
import com.alritia.solareb.bean.ThemeFilterOption;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThemeFilterParser {
	/**
	 * parse
	 * 
	 * @param jObject
	 *            JSONObject
	 * @return List<ThemeFilter>
	 */
	public static List<ThemeFilter> parse(JSONObject jObject) {
		List<ThemeFilter> list = new ArrayList<ThemeFilter>();
		if (jObject != null) {
			try {
				// Unlike the other parsers, no read here has its own guard: the first missing or
				// mistyped key ends all parsing, and only the filters completed before it are
				// returned. For example, an option without "data" in the second filter returns
				// just the first filter.
				JSONArray jArray = jObject.getJSONArray("list");
				for (int i = 0; i < jArray.length(); i++) {
					ThemeFilter filter = new ThemeFilter();
					JSONObject object = jArray.getJSONObject(i);
					filter.filterId = object.getInt("optionId");
					filter.filterName = object.getString("optionName");
					JSONArray array = object.getJSONArray("optionList");
					for (int j = 0; j < array.length(); j++) {
						ThemeFilterOption option = new ThemeFilterOption();
						JSONObject jOption = array.getJSONObject(j);
						option.optionId = jOption.getString("id");
						option.optionName = jOption.getString("data");
						filter.optionList.add(option);
					}
					list.add(filter);
				}
			} catch (Exception e) {
			}
		}
		return list;
	}
}
