package com.alritia.solareb.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * The project (我有项目) form, sent by Transport.submitProject. Every value is text;
 * projectStatus, pvMode, cooperation and nature hold comma-joined choice ids. category, subtype,
 * createTime and message are never set by the form and go out as they start.
 */
public class Project {

	public String category = "";
	/**
	 * The contact's mobile number.
	 */
	public String subject = "";
	public String subtype = "";
	public String createTime = "";
	public String message = "";

	public String pvNames = "";
	public String pvAddress = "";
	public String coNatures = "";
	public String scales = "";
	public String current = "";
	/**
	 * Comma-joined choice ids such as "2,5". pvMode, cooperation and nature share this format.
	 */
	public String projectStatus = "";
	public String pvMode = "";
	public String cooperation = "";
	public String nature = "";
	public String pvText1 = "";
	public String pvText2 = "";
	public String contact = "";
	public String tels = "";
	public String pvemail = "";

	/**
	 * Starts as an empty list, never null.
	 */
	public List<ThemeAttach> attachList = new ArrayList<ThemeAttach>();
}
