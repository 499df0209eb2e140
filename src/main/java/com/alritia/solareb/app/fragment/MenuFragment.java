/*
 * Base for fragments opened from a menu: onCreate reads the item's id and name from arguments,
 * which must be set.
 */
package com.alritia.solareb.app.fragment;

import android.os.Bundle;

public class MenuFragment extends BaseFragment {
	protected int mMenuId = -1;
	protected String mMenuName = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mMenuId = getArguments().getInt("extra_menu_item_id");
		mMenuName = getArguments().getString("extra_menu_item_name");
		super.onCreate(savedInstanceState);
	}
}
