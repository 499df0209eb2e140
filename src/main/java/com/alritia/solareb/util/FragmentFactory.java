package com.alritia.solareb.util;

import android.support.v4.app.Fragment;

import com.alritia.solareb.activitys.FaXianFragment;
import com.alritia.solareb.activitys.WoDeFragment;
import com.alritia.solareb.activitys.XiaoXiFragment;
import com.alritia.solareb.activitys.ZhouBianFragment;

/**
 * Fragment工厂方法实现类，用于构造Fragment
 */
public class FragmentFactory {
	/**
	 * 根据Fragment的下标获得FragMent实例
	 */
	public static Fragment getInstanceByIndex(int pos){
		// Indexes 1, 2, 4 and 5 map to tabs; 3 and any other value fall to the first page.
		Fragment fragment = null;
		switch (pos) {
			case 1:
				fragment = new ZhouBianFragment();
				break;
			case 2:
				fragment = new FaXianFragment();
				break;
			case 4:
				fragment = new XiaoXiFragment();
				break;
			case 5:
				fragment = new WoDeFragment();
				break;
			default:
				//默认第一页
				fragment = new ZhouBianFragment();
				break;
		}

		return fragment;
	}
}
