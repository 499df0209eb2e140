/*
 * Holds one comment on a theme: author details, text, creation time, client type, status and its
 * attachments, with toString listing every field for logging.
 */
package com.alritia.solareb.bean;

import java.util.ArrayList;
import java.util.List;

public class ThemeComment {

	/**
	 * -1 marks an unset comment id or status, and "-1" an unset user id.
	 */
	public int commentId = -1;
	public String id;
	public String userId = "-1";
	public String nickName = "";
	public String figure = "";
	public String comment = "";
	/**
	 * Starts as an empty list rather than null, so callers can add or iterate at once.
	 */
	public List<ThemeAttach> attachList = new ArrayList<ThemeAttach>();
	public String createTime = "";
	public String clientType = "";
	public int status = -1;
	public String vip = "";

	@Override
	public String toString() {
		return "ThemeComment [commentId=" + commentId + ", id=" + id + ", userId=" + userId + ", nickName=" + nickName
				+ ", figure=" + figure + ", comment=" + comment + ", attachList=" + attachList + ", createTime="
				+ createTime + ", clientType=" + clientType + ", status=" + status + ", vip=" + vip + "]";
	}
}
