/*
 * Follows the splash screen after a phone login: its countdown, the location it stores, the ad
 * image it downloads for the next start, and the toast when the geocoder finds nothing. The first
 * test deletes the cached ad and clears the city, so the first splash has no image and the place
 * must come from the device. A relaunch afterwards must show the image saved during the first run.
 */
package com.alritia.solareb.app;

import android.os.Environment;
import android.widget.ImageView;

import com.alritia.solareb.activitys.MainHomeActivity;
import com.baidu.mapapi.SDKInitializer;

import host.Driver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Collections;

import static com.alritia.solareb.app.LoginTest.phoneLogin;
import static com.alritia.solareb.app.LoginTest.relaunch;
import static com.alritia.solareb.app.LoginTest.text;
import static com.alritia.solareb.app.LoginTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The splash after a login. */
@RunWith(RobolectricTestRunner.class)
public class AdvertiseTest {

	@Test
	public void theSplashCountsDownLocatesTheDeviceAndShowsTheAdItFetchedOnTheNextStart() throws Exception {
		// The splash's cache file in external storage; once its length is above zero the ad
		// download has finished.
		final File cached = new File(Environment.getExternalStorageDirectory(), "Android/data/com.alritia.solareb/adv/default_advertise");
		cached.delete();
		ApplicationX.mcity = "";
		ApplicationX.mprovice = "";

		Driver d = phoneLogin("15900050031");
		assertNull(((ImageView) d.view("iv_advertise")).getDrawable());
		d.locate(32.06, 118.79, "江苏省", "南京市");
		// Each simulated second must lower the label by one, from 4 down to 1; one more second
		// then leaves for MainHomeActivity.
		for (int left = 4; left >= 1; left--) {
			d.advance(1000);
			assertEquals("跳过 " + left + "s", text(d, "tv_advertise_lefttime"));
		}
		// The stored names drop the 市 and 省 endings of the located place.
		assertEquals("南京", ApplicationX.mcity);
		assertEquals("江苏", ApplicationX.mprovice);
		until(d, () -> cached.length() > 0);
		d.advance(1000);
		assertTrue(d.current() instanceof MainHomeActivity);

		d.back();
		final Driver next = relaunch();
		until(next, () -> next.current() instanceof Advertise);
		assertNotNull(((ImageView) next.view("iv_advertise")).getDrawable());
		// Tapping the countdown skips the rest of it.
		next.click("tv_advertise_lefttime");
		assertTrue(next.current() instanceof MainHomeActivity);
	}

	@Test
	public void aPlaceTheGeocoderDoesNotKnowIsToldAndLeavesTheCity() throws Exception {
		ApplicationX.mcity = "南京";
		Driver d = phoneLogin("15900050032").locate(0.5, 0.5, "", "");
		// An empty geocoder answer for the located point must give a toast and leave the city set
		// beforehand as it was.
		shadowOf(SDKInitializer.getGeocoder()).setFromLocation(Collections.emptyList());
		d.advance(3000);
		assertEquals("抱歉，未能找到结果", d.toast());
		assertEquals("南京", ApplicationX.mcity);
	}
}
