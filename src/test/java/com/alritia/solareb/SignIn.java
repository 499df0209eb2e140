package com.alritia.solareb;

import host.Driver;

/** Test helper: the way in that every job starts with, from the launcher through the app's screens. */
public class SignIn {
	/** First start: the guide pages, then a phone login with the SMS code; returns on MainHomeActivity. */
	public static Driver asNewUser(String phone) throws Exception {
		Driver d = Driver.launch().page("viewpager_welcome", 2);
		d.type("et_login_phone", phone).click("btn_get_vcode").settle(300);
		d.type("et_login_vcode", host.Server.smsCode(phone)).click("btn_to_login").settle(1000);
		return d.advance(6000).settle(1000);
	}
}
