package com.alritia.solareb.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A supply or demand (供求) post, sent by Transport.submitRequire. category is the forum id as
 * text.
 */
public class Require {

	public String category = "";
	public String subject = "";
	public String subtype = "";
	public String createTime = "";
	public String message = "";
	public String company = "";

	/**
	 * Starts as an empty list, never null.
	 */
	public List<ThemeAttach> attachList = new ArrayList<ThemeAttach>();
}
