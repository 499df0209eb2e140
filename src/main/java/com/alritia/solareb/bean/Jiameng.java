/*
 * Holds the franchise form's values as text, each starting as the empty string rather than null,
 * with attachList starting as an empty, modifiable ArrayList.
 */
package com.alritia.solareb.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * The franchise (我要O2O / 加盟) form, sent by Transport.submitJiameng.
 */
public class Jiameng {

	public String name = "";
	public String job = "";
	public String phoneId = "";
	public String email = "";
	public String province = "";
	public String city = "";
	public String companyname = "";
	public String address = "";
	public String strengths = "";
	public String capital = "";
	public String message = "";

	public List<ThemeAttach> attachList = new ArrayList<ThemeAttach>();
}
