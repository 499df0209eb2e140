/*
 * Drives a first launch through the welcome pages and a phone login to the main screen, reading
 * the SMS code from the test host's server.
 */
package com.alritia.solareb;

import host.Driver;

/** Test helper: the way in that every test starts with, from the launcher through the app's screens. */
public class SignIn {
	/** First start: the guide pages, then a phone login with the SMS code; returns on MainHomeActivity. */
	public static Driver asNewUser(String phone) throws Exception {
		Driver d = Driver.launch().page("viewpager_welcome", 2);
		d.type("et_login_phone", phone).click("btn_get_vcode").settle(300);
		// Polls up to 50 times with settle(200) between checks until the host server holds a code
		// for this number.
		for (int i = 0; i < 50 && host.Server.smsCode(phone) == null; i++) d.settle(200); // the server's answer takes real time
		// ClickTimeSpanUtil keeps the last tap's time in a static, which outlives a test; each test's clock restarts
		java.lang.reflect.Field lastClick = com.alritia.solareb.util.ClickTimeSpanUtil.class.getDeclaredField("lastClickTime");
		lastClick.setAccessible(true);
		// Puts the last tap 60000 ms back, so the login tap that follows is never within a minute
		// of it.
		lastClick.setLong(null, System.currentTimeMillis() - 60000);
		d.type("et_login_vcode", host.Server.smsCode(phone)).click("btn_to_login");
		// Up to 75 polls for Advertise; advance(6000) is called only once that screen is current,
		// and the wait for MainHomeActivity comes after it.
		for (int i = 0; i < 75 && !(d.current() instanceof com.alritia.solareb.app.Advertise); i++) d.settle(200);
		d.advance(6000);
		for (int i = 0; i < 50 && !(d.current() instanceof com.alritia.solareb.activitys.MainHomeActivity); i++) d.settle(200);
		return d.settle(1000);
	}
}
