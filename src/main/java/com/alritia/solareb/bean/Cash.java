package com.alritia.solareb.bean;

/**
 * The capital (我有资金) form, sent by Transport.submitCash. Every value is text; nature and
 * investments hold comma-joined choice ids. category, subtype, createTime and message are never
 * set by the form and go out as they start.
 */
public class Cash {

	public String category = "";
	/**
	 * The contact's mobile number.
	 */
	public String subject = "";
	public String subtype = "";
	public String createTime = "";
	public String message = "";

	public String contacts = "";
	public String pvemail = "";
	public String address = "";
	/**
	 * Like investments, holds comma-joined choice ids such as "1,3".
	 */
	public String nature = "";
	public String investments = "";
	public String investmentScale = "";
	public String investmentExpected = "";
	public String othernotes = "";
}
