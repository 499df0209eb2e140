/*
 * Wraps XiaoXiFragment in a bare activity under android.R.id.content.
 */
package com.alritia.solareb.activitys;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * 消息列表：承载 XiaoXiFragment。
 */
public class MessageListActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On recreation the fragment manager restores the fragment itself, so adding it again
		// would stack a duplicate.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new XiaoXiFragment())
					.commit();
		}
	}
}
