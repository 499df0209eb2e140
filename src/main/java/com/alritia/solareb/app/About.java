/*
 * Shows the about screen with the app's version name prefixed by "V", so a version name of 1.0
 * shows as V1.0; the back button closes it.
 */
package com.alritia.solareb.app;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alritia.solareb.R;
import com.alritia.solareb.util.Utility;

/**
 * 关于：应用名和版本号。
 */
public class About extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		findViewById(R.id.btn_back).setOnClickListener(this);

		TextView tvVersion = (TextView) findViewById(R.id.tv_about_version);
		tvVersion.setText("V" + Utility.getVersionName(this));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		}
	}
}
