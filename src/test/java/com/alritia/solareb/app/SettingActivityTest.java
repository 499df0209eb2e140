/*
 * Opens 设置 from 我的 for a signed-in user and goes through its entries: the version check, feedback,
 * about, logout, mail and website. openSettings waits until the loading dialog of the version
 * request has gone, because the update entry answers from the version that request loaded. Mail
 * and website hand intents to other apps, which the driver records in outside; the mail entry only
 * does so once an app for ACTION_SEND with message/rfc822 is installed.
 */
package com.alritia.solareb.app;

import android.app.Dialog;
import android.content.Intent;

import com.alritia.solareb.GlobalConfig;
import com.alritia.solareb.SignIn;

import host.Driver;
import host.Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.alritia.solareb.app.LoginTest.relaunch;
import static com.alritia.solareb.app.LoginTest.text;
import static com.alritia.solareb.app.LoginTest.until;
import static com.alritia.solareb.app.LoginTest.updateDialogShown;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The settings: 我的, then 设置. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	/** From the main screen: 我的, then 设置, once the version on offer has loaded. */
	private static Driver openSettings(Driver d) {
		d.click("main_home_rl_wode").click("btn_personal_setting");
		assertTrue(d.current() instanceof SettingActivity);
		// Done when no dialog has been shown or the latest one is closed; the wait ends after at
		// most 10 s either way.
		return until(d, () -> {
			Dialog loading = ShadowDialog.getLatestDialog();
			return loading == null || !loading.isShowing();
		});
	}

	private static Intent lastOutside(Driver d) {
		// The newest intent handed to another app is the last one in the list.
		return d.outside.get(d.outside.size() - 1);
	}

	@Test
	public void settingsCheckTheVersionTakeFeedbackShowAboutAndLogOut() throws Exception {
		final Driver d = openSettings(SignIn.asNewUser("15900050041"));
		d.click("container_settings_update");
		assertEquals("当前是最新版本", d.toast());

		// Feedback type item 2 is 投诉; saving with both a type and text must return to settings
		// with a success toast.
		d.click("container_settings_fankui").click("ll_feedback_type").dialogItem(2);
		assertEquals("投诉", text(d, "tv_feedback_type"));
		d.type("et_feedback_input", "定位到的城市不对").click("btn_feedback_save");
		until(d, () -> d.current() instanceof SettingActivity);
		assertEquals("发布成功", d.toast());

		d.click("container_settings_about");
		assertEquals("V1.0", text(d, "tv_about_version"));
		d.back().settle(700).click("btn_settings_logout");
		assertTrue(d.current() instanceof Login); // Welcome02Activity, past its guide once, goes on to Login
		assertFalse(GlobalConfig.getInstance().getPresistManager().getBoolean("pref_login_flag", true));

		// A relaunch after logging out must stop on Login with no dialog showing.
		final Driver next = relaunch().settle(1000);
		assertTrue(next.current() instanceof Login);
		assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aNewerVersionIsOfferedFeedbackNeedsTypeAndTextAndMailAndWebsiteGoToOtherApps() throws Exception {
		Driver d = SignIn.asNewUser("15900050042");
		// With a newer version on the server the update entry must offer the dialog, and declining
		// keeps settings open.
		String was = Server.setStaff("version.name", "9.9");
		try {
			openSettings(d).click("container_settings_update");
			assertTrue(updateDialogShown());
			d.dialogButton("negative");
			assertTrue(d.current() instanceof SettingActivity);
		} finally {
			Server.setStaff("version.name", was);
		}

		// Feedback needs both a type and text: text alone, then a type with the text emptied, each
		// get the same toast and stay on FeedbackActivity.
		d.click("container_settings_fankui").type("et_feedback_input", "只有内容").click("btn_feedback_save");
		assertEquals("信息填写不完整", d.toast());
		ShadowToast.reset();
		d.type("et_feedback_input", "").click("ll_feedback_type").dialogItem(0).click("btn_feedback_save");
		assertEquals("信息填写不完整", d.toast());
		assertTrue(d.current() instanceof FeedbackActivity);
		d.back();

		// With no mail app installed the entry only shows a toast.
		d.click("container_settings_email");
		assertEquals("设备未配置或未安装邮箱程序", d.toast());
		d.installApp(Intent.ACTION_SEND, "message/rfc822").click("container_settings_email");
		assertEquals(Intent.ACTION_SEND, lastOutside(d).getAction());
		assertArrayEquals(new String[] { "feedback@mail.example" }, lastOutside(d).getStringArrayExtra(Intent.EXTRA_EMAIL));

		// The website entry must hand a view intent for the site to another app.
		d.click("container_settings_website");
		assertEquals(Intent.ACTION_VIEW, lastOutside(d).getAction());
		assertEquals("http://www.site.example", lastOutside(d).getDataString());
	}
}
