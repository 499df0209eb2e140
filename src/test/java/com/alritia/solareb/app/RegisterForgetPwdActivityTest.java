/*
 * Robolectric tests for RegisterForgetPwdActivity in both modes chosen by the is_register extra.
 * One test registers a number, resets its password and checks each result against the server
 * through Transport. The other test walks the form through its refusals. Codes are read from the
 * host server instead of an SMS.
 */
package com.alritia.solareb.app;

import android.content.Intent;
import android.view.View;

import com.alritia.solareb.Transport;

import host.Driver;
import host.Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static com.alritia.solareb.app.LoginTest.text;
import static com.alritia.solareb.app.LoginTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Register and reset a password (the screen nothing in the app starts; its host starts it). */
@RunWith(RobolectricTestRunner.class)
public class RegisterForgetPwdActivityTest {

	/**
	 * true opens the register form, false the reset form; both start from the launched Driver.
	 */
	private static Driver open(Driver d, boolean register) {
		return d.start(new Intent(RuntimeEnvironment.getApplication(), RegisterForgetPwdActivity.class).putExtra("is_register", register));
	}

	/** Asks for a code and waits for the new one the server sends. */
	private static String newCode(Driver d, String phone) throws Exception {
		// The previous code is remembered, so a stale code from an earlier request is never
		// returned as the new one.
		String old = Server.smsCode(phone);
		d.click("btn_get_vcode");
		// At most 100 polls with settle(100) between; on timeout the result may still be null or
		// the old code.
		for (int i = 0; i < 100 && (Server.smsCode(phone) == null || Server.smsCode(phone).equals(old)); i++) d.settle(100);
		return Server.smsCode(phone);
	}

	private static int checkLogin(String phone, String pwd) throws Exception {
		// 0 means the login was accepted; after the reset the old password gives 1.
		return Transport.getInstance().submitCheckUserLogin(phone, pwd).data.getInt("ErrCode");
	}

	private static void fill(Driver d, String vcode, String pwd1, String pwd2) {
		d.type("et_vcode", vcode).type("et_password1", pwd1).type("et_password02", pwd2);
	}

	@Test
	public void registerThenResetThePassword() throws Exception {
		final Driver d = open(Driver.launch(), true);
		assertEquals("账号注册", text(d, "tv_title"));
		d.type("et_phone", "15900050021");
		fill(d, newCode(d, "15900050021"), "sun123", "sun123");
		d.type("et_nickname", "小光").click("btn_register_ok");
		until(d, () -> !(d.current() instanceof RegisterForgetPwdActivity));
		assertEquals("注册成功，请登录", d.toast());
		assertEquals(0, checkLogin("15900050021", "sun123"));

		open(d, false);
		assertEquals("忘记密码", text(d, "tv_title"));
		// The clock is moved 91 s on before a second code is asked for the same number.
		d.type("et_phone", "15900050021").advance(91000);
		fill(d, newCode(d, "15900050021"), "moon456", "moon456");
		d.click("btn_register_ok");
		until(d, () -> !(d.current() instanceof RegisterForgetPwdActivity));
		assertEquals("修改密码成功，请重新登录", d.toast());
		assertEquals(0, checkLogin("15900050021", "moon456"));
		// The replaced password is now refused by the server.
		assertEquals(1, checkLogin("15900050021", "sun123"));
	}

	@Test
	public void theChecksRefuseWhatIsMissingOrWrong() throws Exception {
		final Driver d = open(Driver.launch(), true);
		// A five-digit number is refused before any request is made, and the field is cleared.
		d.type("et_phone", "12345").click("btn_get_vcode");
		assertEquals("请输入正确的手机号码", d.toast());
		assertEquals("", text(d, "et_phone"));
		d.type("et_phone", "18300050023"); // every 18x prefix is a mobile number
		assertNotNull(newCode(d, "18300050023"));

		// Each row is code, password, repeated password, nickname and the toast expected; the
		// second and third rows show that an empty password and a mismatch give the same message.
		String[][] cases = { { "", "a1", "a1", "小光", "请输入验证码" }, { "1234", "", "", "小光", "密码不符合要求，请输入密码" },
				{ "1234", "a1", "a2", "小光", "密码不符合要求，请输入密码" }, { "1234", "a1", "a1", "", "请输入昵称" } };
		for (String[] c : cases) {
			// Cleared so the toast read below is the one this case showed, not one from the case
			// before.
			ShadowToast.reset();
			fill(d, c[0], c[1], c[2]);
			d.type("et_nickname", c[3]).click("btn_register_ok");
			assertEquals(c[4], d.toast());
		}

		// resetting needs no nickname: the form goes to the server, which refuses the wrong code
		open(d, false);
		// The nickname row is hidden in reset mode, so its check does not apply.
		assertEquals(View.GONE, d.view("rl_body_nickname").getVisibility());
		d.type("et_phone", "15900050022");
		fill(d, "000000", "a1", "a1");
		d.click("btn_register_ok");
		until(d, () -> d.toast() != null && d.toast().startsWith("短信验证码错误"));
		// The server's code 2 and its message are shown together, and the screen stays open.
		assertEquals("短信验证码错误：2, 验证码错误", d.toast());
		assertTrue(d.current() instanceof RegisterForgetPwdActivity);
	}
}
