/*
 * Covers the grid's 社区发布 form. A topic with two photos leads to the result screen, sharing it
 * shows a coin toast and returns to the home screen, and the topic then shows up in forum 42's
 * list. Also covers the refusal of an empty topic and of a fourth photo.
 */
package com.alritia.solareb.app;

import android.widget.TextView;

import com.alritia.solareb.SignIn;
import com.alritia.solareb.StoredTopics;

import host.Driver;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** 社区发布 in the main screen's grid: a topic with photos, the result screen and sharing it for coins. */
@RunWith(RobolectricTestRunner.class)
public class WoYaoShaoShaoActivityTest {

	static Driver open(String phone) throws Exception {
		Driver d = SignIn.asNewUser(phone);
		// Grid item 5 opens this form.
		d.click("main_home_rl_more").item("gv_main_home_more", 5);
		assertEquals(WoYaoShaoShaoActivity.class, d.current().getClass());
		return d;
	}

	@Test
	public void postsTopicWithPhotosThenSharesItForCoins() throws Exception {
		Driver d = open("13900007001");
		d.item("grid_theme_submit_category", 1);
		assertTrue(((TextView) d.view("edit_theme_submit_subject")).getText().toString().endsWith("发表了电站现状的内容"));
		d.type("edit_theme_submit_message", "村里的电站并网了");
		d.click("btn_theme_submit_take_photo").photo(640, 480);
		d.click("btn_theme_submit_pick_photo").photo(800, 600);
		d.click("btn_theme_submit").settle(2000);

		assertEquals(ThemeSubmitResult.class, d.current().getClass());
		assertTrue(((TextView) d.view("tv_theme_submit_result")).getText().toString().startsWith("主题发布成功! 云币 +"));
		JSONObject topic = StoredTopics.find("SaveTheme", "message", "村里的电站并网了");
		assertEquals(42, topic.getInt("forumId"));
		assertEquals(2, topic.getJSONObject("data").getJSONArray("attachList").length());

		d.click("btn_theme_submit_result_share").dialogItem(3).settle(1000); // 微信
		assertTrue(d.toast(), d.toast().startsWith("分享成功：云币+"));
		assertEquals("com.alritia.solareb.activitys.MainHomeActivity", d.current().getClass().getName());

		// the topic is listed in its forum: 发现 tab, 扶贫 (forum 42)
		d.click("main_home_rl_tab01").settle(1000).page("viewpager_theme_page", 3).settle(1500);
		// The collection loop skips adapter rows that are not Theme objects, such as headers.
		android.widget.ListView list = (android.widget.ListView) d.view("list_theme_page_themes");
		String subjects = "";
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			if (o instanceof com.alritia.solareb.bean.Theme) subjects += ((com.alritia.solareb.bean.Theme) o).message + ";";
		}
		assertTrue(subjects, subjects.contains("村里的电站并网了"));
	}

	@Test
	public void refusesAnEmptyTopicAndAFourthPhoto() throws Exception {
		Driver d = open("13900007002");
		// Clearing the pre-filled subject makes the submit refuse, and the form stays open.
		d.type("edit_theme_submit_subject", "").click("btn_theme_submit").settle(1500);
		assertEquals("内容为空", d.toast());
		assertEquals(WoYaoShaoShaoActivity.class, d.current().getClass());

		for (int i = 0; i < 3; i++) d.click("btn_theme_submit_pick_photo").photo(320, 240);
		// The take-photo button checks the limit itself, so no photo request is answered and the
		// grid keeps three.
		d.click("btn_theme_submit_take_photo");
		assertEquals("一次最多添加3张图片", d.toast());
		assertEquals(3, ((android.widget.GridView) d.view("grid_theme_submit_photo")).getAdapter().getCount());
	}
}
