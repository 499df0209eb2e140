/*
 * Process-wide configuration holder: a lazily created singleton bound to the current ApplicationX
 * wraps the private SharedPreferences file and two lazily built image loaders. Static fields hold
 * the current user and the QQ and WeChat keys, which are read from manifest meta-data when the
 * class is first loaded. Callers should go through getInstance each time rather than keep the
 * object, since it is rebuilt whenever the application object changes.
 */
package com.alritia.solareb;

import android.content.Context;
import android.content.SharedPreferences;

import com.alritia.solareb.app.ApplicationX;
import com.alritia.solareb.bean.User;
import com.alritia.solareb.service.Utils;
import com.alritia.solareb.util.AsynImageLoader;

/**
 * 全局配置：应用的 SharedPreferences、当前用户、图片加载器和第三方平台的 app key。
 */
public class GlobalConfig {
	private static final String PREF_NAME = "solareb_pref";
	private static final String PREF_FIRST_INIT = "pref_first_init";

	private static GlobalConfig mInstance = null;

	/** 当前登录用户，Login 每次进入时重新创建。 */
	public static User user = new User();

	/** 第三方平台的 app key，取自 manifest 中 application 的 meta-data。 */
	public static String qqAppId;
	public static String qqAppSecret;
	public static String wxAppId;
	public static String wxAppSecret;

	static {
		// Runs on first use of the class, so ApplicationX.getInstance() must already return the
		// application by then.
		Context context = ApplicationX.getInstance();
		qqAppId = Utils.getMetaValue(context, "qq_app_id");
		qqAppSecret = Utils.getMetaValue(context, "qq_app_secret");
		wxAppId = Utils.getMetaValue(context, "wx_app_id");
		wxAppSecret = Utils.getMetaValue(context, "wx_app_secret");
	}

	private final Context mContext;
	private SharedPreferences mPref;
	private AsynImageLoader mImageLoader;
	private AsynImageLoader mAdImageLoader;

	private GlobalConfig(Context context) {
		mContext = context;
		mPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public static synchronized GlobalConfig getInstance() {
		// 每个 Application（即每个进程）一个实例
		if (mInstance == null || mInstance.mContext != ApplicationX.getInstance()) {
			mInstance = new GlobalConfig(ApplicationX.getInstance());
		}
		return mInstance;
	}

	public SharedPreferences getPresistManager() {
		return mPref;
	}

	/**
	 * 是否为安装或升级后的第一次启动：返回 prefs 中的 pref_first_init，clear 为 true 时将其清除。
	 */
	public synchronized boolean firstInit(boolean clear) {
		// A missing key reads as true, so a fresh install counts as the first start.
		boolean first = mPref.getBoolean(PREF_FIRST_INIT, true);
		if (clear) {
			// commit writes synchronously, so a later call in the same process sees false.
			mPref.edit().putBoolean(PREF_FIRST_INIT, false).commit();
		}
		return first;
	}

	public synchronized AsynImageLoader getImageLoader() {
		if (mImageLoader == null) {
			mImageLoader = new AsynImageLoader(R.drawable.ic_loading);
		}
		return mImageLoader;
	}

	public synchronized AsynImageLoader getAdImageLoader() {
		if (mAdImageLoader == null) {
			mAdImageLoader = new AsynImageLoader(R.drawable.default_advertise);
		}
		return mAdImageLoader;
	}
}
