/*
 * Static helpers for a device identifier built from Build fields, a check of location-provider
 * settings, and a timestamp string.
 */
package com.alritia.solareb.util;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class OthersHelper {

	/**
	 * 由设备的 Build 信息生成的伪设备号，同一台设备上每次结果相同。
	 */
	public static String getUniquePsuedoID() {
		// Each of the 12 fields adds the last digit of its length, so with the leading "35" the
		// string has 14 digits; a 7-character BOARD adds 7.
		String devIDShort = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10)
				+ (Build.DEVICE.length() % 10) + (Build.DISPLAY.length() % 10)
				+ (Build.HOST.length() % 10) + (Build.ID.length() % 10)
				+ (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10)
				+ (Build.PRODUCT.length() % 10) + (Build.TAGS.length() % 10)
				+ (Build.TYPE.length() % 10) + (Build.USER.length() % 10);
		String serial = Build.FINGERPRINT + Build.HARDWARE;
		// The two String hash codes, sign-extended to long, become the UUID's high and low halves.
		return new UUID(devIDShort.hashCode(), serial.hashCode()).toString();
	}

	/**
	 * GPS 或网络定位任一打开即为 true。
	 */
	public static boolean gpsWifiLocationIsOpen(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// isProviderEnabled reports the provider settings, not whether a location fix is
		// available.
		boolean gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean network = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		return gps || network;
	}

	/**
	 * 当前时间，格式与服务器的 createTime 相同：yyyy-MM-dd HH:mm:ss。
	 */
	public static String getDateTimeString() {
		// A new formatter is built on each call because a shared SimpleDateFormat cannot be used
		// across threads.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		return sdf.format(new Date());
	}
}
