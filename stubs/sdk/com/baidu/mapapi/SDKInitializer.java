// Stand-in for the Baidu Map SDK initializer. It keeps the application context and, made from
// it, the device geocoder (android.location.Geocoder) that the GeoCoder stand-in asks.
package com.baidu.mapapi;

import android.content.Context;
import android.location.Geocoder;

public class SDKInitializer {

	private static Context sContext;
	private static Geocoder sGeocoder;

	public static void initialize(Context context) {
		sContext = context.getApplicationContext();
		sGeocoder = new Geocoder(sContext);
	}

	/** The geocoder made in initialize (a Robolectric test sets its answers through its shadow). */
	public static Geocoder getGeocoder() {
		return sGeocoder;
	}
}
