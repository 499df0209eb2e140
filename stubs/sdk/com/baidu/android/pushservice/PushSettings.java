// Stand-in for Baidu Cloud Push settings: the call is taken and nothing is kept.
package com.baidu.android.pushservice;

import android.content.Context;

public class PushSettings {

	public static void enableDebugMode(Context context, boolean debug) {
	}
}
