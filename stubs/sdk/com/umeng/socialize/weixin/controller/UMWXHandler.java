// Stand-in for the Umeng social SDK WeChat handler: adding it takes the call (the stand-in
// service signs in and shares without the WeChat app).
package com.umeng.socialize.weixin.controller;

import android.content.Context;

public class UMWXHandler {

	public final String appId;
	public final String appSecret;
	public boolean toCircle;

	public UMWXHandler(Context context, String appId, String appSecret) {
		this.appId = appId;
		this.appSecret = appSecret;
	}

	public void setToCircle(boolean toCircle) {
		this.toCircle = toCircle;
	}

	/**
	 * Empty here. In the Umeng SDK this registers the WeChat handler, for Moments when toCircle is
	 * set.
	 */
	public void addToSocialSDK() {
	}
}
