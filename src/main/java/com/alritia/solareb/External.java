/*
 * Holds constants and mutable static state shared across screens: the external cache directory
 * path, the 云币 rules string, and the Intent extra keys that address picking returns its result
 * under.
 */
package com.alritia.solareb;

import android.os.Environment;

/**
 * 外部路径、共享的静态数据和 Intent extra 的键名。
 */
public class External {
	/** 缓存目录（拍照、截图等），以 "/" 结尾。 */
	public static final String PATH_CACHE_ROOT = Environment.getExternalStorageDirectory()
			+ "/Android/data/com.alritia.solareb/cache/";

	/** 云币规则，登录时从服务器取得。 */
	public static String JIFEN_RULER = null;

	/** 地图选点（PickAddress）返回的地址、经度和纬度。 */
	public static final String EXTRA_PICKED_ADDRESS = "extra_picked_address";
	public static final String EXTRA_PICKED_LONGITUTE = "extra_picked_longitute";
	public static final String EXTRA_PICKED_LATITUTE = "extra_picked_latitute";
}
