package com.alritia.solareb.bean;

import java.util.LinkedList;

/**
 * One of the user's own stations as GetMyPowerStation lists it, for the drafts box. The field
 * names are the server's keys (issuer, phoneid, emailpv, addressss, Supplements for
 * "supplements"), unlike the submit form StationDatabase. Every value is kept as text, counts and
 * ids included.
 */
public class StationDatabaseSaved {

	public String themeId = "";
	public String postId = "";
	public String subject = "";
	public String message = "";
	public String url = "";
	public String figure = "";
	public String createTime = "";
	public String issuer = "";
	public String issuerId = "";
	public String clientType = "";
	public String lbs = "";
	public String isFavorite = "";
	/**
	 * Counts are text such as "3"; they must be parsed before any arithmetic.
	 */
	public String shareCount = "";
	public String commentCount = "";
	public String claimCount = "";
	public String displayOrder = "";

	public String phoneid = "";
	/**
	 * Server key "emailpv", where StationDatabase uses email.
	 */
	public String emailpv = "";
	public String country = "";
	public String province = "";
	public String city = "";
	/**
	 * Three s's, as in the server key; this is the station address.
	 */
	public String addressss = "";
	public String archy_qy = "";
	public String maps = "";
	/**
	 * Coordinates are kept as text.
	 */
	public String lng = "";
	public String lat = "";
	public String coding = "";

	public String pvname = "";
	public String pvtype = "";
	public String pvstatus = "";
	public String scale = "";
	public String pvvolume = "";
	public String pvpower = "";
	public String pvefficient = "";
	public String moduletype = "";
	public String mbrand = "";
	public String inverterfirm = "";
	public String systemsuppliers = "";
	public String constructiontime = "";
	public String operatorstime = "";
	public String operators = "";
	public String operator11 = "";
	public String installers = "";
	public String investors = "";
	public String investorssum = "";
	public String investorcontact = "";
	public String epccontact = "";
	public String epccontacts = "";
	public String pvservice = "";
	public String pvcontact = "";
	public String powerstationauthor = "";
	/**
	 * Capital S, filled from the key "supplements".
	 */
	public String Supplements = "";

	/**
	 * Stays null when the server sends no attachment list.
	 */
	public LinkedList<ThemeAttach> attachList = null;
}
