package com.alritia.solareb.bean;

/**
 * One advert from GetAdvertising. content is the picture's URL and title the page the advert
 * links to.
 */
public class Advertisement {

	/**
	 * Every field starts as an empty string rather than null.
	 */
	public String id = "";
	public String type = "";
	public String title = "";
	public String content = "";
	public String issuer = "";
	public String createTime = "";
}
