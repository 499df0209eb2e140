/*
 * Reads a single Theme, with its attachments, from the "item" object of a response. The "[br/]"
 * markers in the message are turned into line breaks, and each field is read under its own guard.
 */
package com.alritia.solareb.net.parser;

import com.alritia.solareb.bean.Theme;
import com.alritia.solareb.bean.ThemeAttach;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThemeDetailsParser {
	/**
	 * parse
	 * 
	 * @param jObject
	 *            JSONObject
	 * @return Theme
	 */
	public static Theme parse(JSONObject jObject) {
		// theme stays null only for null input. When "item" is missing, the Theme already exists,
		// so an empty Theme with default fields is returned rather than null.
		Theme theme = null;
		if (jObject != null) {
			try {
				theme = new Theme();
				JSONObject object = jObject.getJSONObject("item");
				try {
					// Unlike ThemeParser, this parser reads vip and does not read typeid,
					// moduletype or powerurl.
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
					theme.vip = object.getString("vip");
				} catch (Exception e2) {
				}
				try {
					theme.subject = object.getString("subject");
				} catch (Exception e2) {
				}
				try {
					theme.message = object.getString("message");
					// A message "a[br/]b" becomes a, then a CR LF pair, then b. The brackets are
					// escaped because replaceAll takes a regular expression, and a missing message
					// skips the replacement.
					theme.message = theme.message.replaceAll("\\[br/\\]",
							"\r\n");
				} catch (Exception e2) {
				}

				// A non-array attachList or a non-object entry ends the attachment loop, keeping
				// the earlier entries, and the remaining Theme fields are still read.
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
					// shareCount, commentCount and displayOrder are read as ints, and the other
					// fields as strings.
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
			} catch (Exception e) {
			}
		}
		return theme;
	}
}
