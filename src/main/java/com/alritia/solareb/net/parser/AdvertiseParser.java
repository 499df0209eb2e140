/*
 * Turns each element of the JSON object's "list" array into an Advertisement, reading six string
 * fields from each element.
 */
package com.alritia.solareb.net.parser;

import com.alritia.solareb.bean.Advertisement;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdvertiseParser {
	/**
	 * parse
	 * 
	 * @param jObject
	 *            JSONObject
	 * @return List<Advertisement>
	 */
	public static List<Advertisement> parse(JSONObject jObject) {
		List<Advertisement> list = new ArrayList<Advertisement>();
		// Null input, a missing "list" key or a non-object element ends parsing without an error.
		// The returned list holds the items finished before that point; for example, a non-object
		// third element yields two items.
		if (jObject != null) {
			try {
				JSONArray jArray = jObject.getJSONArray("list");
				for (int i = 0; i < jArray.length(); i++) {
					Advertisement advertise = new Advertisement();
					JSONObject object = jArray.getJSONObject(i);
					// Each field is read in its own try, so a missing key leaves only that field
					// at its default.
					try {
						advertise.id = object.getString("id");
					} catch (Exception e2) {
					}
					try {
						advertise.type = object.getString("type");
					} catch (Exception e2) {
					}
					
					try {
						advertise.title = object.getString("title");
					} catch (Exception e2) {
					}
					try {
						advertise.content = object.getString("content");
					} catch (Exception e2) {
					}
					try {
						advertise.issuer = object.getString("issuer");
					} catch (Exception e2) {
					}
					try {
						advertise.createTime = object.getString("createTime");
					} catch (Exception e2) {
					}
					list.add(advertise);
				}
			} catch (Exception e) {
			}
		}
		return list;
	}
}
