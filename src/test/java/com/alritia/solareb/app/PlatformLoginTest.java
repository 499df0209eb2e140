/*
 * Logs in through each platform button on a freshly installed device and checks where the login
 * goes next, depending on what the server reports missing from the account. The server setting
 * status.require selects what is missing (the first test leaves it as it is, and the phone is
 * asked for) and is put back in finally. When something is missing, LoginUserInfo shows only its
 * fields; once it is bound, the user reaches Advertise with the platform flag stored.
 */
package com.alritia.solareb.app;

import android.view.View;

import com.alritia.solareb.GlobalConfig;

import host.Driver;
import host.Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.alritia.solareb.app.LoginTest.relaunch;
import static com.alritia.solareb.app.LoginTest.sms;
import static com.alritia.solareb.app.LoginTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** WeChat, QQ, Sina and Tencent logins, and the account data the server says is missing. */
@RunWith(RobolectricTestRunner.class)
public class PlatformLoginTest {

	/** Another device with an Android id of its own (the sign-in stand-in makes the platform uid from it), app freshly installed. */
	private static Driver newDevice() {
		Driver.freshInstall();
		// relaunch leaves the driver on Login, past the guide pages.
		return relaunch();
	}

	private static boolean shown(Driver d, String id) {
		// True only for VISIBLE; GONE and INVISIBLE both count as hidden.
		return d.view(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void weChatLoginAsksForThePhoneTheAccountLacksBindsItAndGoesOn() throws Exception {
		final Driver d = newDevice().click("btn_login_wechat");
		until(d, () -> d.current() instanceof LoginUserInfo);
		assertTrue(d.current() instanceof LoginUserInfo);
		assertTrue(shown(d, "edit_login_userinfo_phone") && shown(d, "edit_login_userinfo_phone_verify_code"));
		assertTrue(!shown(d, "edit_login_userinfo_email") && !shown(d, "edit_login_userinfo_invite_code"));

		d.type("edit_login_userinfo_phone", "15900050011").click("btn_login_userinfo_get_phone_verify_code");
		// Binding needs the SMS code the server sent to the phone number just typed.
		d.type("edit_login_userinfo_phone_verify_code", sms(d, "15900050011")).click("btn_login_userinfo_bind");
		until(d, () -> d.current() instanceof Advertise);
		assertTrue(d.current() instanceof Advertise);
		assertEquals("wxsession", GlobalConfig.user.platFlag);
		assertEquals("15900050011", GlobalConfig.user.phone);
		assertTrue(GlobalConfig.getInstance().getPresistManager().getBoolean("pref_login_flag", false));
	}

	@Test
	public void eachPlatformSavesItsAccountAndEachModeAsksForWhatIsMissing() throws Exception {
		// An empty requirement means nothing is missing, so each platform must go straight to
		// Advertise.
		String was = Server.setStaff("status.require", "");
		try {
			// Each pair is a button id and the platFlag the user must end up with.
			String[][] platforms = { { "btn_login_qzone", "qqzone" }, { "btn_login_sina", "sina" }, { "btn_login_tencent", "tencent" } };
			for (String[] p : platforms) {
				final Driver d = newDevice().click(p[0]);
				until(d, () -> d.current() instanceof Advertise);
				assertTrue(p[1], d.current() instanceof Advertise);
				assertEquals(p[1], GlobalConfig.user.platFlag);
			}

			Server.setStaff("status.require", "email");
			final Driver e = newDevice().click("btn_login_sina");
			until(e, () -> e.current() instanceof LoginUserInfo);
			assertTrue(shown(e, "edit_login_userinfo_email"));
			assertTrue(!shown(e, "edit_login_userinfo_phone") && !shown(e, "edit_login_userinfo_invite_code"));
			// Only the email is asked for here, and the typed address is saved on the user.
			e.type("edit_login_userinfo_email", "i5-sina@mail.example").click("btn_login_userinfo_bind");
			until(e, () -> e.current() instanceof Advertise);
			assertEquals("i5-sina@mail.example", GlobalConfig.user.email);

			Server.setStaff("status.require", "invite");
			final Driver i = newDevice().click("btn_login_qzone");
			until(i, () -> i.current() instanceof LoginUserInfo);
			assertTrue(shown(i, "edit_login_userinfo_invite_code"));
			assertTrue(!shown(i, "edit_login_userinfo_phone") && !shown(i, "edit_login_userinfo_email"));
			// An invite code the server rejects keeps the user on LoginUserInfo with the server's
			// message; the back button then returns to Login.
			i.type("edit_login_userinfo_invite_code", "NOCODE").click("btn_login_userinfo_bind");
			until(i, () -> i.toast() != null && i.toast().startsWith("邀请码验证错误"));
			assertEquals("邀请码验证错误：特权码无效或已被使用", i.toast());
			assertTrue(i.current() instanceof LoginUserInfo);
			i.click("btn_back");
			assertTrue(i.current() instanceof Login);
		} finally {
			Server.setStaff("status.require", was);
		}
	}
}
