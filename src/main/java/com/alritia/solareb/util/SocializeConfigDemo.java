package com.alritia.solareb.util;

import com.alritia.solareb.GlobalConfig;

public class SocializeConfigDemo {
	/** 微信 AppID，与 GlobalConfig.wxAppId 同一设置（meta-data wx_app_id）。 */
	public static String WXAppId = GlobalConfig.wxAppId;
}
