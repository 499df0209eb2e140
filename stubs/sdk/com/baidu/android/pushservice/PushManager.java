// Stand-in for Baidu Cloud Push: takes the calls and registers with no server, so no push
// message ever arrives.
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {

	public static void startWork(Context context, int loginType, String apiKey) {
	}

	public static void setNotificationBuilder(Context context, int builderId,
			CustomPushNotificationBuilder builder) {
	}
}
