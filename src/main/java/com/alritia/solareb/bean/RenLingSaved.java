package com.alritia.solareb.bean;

import java.util.LinkedList;

/**
 * One of the user's own claims as GetMyPowerStation lists it, for the drafts box. The field names
 * are the server's keys (Id, nickName, comment, pro, phoneid), unlike Renling.
 */
public class RenLingSaved {

	public String Id = "";
	public String userId = "";
	public String nickName = "";
	public String figure = "";
	public String subject = "";
	public String comment = "";
	public String createTime = "";
	public String clientType = "";
	public String status = "";
	public String vip = "";

	public String address = "";
	public String area = "";
	/**
	 * The province, under the server key "pro".
	 */
	public String pro = "";
	public String city = "";

	/**
	 * Lower-case as in the server key, where Renling uses phoneId.
	 */
	public String phoneid = "";
	public String email = "";
	public String epccontact = "";
	public String epccontacts = "";
	public String pvstatus = "";
	public String pvvolume = "";
	public String pvpower = "";
	public String pvefficient = "";
	public String mbrand = "";
	public String inverterfirm = "";
	public String systemsuppliers = "";
	public String investor = "";
	public String investorcontact = "";
	public String pvservice = "";
	public String pvcontact = "";

	/**
	 * Stays null when the server sends no attachment list.
	 */
	public LinkedList<ThemeAttach> attachList = null;
}
