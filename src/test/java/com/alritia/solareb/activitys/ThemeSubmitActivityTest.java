/*
 * Starts ThemeSubmitActivity directly for a new user, picks a category, writes a message, attaches
 * one 640×480 photo and submits it, then checks both the result screen and what the server stored.
 * The stored topic is found by its message text, so that text must be unique among the SaveTheme
 * records.
 */
package com.alritia.solareb.activitys;

import android.widget.TextView;

import com.alritia.solareb.SignIn;
import com.alritia.solareb.StoredTopics;
import com.alritia.solareb.app.ThemeSubmitResult;

import host.Driver;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** ThemeSubmitActivity, which nothing in the app starts: started for its host, it posts a topic. */
@RunWith(RobolectricTestRunner.class)
public class ThemeSubmitActivityTest {

	@Test
	public void postsTopicInTheChosenCategoryWithAPhoto() throws Exception {
		Driver d = SignIn.asNewUser("13900007101").start(ThemeSubmitActivity.class);
		// Grid item 2 fills the subject with its fixed ending and also decides the forum: the
		// stored topic must carry forumId 42.
		d.item("grid_theme_submit_category", 2);
		assertTrue(((TextView) d.view("edit_theme_submit_subject")).getText().toString().endsWith("发表了兴趣与关注的内容"));
		d.type("edit_theme_submit_message", "家里装了5kW光伏");
		d.click("btn_theme_submit_pick_photo").photo(640, 480);
		d.click("btn_theme_submit").settle(2000);

		assertEquals(ThemeSubmitResult.class, d.current().getClass());
		assertTrue(((TextView) d.view("tv_theme_submit_result")).getText().toString().startsWith("主题发布成功! 云币 +"));
		JSONObject topic = StoredTopics.find("SaveTheme", "message", "家里装了5kW光伏");
		assertEquals(42, topic.getInt("forumId"));
		assertTrue(topic.getJSONObject("data").getString("subject").endsWith("发表了兴趣与关注的内容"));
		// One picked photo must give exactly one entry in attachList.
		assertEquals(1, topic.getJSONObject("data").getJSONArray("attachList").length());
	}
}
