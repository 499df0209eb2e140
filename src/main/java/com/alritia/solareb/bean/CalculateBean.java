package com.alritia.solareb.bean;

import java.io.Serializable;

/**
 * The PV-return calculation from GetPowerCalculate, each field under the JSON key of the same
 * name (totalcapacity from "totalCapacity"). Passed to the result screen with putSerializable.
 */
public class CalculateBean implements Serializable {

	/**
	 * The fixed id keeps a serialized bean readable while the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Figures are kept as text as the server sends them. A field the server omits stays null.
	 */
	public String investmentAmount;
	public String yearPowerOutput;
	public String dayPowerOutput;
	public String yearPowerProfit;
	public String paybackPeriod;
	public String carbonSink;
	public String totalcapacity;
	public String income25;
	public String incomeYearOfAgro;

	public String area;
	/**
	 * "31" = ground-mounted (地面集中式), "32" = distributed (分布式).
	 */
	public String category;
	public String countrys;
	public String countryears;
	public String kww;
	public String years;
	public String citys;
	public String cityyears;
	public String kwe;
	public String bestangle;
	public String yearsunhours;
	public String daysunhours;
	public String maxdaysunhours;
	public String groundprice;
	public String distributedprice;
	public String benchmarkprice;
	public String square;
	public String desulfurizationprice;
}
