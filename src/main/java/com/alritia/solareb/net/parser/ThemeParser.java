/*
 * Builds a Theme from each element of the response's "list" array, with its post fields, counters,
 * attachments and the three extra string fields typeid, moduletype and powerurl. Each key is read
 * under its own guard, so an absent key leaves only that field unset. A missing list or a
 * non-object element ends the loop and returns the themes parsed before it.
 */
package com.alritia.solareb.net.parser;

import com.alritia.solareb.bean.Theme;
import com.alritia.solareb.bean.ThemeAttach;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThemeParser {
	/**
	 * parse
	 * 
	 * @param jObject
	 *            JSONObject
	 * @return List<Theme>
	 */
	public static List<Theme> parse(JSONObject jObject) {
		List<Theme> list = new ArrayList<Theme>();
		// Null input gives an empty list, not null.
		if (jObject != null) {
			try {
				JSONArray jArray = jObject.getJSONArray("list");
				for (int i = 0; i < jArray.length(); i++) {
					Theme theme = new Theme();
					JSONObject object = jArray.getJSONObject(i);
					try {
						// themeId, postId, shareCount, commentCount and displayOrder are read as
						// ints, and the rest as strings.
						theme.themeId = object.getInt("themeId");
					} catch (Exception e2) {
					}
					try {
						theme.postId = object.getInt("postId");
					} catch (Exception e2) {
					}
					try {
						theme.url = object.getString("url");
					} catch (Exception e2) {
					}
					try {
						theme.subject = object.getString("subject");
					} catch (Exception e2) {
					}
					try {
						// The message is kept as sent; "[br/]" markers are not replaced here as
						// they are in ThemeDetailsParser.
						theme.message = object.getString("message");
					} catch (Exception e2) {
					}

					// A bad attachList or attachment entry stops only the attachment loop; the
					// fields after it are still read.
					try {
						JSONArray jArrayAttach = object
								.getJSONArray("attachList");
						for (int j = 0; j < jArrayAttach.length(); j++) {
							ThemeAttach attach = new ThemeAttach();
							JSONObject jObjectAttach = jArrayAttach
									.getJSONObject(j);
							try {
								attach.aid = jObjectAttach.getInt("aid");
							} catch (Exception e2) {
							}
							try {
								attach.filename = jObjectAttach
										.getString("filename");
							} catch (Exception e2) {
							}
							try {
								attach.filesize = jObjectAttach
										.getInt("filesize");
							} catch (Exception e2) {
							}
							try {
								attach.filepath = jObjectAttach
										.getString("filepath");
							} catch (Exception e2) {
							}
							try {
								attach.data = jObjectAttach.getString("data");
							} catch (Exception e2) {
							}
							// An attachment entry is added even when every one of its fields
							// failed.
							theme.attachList.add(attach);
						}
					} catch (Exception e2) {
					}

					try {
						theme.createTime = object.getString("createTime");
					} catch (Exception e2) {
					}
					try {
						theme.issuer = object.getString("issuer");
					} catch (Exception e2) {
					}
					try {
						theme.issuerId = object.getString("issuerId");
					} catch (Exception e2) {
					}
					try {
						theme.figure = object.getString("figure");
					} catch (Exception e2) {
					}
					try {
						theme.shareCount = object.getInt("shareCount");
					} catch (Exception e2) {
					}
					try {
						theme.commentCount = object.getInt("commentCount");
					} catch (Exception e2) {
					}
					try {
						theme.lbs = object.getString("lbs");
					} catch (Exception e2) {
					}
					try {
						theme.clientType = object.getString("clientType");
					} catch (Exception e2) {
					}
					try {
						theme.displayOrder = object.getInt("displayOrder");
					} catch (Exception e2) {
					}
					try {
						theme.isFavorite = object.getString("isFavorite");
					} catch (Exception e2) {
					}

					// These three keys are read only by this parser, not by ThemeDetailsParser.
					try {
						theme.typeid = object.getString("typeid");
					} catch (Exception e2) {
					}
					try {
						theme.moduletype = object.getString("moduletype");
					} catch (Exception e2) {
					}
					try {
						theme.powerurl = object.getString("powerurl");
					} catch (Exception e2) {
					}
					// A theme is added even if none of its keys was found, so an element {} yields
					// a Theme with default values.
					list.add(theme);
				}
			} catch (Exception e) {
			}
		}
		return list;
	}
}
