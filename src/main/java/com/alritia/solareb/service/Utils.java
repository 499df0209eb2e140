/*
 * Reads one value from the application's manifest meta-data through the PackageManager, returning
 * it as text.
 */
package com.alritia.solareb.service;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;

public class Utils {

	/**
	 * 读取 manifest 中 application 的 meta-data；没有该项时返回 null。
	 * 纯数字的值会被系统存成数字，这里统一转成字符串。
	 */
	public static String getMetaValue(Context context, String metaKey) {
		String value = null;
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = ai.metaData;
			if (metaData != null) {
				Object obj = metaData.get(metaKey);
				if (obj != null) {
					// toString turns any stored type into text, so an integer meta-data value of 8
					// comes back as "8".
					value = obj.toString();
				}
			}
		} catch (NameNotFoundException e) {
			// A missing package is only logged, and the method then returns null just as for a
			// missing key.
			e.printStackTrace();
		}
		return value;
	}
}
