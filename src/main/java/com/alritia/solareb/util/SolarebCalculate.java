/*
 * Static estimators for a solar plant sized by area: generation, daily output, income, CO2,
 * investment, installed capacity and payback. A site code picks the figures (1 roof, 2 ground, 3
 * agricultural), and for roof and ground a boolean chooses the Plat or Lifter capacity. Results
 * are strings, and time parses two of them back into numbers.
 */
package com.alritia.solareb.util;

import java.text.DecimalFormat;

public class SolarebCalculate {
	public boolean style; 																			// true 对应 Plat 容量，false 对应 Lifter 容量
	 
	
	public int location_style;

	// 预设值
	public static double priceOfRoofPlat = 8.5 ; // 屋顶电站单价 元/瓦
	public static int capacityOfRoofPlat = 80; // 电站容量 瓦/平米
	public static double priceOfRoofLifter = 8.5 ; // 屋顶电站单价 元/瓦
	public static int capacityOfRoofLifter = 120; // 电站容量 瓦/平米
	public static double priceOfGroundPlat = 8.5 ; // 地面电站单价 元/瓦
	public static int capacityOfGroundPlat = 80; // 电站容量 瓦/平米
	public static double priceOfGroundLifter = 8.5 ; // 地面电站单价 元/瓦
	public static int capacityOfGroundLifter = 120; // 电站容量 瓦/平米
	public static double priceOfAgro = 12; // 农业电站单价 元/瓦
	public static int capacityOfAgro = 20000; // 电站容量 瓦/亩
	public static int incomeOfAgro = 10000;	// 农业电站的年收益/亩   例 12000 表示1.2万元每年

	/**
	 * The result is m times area times the chosen watts per unit area, truncated. For example, m
	 * 1.2, area 100 and roof Plat give 1.2*100*80 = 9600. Any site code other than 1 to 3 gives
	 * "0".
	 */
	public static String powernumcunter(double m, boolean style ,double mianji ,int location_style) { // 输入的是太阳能辐射强度
																			// 需在外部转换成对应的值
		int x = 0;
		
		
		switch (location_style) {
		   case 1 : // 屋顶电站
			   x = x +(int) ( style ?  m * mianji * capacityOfRoofPlat :  m * mianji * capacityOfRoofLifter );
			   
			break; 
		   case 2 : // 地面电站
			   x = x +( int ) ( style ?  m * mianji * capacityOfGroundPlat : m * mianji * capacityOfGroundLifter ); // 电站发电量
			   
			break; 
		   case 3 :  // 农业电站
			x = x +( int ) (  m * mianji * capacityOfAgro );
			break;
		   default : 
			break;
		}
		
		
		
		
		return Integer.toString(x);
	}
	
	public static String powerpvcunter(double x){
		 // 输入的是发电量 kwh
		x =  x / 365;// 发电量/365天
		// Math.rint rounds half to even, e.g. 9600/365 = 26.30 gives 26.
		int y = (int) Math.rint(x) ;
		y = y + 0;
		return Integer.toString(y);
		
	}
	
	public static String moneyof25cunter(double m ){ // 输入的是年发电量
		DecimalFormat df = new DecimalFormat("0.##");
		// Twenty-five times the yearly income of moneycunter, shown with at most two decimals,
		// e.g. 9600 gives 24.
		return df.format(0.0001 * m * 25) ;
	}
	
	public static String moneycunter( double m  ){ // 输入的是年发电量
		DecimalFormat df = new DecimalFormat("0.##");
		return df.format(m * 0.0001) ;
		
	}
	
	public static String co2cunter(double m ){ // 输入的是发电量
		DecimalFormat df = new DecimalFormat("0.##");
		// For example, 9600 gives 7.392, shown as 7.39.
		return df.format(0.77 * m * 0.001) ;
	}
	
	public static String touzicunter( boolean style, double mianji , int location_style){ 
		DecimalFormat df = new DecimalFormat("0.##");   
		String ss="";
		switch (location_style) {
		   case 1 : // 屋顶电站
			   // Unit price times area times capacity over 10000, e.g. 8.5*100*80/10000 = 6.8. An
			   // unknown site code returns an empty string.
			   ss = style ?  df.format( priceOfRoofPlat * mianji * capacityOfRoofPlat /10000 ) :  df.format( priceOfRoofLifter * mianji  * capacityOfRoofLifter /10000) ;
		    break; 
		   case 2 : // 地面电站
			   ss = style ?  df.format( priceOfGroundPlat * mianji * capacityOfGroundPlat /10000 ) :  df.format( priceOfGroundLifter * mianji * capacityOfGroundLifter /10000) ;
			break; 
		   case 3 :  // 农业电站
			   ss = df.format( priceOfAgro * mianji * capacityOfAgro / 10000 );
			break;
		   default : 
			break;
		}

	return ss;
	} 
	
	public static String zhuangjicunter( boolean style, double mianji , int location_style){
	DecimalFormat df = new DecimalFormat("0.##");   
	String ss="";
	switch (location_style) {
	   case 1 : // 屋顶电站
		   // This equals area times capacity over 1000, e.g. 100*80/1000 = 8.
		   ss = style ?  df.format( mianji * 10 * capacityOfRoofPlat /10000 ) :  df.format(  mianji * 10 * capacityOfRoofLifter /10000) ;
	    break; 
	   case 2 : // 地面电站
		   ss = style ?  df.format( mianji * 10 * capacityOfGroundPlat /10000 ) :  df.format(  mianji * 10 * capacityOfGroundLifter /10000) ;
		break; 
	   case 3 :  // 农业电站
		   ss = df.format(   mianji * 10 * capacityOfAgro /10000 ) ;
		break;
	   default : 
		break;
	}
		
		return ss;
	}
	
	public static String time(String touzi, String money){
		double x = Double.parseDouble(touzi);
		double y = Double.parseDouble(money);
		
		// Whole-number quotient plus one, e.g. 6.8/0.96 = 7.08 gives 8. An empty or non-numeric
		// string throws NumberFormatException. A zero money makes the quotient infinite, so the
		// cast gives Integer.MAX_VALUE and the +1 wraps to Integer.MIN_VALUE.
		int time = (int) ( x/y ) + 1;
		
		return Integer.toString(time);
	}
	
	public static String nongye(Double mianji){
		DecimalFormat df = new DecimalFormat("0.##");
		
		
		// Area times yearly income per mu over 10000, e.g. 10 mu gives 10; a null mianji throws
		// when unboxed.
		return df.format( mianji * incomeOfAgro /10000 );
	}
}
