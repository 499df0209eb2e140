package com.alritia.solareb.bean;

/**
 * One product type in the supply/demand type grid: its picture and its name.
 */
public class SupplyDemand {

	public int resources_id;
	public String resources_name;

	/**
	 * Both values are stored as given; neither is checked nor converted.
	 */
	public SupplyDemand(int resources_id, String resources_name) {
		this.resources_id = resources_id;
		this.resources_name = resources_name;
	}
}
