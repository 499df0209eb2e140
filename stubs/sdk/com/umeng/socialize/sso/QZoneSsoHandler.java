// Stand-in for the Umeng social SDK QQ Zone sign-in/share handler: adding it takes the call.
package com.umeng.socialize.sso;

import android.app.Activity;

public class QZoneSsoHandler {

	public final String appId;
	public final String appKey;

	public QZoneSsoHandler(Activity activity, String appId, String appKey) {
		this.appId = appId;
		this.appKey = appKey;
	}

	/**
	 * Empty here. In the Umeng SDK this registers the QQ Zone handler so the platform can be used.
	 */
	public void addToSocialSDK() {
	}
}
