package com.alritia.solareb.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * The new-station form, sent by Transport.submitNStation02 and submitNStationUpdate. Every value
 * is text. province and city must stay non-null (Transport strips "省" and "市" from them).
 */
public class StationDatabase {

	public String themeId = "";
	public String userid = "";
	public String name = "";
	public String subType = "";
	public String clientType = "";
	public String phoneId = "";
	public String email = "";
	public String shifun = "";
	public String shifut = "";
	public String shifus = "";
	public String subject = "";
	public String message = "";

	public String area = "";
	public String country = "";
	/**
	 * Must not be null, because Transport strips 省 and 市 from it, e.g. "广东省" becomes "广东".
	 */
	public String province = "";
	public String city = "";
	public String address = "";
	/**
	 * Longitude and latitude are kept as text, not numbers.
	 */
	public String lng = "";
	public String lat = "";

	public String constructiontime = "";
	public String operatorstime = "";
	public String operators = "";
	public String epccontact = "";
	public String epccontacts = "";
	public String inverterfirm = "";
	public String pvservice = "";
	public String pvcontact = "";
	public String pvefficient = "";
	public String pvtype = "";
	public String scale = "";
	public String pvvolume = "";
	public String pvpower = "";
	public String mbrand = "";
	public String moduletype = "";
	public String investors = "";
	public String investorcontact = "";
	public String investorssum = "";
	public String installers = "";
	public String operatorss = "";
	public String systemsuppliers = "";
	/**
	 * "1" = saved as a draft (the form was incomplete), "0" = complete.
	 */
	public String isedit = "0";

	/**
	 * Starts as an empty list, never null.
	 */
	public List<ThemeAttach> attachList = new ArrayList<ThemeAttach>();
}
