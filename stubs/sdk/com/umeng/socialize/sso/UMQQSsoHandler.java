// Stand-in for the Umeng social SDK QQ sign-in/share handler: adding it takes the call (the
// stand-in service signs in and shares without the QQ app).
package com.umeng.socialize.sso;

import android.app.Activity;

public class UMQQSsoHandler {

	public final String appId;
	public final String appKey;

	public UMQQSsoHandler(Activity activity, String appId, String appKey) {
		this.appId = appId;
		this.appKey = appKey;
	}

	/**
	 * Empty here. In the Umeng SDK this registers the QQ handler so the platform can be used.
	 */
	public void addToSocialSDK() {
	}
}
