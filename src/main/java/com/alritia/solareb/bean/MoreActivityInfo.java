package com.alritia.solareb.bean;

import android.app.Activity;

/**
 * One entry of a launcher grid (the home "more" menu, the release chooser): its name, its icon
 * and the screen it opens.
 */
public class MoreActivityInfo {

	public String title;
	/**
	 * A drawable resource id.
	 */
	public int icon;
	/**
	 * The screen this entry opens when tapped.
	 */
	public Class<? extends Activity> clazz;

	public MoreActivityInfo(String title, int icon, Class<? extends Activity> clazz) {
		this.title = title;
		this.icon = icon;
		this.clazz = clazz;
	}
}
