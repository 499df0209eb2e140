/*
 * Hosts JifenRulerFragment as the whole content of a bare activity.
 */
package com.alritia.solareb.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.alritia.solareb.app.fragment.JifenRulerFragment;

/**
 * 云币规则：承载 JifenRulerFragment。
 */
public class JifenRuler extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Skipped on recreation, when the fragment manager has already restored the fragment.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new JifenRulerFragment())
					.commit();
		}
	}
}
