// Stand-in for Baidu Mobile Stats (mtj) StatService: page calls are taken and nothing is reported.
package com.baidu.mobstat;

import android.content.Context;

public class StatService {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
