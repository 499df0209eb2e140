package com.alritia.solareb.bean;

/**
 * One chat message, or one conversation row of the message list (its last message, with num
 * unread and the isnew flag). Every field is text as the server sends it; attachList is the raw
 * JSON text.
 */
public class Contact {

	public String fromUserId = "";
	public String fromNickname = "";
	public String fromFigure = "";
	public String toUserId = "";
	public String toNickname = "";
	public String toFigure = "";
	public String messageId = "";
	public String message = "";
	public String attachList = "";
	public String createTime = "";
	/**
	 * Unread count as text, such as "3"; it is only filled on conversation rows.
	 */
	public String num = "";
	public String isnew = "";

	/**
	 * Leaves every field as an empty string.
	 */
	public Contact() {
	}

	/**
	 * Arguments follow the field order. All are Strings, so a swapped pair still compiles and
	 * fills the wrong fields.
	 */
	public Contact(String fromUserId, String fromNickname, String fromFigure, String toUserId, String toNickname,
			String toFigure, String messageId, String message, String attachList, String createTime, String num,
			String isnew) {
		this.fromUserId = fromUserId;
		this.fromNickname = fromNickname;
		this.fromFigure = fromFigure;
		this.toUserId = toUserId;
		this.toNickname = toNickname;
		this.toFigure = toFigure;
		this.messageId = messageId;
		this.message = message;
		this.attachList = attachList;
		this.createTime = createTime;
		this.num = num;
		this.isnew = isnew;
	}

	public String getFromUserId() {
		return fromUserId;
	}

	public String getToUserId() {
		return toUserId;
	}

	public String getToNickname() {
		return toNickname;
	}

	public String getToFigure() {
		return toFigure;
	}

	public String getMessage() {
		return message;
	}
}
