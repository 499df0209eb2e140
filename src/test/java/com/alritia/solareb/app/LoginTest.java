/*
 * Logs in by phone and SMS code through the real screens and checks what is remembered, then
 * checks later starts: the login by itself, the update dialog when the server has a newer version,
 * and the return to Login when the stored user is unknown. Its static helpers (until, sms,
 * relaunch, phoneLogin, text, updateDialogShown) are shared by the other test classes. Server
 * settings changed with setStaff are put back in finally blocks, so later tests see the usual
 * version.
 */
package com.alritia.solareb.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;

import com.alritia.solareb.External;
import com.alritia.solareb.GlobalConfig;

import host.Driver;
import host.Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Phone login with an SMS code, and the login by itself on a later start. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/** Lets the server answer (real time) until done, at most 10 s. */
	public static Driver until(Driver d, BooleanSupplier done) {
		// Polls at most 100 times with 100 ms settles and stops early once done is true; the
		// driver is returned either way, so callers assert afterwards.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) d.settle(100);
		return d;
	}

	/** The SMS code the server sent to phone (what the user reads on the phone). */
	public static String sms(Driver d, String phone) throws Exception {
		// Waits in the same way for the server to hold a code for this phone; null comes back if
		// none arrives in time.
		for (int i = 0; i < 100 && Server.smsCode(phone) == null; i++) d.settle(100);
		return Server.smsCode(phone);
	}

	/** The launcher again (the guide pages show again in the same process); returns on Login. */
	public static Driver relaunch() {
		Driver d = Driver.launch();
		// After a relaunch the guide shows again, so page 2 of the welcome pager is turned to
		// reach Login; any other first screen, such as Advertise after the login by itself, is
		// returned as it is.
		return d.current() instanceof Welcome ? d.page("viewpager_welcome", 2) : d;
	}

	/** First start, phone login; returns on the splash. */
	public static Driver phoneLogin(String phone) throws Exception {
		final Driver d = Driver.launch().page("viewpager_welcome", 2);
		d.type("et_login_phone", phone).click("btn_get_vcode");
		// the login button ignores a tap within 1.5 s (real time) of the last one, anywhere in the app
		d.type("et_login_vcode", sms(d, phone)).settle(1500).click("btn_to_login");
		// Returns once Advertise is current, or when the wait runs out.
		return until(d, () -> d.current() instanceof Advertise);
	}

	public static String text(Driver d, String id) {
		return ((android.widget.TextView) d.view(id)).getText().toString();
	}

	public static boolean updateDialogShown() {
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		// Only a dialog that is still showing and has exactly this title counts, so an earlier,
		// dismissed dialog does not.
		return dlg != null && dlg.isShowing() && "发现新版本，是否升级?".equals(shadowOf(dlg).getTitle().toString());
	}

	@Test
	public void phoneAndSmsCodeLogInAndTheLoginIsRemembered() throws Exception {
		// Cleared first, so the last assertion shows that this login itself loaded the coin-rules
		// text.
		External.JIFEN_RULER = null;
		final Driver d = Driver.launch().page("viewpager_welcome", 2);
		d.type("et_login_phone", "15900050001").click("btn_get_vcode");
		String code = sms(d, "15900050001");
		final Button get = (Button) d.view("btn_get_vcode");
		until(d, () -> !get.isEnabled());
		// While disabled the button shows 获取验证码 followed by the seconds left; two simulated
		// seconds later the number must be two lower, e.g. 60 becomes 58.
		int left = Integer.parseInt(get.getText().toString().replace("获取验证码", ""));
		d.advance(2000);
		assertEquals("获取验证码" + (left - 2), get.getText().toString());

		d.type("et_login_vcode", code).settle(1500).click("btn_to_login");
		until(d, () -> d.current() instanceof Advertise);
		assertTrue(d.current() instanceof Advertise);
		SharedPreferences prefs = GlobalConfig.getInstance().getPresistManager();
		assertTrue(prefs.getBoolean("pref_login_flag", false));
		assertEquals(GlobalConfig.user.userId, prefs.getString("pref_userid", ""));
		assertEquals("15900050001", GlobalConfig.user.phone);
		assertTrue(External.JIFEN_RULER.startsWith("云币规则"));
	}

	@Test
	public void theCodeButtonChecksTheNumberAndTheLoginButtonTheCode() throws Exception {
		final Driver d = Driver.launch().page("viewpager_welcome", 2);
		// Empty, not starting with 1, and only ten digits: each must be refused with the toast and
		// the field emptied, and none may open a dialog.
		for (String bad : new String[] { "", "25900050002", "1590005000" }) {
			ShadowToast.reset();
			d.type("et_login_phone", bad).click("btn_get_vcode");
			assertEquals(bad, "请输入正确的手机号码", d.toast());
			assertEquals("", text(d, "et_login_phone"));
		}
		assertNull(ShadowDialog.getLatestDialog());

		// The 1.5 s settle gets the tap past the login button's guard; a valid number without a
		// code is refused before anything is sent.
		d.type("et_login_phone", "15900050002").settle(1500).click("btn_to_login");
		assertEquals("请输入正确的手机验证码", d.toast());
		// 1600 ms clears the guard again; the wrong code reaches the server, whose error 2 comes
		// back in the toast, and the user stays on Login, not logged in.
		d.settle(1600).type("et_login_vcode", "000000").click("btn_to_login");
		until(d, () -> d.toast().startsWith("获取信息错误"));
		assertEquals("获取信息错误：2, 验证码错误", d.toast());
		assertTrue(d.current() instanceof Login);
		assertFalse(GlobalConfig.getInstance().getPresistManager().getBoolean("pref_login_flag", false));
	}

	@Test
	public void aLaterStartLogsInByItself() throws Exception {
		// Skips the splash and leaves, so the next start finds the stored login.
		phoneLogin("15900050003").click("tv_advertise_lefttime").back();

		final Driver d = relaunch();
		until(d, () -> d.current() instanceof Advertise);
		assertTrue(d.current() instanceof Advertise);
	}

	@Test
	public void aNewerVersionStopsTheLaterStartAtTheUpdateDialogAndAFailedOneAsksForALogin() throws Exception {
		phoneLogin("15900050004").click("tv_advertise_lefttime").back();
		// setStaff returns the previous value, which the finally block puts back.
		String was = Server.setStaff("version.name", "9.9");
		try {
			final Driver d = relaunch();
			until(d, LoginTest::updateDialogShown);
			assertTrue(updateDialogShown());
			// Accepting the update closes the app and hands another app a view intent for the APK;
			// declining also closes it.
			d.dialogButton("positive");
			assertNull(d.current());
			Intent download = d.outside.get(d.outside.size() - 1);
			assertEquals(Intent.ACTION_VIEW, download.getAction());
			assertEquals("http://www.site.example/download/solareb.apk", download.getDataString());

			final Driver d2 = relaunch();
			until(d2, LoginTest::updateDialogShown);
			d2.dialogButton("negative");
			assertNull(d2.current());
		} finally {
			Server.setStaff("version.name", was);
		}

		// the remembered account is gone from the server's point of view: the login is asked for again
		GlobalConfig.getInstance().getPresistManager().edit().putString("pref_userid", "no-such-user").commit();
		// After the authentication-failure toast the stored login must be dropped: Login is
		// current and the flag is false.
		final Driver d3 = relaunch();
		until(d3, () -> "认证失败，请重新登录".equals(d3.toast()));
		assertEquals("认证失败，请重新登录", d3.toast());
		assertTrue(d3.current() instanceof Login);
		assertFalse(GlobalConfig.getInstance().getPresistManager().getBoolean("pref_login_flag", true));
	}
}
