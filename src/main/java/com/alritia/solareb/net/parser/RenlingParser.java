/*
 * Builds a Renling from each element of a response object's "list" array, copying 23 string fields
 * and turning the element's "attachList" into ThemeAttach objects. Every field is read under its
 * own guard, so one absent key does not drop the element. Only a failure reading the array itself
 * or one of its elements stops the loop, and the list then keeps the elements already parsed.
 */
package com.alritia.solareb.net.parser;

import com.alritia.solareb.bean.Renling;
import com.alritia.solareb.bean.ThemeAttach;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RenlingParser {
	/**
	 * parse
	 * 
	 * @param jObject
	 *            JSONObject
	 * @return List<Renling>
	 */
	public static List<Renling> parse(JSONObject jObject) {
		List<Renling> list = new ArrayList<Renling>();
		// Null input returns an empty list rather than null.
		if (jObject != null) {
			try {
				JSONArray jArray = jObject.getJSONArray("list");
				for (int i = 0; i < jArray.length(); i++) {
					Renling renling = new Renling();
					JSONObject object = jArray.getJSONObject(i);
					// The JSON key is "Id" with a capital I. Several keys differ from the field
					// they fill: nickName goes to name, comment to message, pro to province and
					// phoneid to phoneId.
					try {
						renling.id = object.getString("Id");
					} catch (Exception e2) {
					}
					try {
						renling.userId = object.getString("userId");
					} catch (Exception e2) {
					}
					try {
						renling.name = object.getString("nickName");
					} catch (Exception e2) {
					}
					try {
						renling.figure = object.getString("figure");
					} catch (Exception e2) {
					}
					try {
						renling.message = object.getString("comment");
					} catch (Exception e2) {
					}
					try {
						renling.createTime = object.getString("createTime");
					} catch (Exception e2) {
					}
					try {
						renling.clientType = object.getString("clientType");
					} catch (Exception e2) {
					}
					try {
						renling.status = object.getString("status");
					} catch (Exception e2) {
					}
					try {
						renling.address = object.getString("address");
					} catch (Exception e2) {
					}
					try {
						renling.area = object.getString("area");
					} catch (Exception e2) {
					}
					try {
						renling.province = object.getString("pro");
					} catch (Exception e2) {
					}
					try {
						renling.city = object.getString("city");
					} catch (Exception e2) {
					}
					try {
						renling.phoneId = object.getString("phoneid");
					} catch (Exception e2) {
					}
					try {
						renling.email = object.getString("email");
					} catch (Exception e2) {
					}
					try {
						renling.epccontact = object.getString("epccontact");
					} catch (Exception e2) {
					}
					try {
						renling.epccontacts = object.getString("epccontacts");
					} catch (Exception e2) {
					}
					try {
						renling.pvvolume = object.getString("pvvolume");
					} catch (Exception e2) {
					}
					try {
						renling.mbrand = object.getString("mbrand");
					} catch (Exception e2) {
					}
					try {
						renling.pvpower = object.getString("pvpower");
					} catch (Exception e2) {
					}
					try {
						renling.pvefficient = object.getString("pvefficient");
					} catch (Exception e2) {
					}
					try {
						renling.inverterfirm = object.getString("inverterfirm");
					} catch (Exception e2) {
					}
					try {
						renling.pvstatus = object.getString("pvstatus");
					} catch (Exception e2) {
					}
					try {
						renling.vip = object.getString("vip");
					} catch (Exception e2) {
					}
					// A missing or non-array "attachList" skips the attachments, but the Renling
					// is still added. If an attachment entry is not an object, the attachments
					// read before it are kept and the rest are skipped.
					try {
						JSONArray jArrayAttach = object
								.getJSONArray("attachList");
						for (int j = 0; j < jArrayAttach.length(); j++) {
							ThemeAttach attach = new ThemeAttach();
							JSONObject jObjectAttach = jArrayAttach
									.getJSONObject(j);
							try {
								// aid and filesize are read as ints; a value that cannot be read
								// as an int leaves that field at its default while the other
								// attachment fields are still read.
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
							// An attachment is added even when every field failed, so an entry {}
							// gives an attachment with default values.
							renling.listAttach.add(attach);
						}
					} catch (Exception e2) {
					}
					list.add(renling);
				}
			} catch (Exception e) {
			}
		}
		return list;
	}
}
