/*
 * Covers the launcher's first-start path (guide pages, then Login), the home page's one-time guide
 * overlay, and a later start once pref_first_init is false, which goes straight to Login.
 */
package com.alritia.solareb.app;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.alritia.solareb.GlobalConfig;
import com.alritia.solareb.SignIn;

import host.Driver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

	@Test
	public void firstStartShowsTwoGuidePagesThenTheLoginPageWhichOpensLogin() {
		Driver d = Driver.launch();
		assertTrue(d.current() instanceof Welcome);
		// The adapter has three pages, and reaching the third replaces Welcome with Login.
		assertEquals(3, ((ViewPager) d.view("viewpager_welcome")).getAdapter().getCount());

		d.page("viewpager_welcome", 1);
		assertTrue(d.current() instanceof Welcome);
		d.page("viewpager_welcome", 2);
		assertTrue(d.current() instanceof Login);
	}

	@Test
	public void theHomePageShowsItsGuideOnceAndTheNextStartOfTheSameProcessOpensLogin() throws Exception {
		Driver d = SignIn.asNewUser("13900005001");
		assertEquals(View.VISIBLE, d.view("iv_user_guide_home").getVisibility());
		while (d.current() != null) d.back();
		final Driver again = Driver.launch(); // no guide: Login, which signs in by itself
		assertEquals(Advertise.class, LoginTest.until(again, () -> again.current() instanceof Advertise).current().getClass());
	}

	@Test
	public void laterStartOpensLoginAtOnce() {
		// commit writes the flag synchronously, so the launch on the next line already reads it.
		GlobalConfig.getInstance().getPresistManager().edit().putBoolean("pref_first_init", false).commit();
		assertTrue(Driver.launch().current() instanceof Login);
	}
}
