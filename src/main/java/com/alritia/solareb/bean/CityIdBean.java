package com.alritia.solareb.bean;

/**
 * One city entry of GetDictionaryQiye: the city's id and its name.
 */
public class CityIdBean {

	/**
	 * Both fields stay null until set.
	 */
	private String id;
	private String data;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setData(String data) {
		this.data = data;
	}
}
