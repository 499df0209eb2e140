/*
 * Builds a ThemeComment from each element of a response object's "list" array, with its author
 * fields, text, status and the attachments from "attachList". An absent or mistyped key leaves
 * only that field unset. A bad array or element ends the loop, and the comments parsed so far are
 * returned.
 */
package com.alritia.solareb.net.parser;

import com.alritia.solareb.bean.ThemeAttach;
import com.alritia.solareb.bean.ThemeComment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThemeCommentParser {
	/**
	 * parse
	 * 
	 * @param jObject
	 *            JSONObject
	 * @return List<ThemeComment>
	 */
	public static List<ThemeComment> parse(JSONObject jObject) {
		List<ThemeComment> list = new ArrayList<ThemeComment>();
		// Null input yields an empty list.
		if (jObject != null) {
			try {
				JSONArray jArray = jObject.getJSONArray("list");
				for (int i = 0; i < jArray.length(); i++) {
					ThemeComment comment = new ThemeComment();
					JSONObject object = jArray.getJSONObject(i);
					try {
						// commentId comes from the key "Id" read as an int. status further down is
						// also read as an int, unlike the string status in RenlingParser.
						comment.commentId = object.getInt("Id");
					} catch (Exception e2) {
					}
					try {
						comment.userId = object.getString("userId");
					} catch (Exception e2) {
					}
					try {
						comment.nickName = object.getString("nickName");
					} catch (Exception e2) {
					}
					try {
						comment.vip = object.getString("vip");
					} catch (Exception e2) {
					}
					try {
						comment.figure = object.getString("figure");
					} catch (Exception e2) {
					}
					try {
						comment.comment = object.getString("comment");
					} catch (Exception e2) {
					}

					// Attachments are read before createTime; a failure inside this block stops
					// only the attachment loop, and the later fields are still read.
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
							// Each entry is added even if all of its fields failed.
							comment.attachList.add(attach);
						}
					} catch (Exception e2) {
					}

					try {
						comment.createTime = object.getString("createTime");
					} catch (Exception e2) {
					}
					try {
						comment.clientType = object.getString("clientType");
					} catch (Exception e2) {
					}
					try {
						comment.status = object.getInt("status");
					} catch (Exception e2) {
					}
					list.add(comment);
				}
			} catch (Exception e) {
			}
		}
		return list;
	}
}
