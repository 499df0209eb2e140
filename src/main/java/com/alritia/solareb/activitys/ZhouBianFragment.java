/*
 * Reuses the community ThemePage as the home screen's first tab, set up through the menu-id and
 * name arguments, and sends two of its buttons to standalone activities instead.
 */
package com.alritia.solareb.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.alritia.solareb.R;
import com.alritia.solareb.app.fragment.MainMenu;
import com.alritia.solareb.app.fragment.ThemePage;

/**
 * 周边：主页第一页，即社区页面 ThemePage（电站在首位、筛选、定位失败时切换城市），
 * 以菜单参数“首页”创建；getCurFilter() 沿用 ThemePage 的。
 */
public class ZhouBianFragment extends ThemePage {

	public ZhouBianFragment() {
		super();
		Bundle args = new Bundle();
		// Arguments are set in the constructor, so they also exist when the system recreates the
		// fragment through this no-arg constructor.
		args.putInt("extra_menu_item_id", MainMenu.MENU_ZHUYE);
		args.putString("extra_menu_item_name", "周边");
		setArguments(args);
	}

	/**
	 * 投资和随手拍在主页里打开各自的页面（ThemePage 里它们切换侧滑菜单的中间页）
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_theme_page_touzi: {
			Intent intentModel = new Intent(getActivity(), CalculateSolarebActivity.class);
			startActivity(intentModel);
			break;
		}
		case R.id.btn_theme_page_suishoupai: {
			Intent intent = new Intent(getActivity(), ThemeSubmitActivity.class);
			intent.putExtra("mMenuId", 2);
			startActivity(intent);
			break;
		}
		default:
			// Every other button keeps ThemePage's behaviour.
			super.onClick(v);
			break;
		}
	}
}
