/*
 * Shows a grid of publish options from ReleaseSelectAdapter.demos; tapping one starts that
 * option's activity and closes this chooser, and the bottom bar closes it without choosing.
 */
package com.alritia.solareb.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.alritia.solareb.R;
import com.alritia.solareb.app.BaseActivity;
import com.alritia.solareb.bean.MoreActivityInfo;

/**
 * 发布选择：点击一项打开该项的页面，底部关闭。
 */
public class ReleaseSelectActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	// 创客行动页面
	private static final String URL_CHUANGKE = "http://app.pvcloud.example/chuangke";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_release_select);

		GridView gvAddBowen = (GridView) findViewById(R.id.gv_add_bowen);
		gvAddBowen.setAdapter(new ReleaseSelectAdapter(this, this));
		gvAddBowen.setOnItemClickListener(this);

		findViewById(R.id.release_select_bottom).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.release_select_bottom:
			finish();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Grid positions map one to one onto the demos array.
		MoreActivityInfo item = ReleaseSelectAdapter.demos[position];
		Intent intent = new Intent(this, item.clazz);
		// 网页需要地址
		if (item.clazz == CommonWebActivity.class) {
			// Only the web entry gets extras: the fixed 创客 page URL and wap_share set to true.
			intent.putExtra("url", URL_CHUANGKE);
			intent.putExtra("wap_share", true);
		}
		startActivity(intent);
		// Finishing right after starting means Back from the opened page skips this chooser.
		finish();
	}
}
