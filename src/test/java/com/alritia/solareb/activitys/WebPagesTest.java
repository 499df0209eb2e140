/*
 * Checks both web screens through the WebView each one shows: the URL last loaded, whether the
 * share button and the progress bar show, and which URL a share passes on. CommonWebActivity is
 * reached twice, once from 我的 with the share button hidden and once through ReleaseSelectActivity
 * with a page to share. QiYeWebActivity is started with a city_name extra, and its URL depends on
 * that city.
 */
package com.alritia.solareb.activitys;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.alritia.solareb.SignIn;
import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;

import host.Driver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The web screens: CommonWebActivity (and AdvDetailActivity, the same screen) and QiYeWebActivity. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

	/**
	 * Both screens use a WebView with id adv_detail_webview; the Robolectric shadow records the
	 * last URL passed to it, so no page is actually fetched.
	 */
	private static String loaded(Driver d) {
		return shadowOf((WebView) d.view("adv_detail_webview")).getLastLoadedUrl();
	}

	@Test
	public void commonWebLoadsItsUrlShowsProgressAndSharesThePage() throws Exception {
		Driver d = SignIn.asNewUser("13900006051");
		d.click("main_home_rl_wode").settle(1000).click("rl_person_invitecode");      // 邀请码
		assertTrue(d.current() instanceof CommonWebActivity);
		assertEquals("http://buy.shop.example/users/login", loaded(d));
		assertEquals(View.GONE, d.view("btn_2share").getVisibility());
		d.back();

		d.start(ReleaseSelectActivity.class).item("gv_add_bowen", 1);                  // 创客行动: a page to share
		WebView web = (WebView) d.view("adv_detail_webview");
		String url = loaded(d);
		// The page callbacks are fired by hand through the WebViewClient the activity set:
		// onPageStarted must show the progress bar and onPageFinished must hide it.
		shadowOf(web).getWebViewClient().onPageStarted(web, url, null);                  // the page is loading
		assertEquals(View.VISIBLE, d.view("progressBar").getVisibility());
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		assertEquals(View.GONE, d.view("progressBar").getVisibility());

		d.click("btn_2share").dialogItem(3).settle(500);                                // 微信
		// The share service found by this name keeps the share contents per platform; the WEIXIN
		// entry's target must be the page's own URL.
		assertEquals(url, UMServiceFactory.getUMSocialService("com.alritia.solareb.umeng.share", RequestType.SOCIAL)
				.shareContents.get(SHARE_MEDIA.WEIXIN).targetUrl);
	}

	@Test
	public void qiYeWebLoadsTheDirectoryOfItsCityOrTheNationwideOne() throws Exception {
		Driver d = SignIn.asNewUser("13900006052");
		// 南京市 must give areaid 320100 in the directory URL, while 拉萨市 must give the same URL with
		// no areaid at all, the nationwide list.
		d.start(new Intent(RuntimeEnvironment.getApplication(), QiYeWebActivity.class).putExtra("city_name", "南京市")).settle(1000);
		assertEquals("http://enterprise.example/wap/index.php?moduleid=4&areaid=320100", loaded(d));
		d.back();
		d.start(new Intent(RuntimeEnvironment.getApplication(), QiYeWebActivity.class).putExtra("city_name", "拉萨市")).settle(1000);
		assertEquals("http://enterprise.example/wap/index.php?moduleid=4", loaded(d));
	}
}
