package com.alritia.solareb.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * The rooftop (我有屋顶) intention form, sent by Transport.submitIntentionJson. The Strings start
 * empty: the form shows province + city + address joined and checks installArea's length.
 */
public class Intention {

	public String contact = "";
	public String phoneId = "";
	public String email = "";
	public String province = "";
	public String city = "";
	public String address = "";
	public String property = "";
	/**
	 * Rooftop area in square metres, as typed.
	 */
	public String installArea = "";
	/**
	 * Like the other fields, starts empty rather than null.
	 */
	public String installType = "";
	public String intentType = "";
	public String intentMessage = "";

	/**
	 * Starts as an empty list, never null, so the form can add attachments straight away.
	 */
	public List<ThemeAttach> attachList = new ArrayList<ThemeAttach>();
}
