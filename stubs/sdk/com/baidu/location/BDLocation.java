// Stand-in for the Baidu Location SDK fix. The location type tells where the fix came from;
// any other type is a failed fix.
package com.baidu.location;

public class BDLocation {

	/**
	 * Unlike these codes, the real SDK gives 61 for GPS fixes and 161 for network fixes.
	 */
	public static final int TypeGpsLocation = 1;
	public static final int TypeCacheLocation = 2;
	public static final int TypeOffLineLocation = 3;
	public static final int TypeNetWorkLocation = 4;

	private final double latitude;
	private final double longitude;
	private final float radius;
	private final int locType;

	public BDLocation(double latitude, double longitude, float radius, int locType) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
		this.locType = locType;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public float getRadius() {
		return radius;
	}

	public int getLocType() {
		return locType;
	}
}
