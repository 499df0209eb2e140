package com.alritia.solareb.activitys;

import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alritia.solareb.SignIn;
import com.alritia.solareb.Transport;
import com.alritia.solareb.app.ApplicationX;
import com.alritia.solareb.bean.Theme;

import host.Driver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The 发现 tab: a forum's topics from the server, newest first, paged; its ads; a topic's page. */
@RunWith(RobolectricTestRunner.class)
public class FaXianFragmentTest {

	@Before
	public void emptyServerAndNoLocatedCity() throws Exception {
		// The server keeps posts between tests, so every test starts from no topics.
		ClassLoader.getSystemClassLoader().loadClass("apistub.ApiServer").getMethod("reset").invoke(null);
		// Clears any city that an earlier test located.
		ApplicationX.mcity = "";
		ApplicationX.mprovice = "";
	}

	/** Posts a topic to a forum the way the app's topic forms do (Transport.submitTheme). */
	public static void post(int forumId, String subject) {
		Theme t = new Theme();
		t.forumId = forumId;
		t.subject = subject;
		t.message = subject + "的内容";
		// A negative code means the server refused the post.
		assertTrue(Transport.getInstance().submitTheme(t).code >= 0);
	}

	/** The topics the list on the screen holds (the first row of the adapter is the ad carousel). */
	public static int topics(Driver d) {
		// Minus one for the ad carousel row.
		return ((HeaderViewListAdapter) ((ListView) d.view("list_theme_page_themes")).getAdapter()).getWrappedAdapter().getCount() - 1;
	}

	public static String subject(Driver d, int topic) {
		ListView list = (ListView) d.view("list_theme_page_themes");
		// Header views come first, then the ad row, so topic 0 is at headers + 1.
		return ((TextView) list.getAdapter().getView(list.getHeaderViewsCount() + 1 + topic, null, list)
				.findViewById(com.alritia.solareb.R.id.tv_theme_page_list_subject)).getText().toString();
	}

	@Test
	public void forumShowsNewestFirstPagesOnPullsAndOpensAdsAndTopics() throws Exception {
		Driver d = SignIn.asNewUser("13900006001");
		// Eleven posts are one more than the first page of ten, so a second page exists.
		for (int i = 1; i <= 11; i++) post(42, "扶贫帖" + i);
		d.click("main_home_rl_tab01").settle(1000);
		d.page("viewpager_theme_page", 3).settle(1500);         // 扶贫 (forum 42)

		assertEquals(10, topics(d));
		assertEquals("扶贫帖11", subject(d, 0));
		// On screen the first topic is child 2. This is the same row that subject(d, 0) reads
		// through the adapter.
		assertEquals("扶贫帖11", ((TextView) ((ListView) d.view("list_theme_page_themes")).getChildAt(2)
				.findViewById(com.alritia.solareb.R.id.tv_theme_page_list_subject)).getText().toString());

		// Scrolling to row 11 brings the list's end into view, so the upward drag asks for the
		// next page.
		d.scroll("list_theme_page_themes", 11).drag("list_theme_page_themes", -300).settle(1500);   // pull up: the next page
		assertEquals(11, topics(d));
		assertEquals("扶贫帖1", subject(d, 10));

		post(42, "扶贫帖12");
		// A refresh starts again from the newest, so the topic posted since comes first.
		d.scroll("list_theme_page_themes", 0).drag("list_theme_page_themes", 400).settle(1500);     // pull down: refresh
		assertEquals("扶贫帖12", subject(d, 0));

		d.tap("viewpager_theme_page_list_item_adv");
		assertTrue(d.current() instanceof AdvDetailActivity);
		assertEquals("http://www.site.example/fupin", shadowOf((WebView) d.view("adv_detail_webview")).getLastLoadedUrl());
		d.back();

		// Row 2 is the first topic, below the header and the ad row.
		d.clickIn("list_theme_page_themes", 2, "container_theme_page_list_item");
		assertTrue(d.current() instanceof ThemeDetailsWebActivity);
		assertEquals("评论数：0", ((TextView) d.view("tv_theme_details_comment_count")).getText().toString());
	}

	@Test
	public void aForumWithNoTopicsShowsTheEmptyTextAndWaitsForThePull() throws Exception {
		Driver d = SignIn.asNewUser("13900006002");
		d.click("main_home_rl_tab01").settle(1500);                  // 头条 (forum 39), nothing posted there
		assertEquals(0, topics(d));
		assertEquals("目前还没有数据", ((TextView) d.view("tv_theme_page_themes_emptyview")).getText().toString());

		post(39, "新头条");
		d.settle(1500);
		assertEquals(0, topics(d));                                   // the page does not ask again by itself

		d.drag("list_theme_page_themes", 400).settle(1500);
		assertEquals(1, topics(d));
		assertEquals("新头条", subject(d, 0));
	}
}
