// Stand-in for the Baidu Cloud Push custom notification layout builder; it keeps what is set.
package com.baidu.android.pushservice;

/**
 * Stores the constructor's ids and each setter's value in package-private fields; no code shown
 * here reads them.
 */
public class CustomPushNotificationBuilder {

	int layoutId;
	int iconId;
	int titleId;
	int textId;
	int notificationFlags;
	int notificationDefaults;
	int statusbarIcon;
	int layoutDrawable;
	String notificationSound;

	public CustomPushNotificationBuilder(int layoutId, int iconId, int titleId, int textId) {
		this.layoutId = layoutId;
		this.iconId = iconId;
		this.titleId = titleId;
		this.textId = textId;
	}

	public void setNotificationFlags(int flags) {
		notificationFlags = flags;
	}

	public void setNotificationDefaults(int defaults) {
		notificationDefaults = defaults;
	}

	public void setStatusbarIcon(int icon) {
		statusbarIcon = icon;
	}

	public void setLayoutDrawable(int drawable) {
		layoutDrawable = drawable;
	}

	public void setNotificationSound(String sound) {
		notificationSound = sound;
	}
}
