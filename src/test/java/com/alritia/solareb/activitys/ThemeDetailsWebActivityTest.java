/*
 * Drives a newly signed-in user from the home tab into a topic's detail page, then checks in one
 * ordered scenario the shown page, comment checking and posting, favouriting, the share reward and
 * a chat opened from a comment. The topic is put on the server first with the shared post helper
 * (forum 42), so the list has it to open. The steps depend on each other: the chat is opened from
 * the comment this test posts.
 */
package com.alritia.solareb.activitys;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alritia.solareb.R;
import com.alritia.solareb.SignIn;
import com.alritia.solareb.app.ApplicationX;
import com.alritia.solareb.app.MessageActivity;

import host.Driver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.alritia.solareb.activitys.FaXianFragmentTest.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A topic's page opened from the 发现 tab: comments, favourite, share for coins, a chat with a commenter. */
@RunWith(RobolectricTestRunner.class)
public class ThemeDetailsWebActivityTest {

	/**
	 * ApplicationX.mcity and mprovice are static, so they outlive a test; emptying them before
	 * each test means no located city carries over from another test in the same process.
	 */
	@Before
	public void noLocatedCity() {
		ApplicationX.mcity = "";
		ApplicationX.mprovice = "";
	}

	@Test
	public void commentsFavouritesSharesAndChats() throws Exception {
		Driver d = SignIn.asNewUser("13900006021");
		post(42, "求助：逆变器报警");
		d.click("main_home_rl_tab01").settle(1000);
		d.page("viewpager_theme_page", 3).settle(1500);
		d.clickIn("list_theme_page_themes", 2, "container_theme_page_list_item").settle(1000);
		assertTrue(d.current() instanceof ThemeDetailsWebActivity);
		assertEquals(1, ((ViewGroup) d.view("theme_detail_webview_ll")).getChildCount()); // the loaded page is shown

		// Submitting with nothing typed is refused with a toast before anything is posted; the
		// list is checked only after a filled-in submit.
		d.click("btn_theme_details_comment").click("btn_theme_details_comment_submit");
		assertEquals("请填写完整信息", d.toast());
		d.type("edit_theme_details_comment", "先重启试试").click("btn_theme_details_comment_submit").settle(1500);
		ListView comments = (ListView) d.view("list_theme_details_comment");
		// Exactly one row, the comment just typed, so the comment list of a freshly posted topic
		// starts empty.
		assertEquals(1, comments.getAdapter().getCount());
		assertEquals("先重启试试", ((TextView) comments.getChildAt(0).findViewById(R.id.tv_theme_details_comment_list_item_comment)).getText().toString());

		// The same button is tapped twice: the first tap favourites the topic and the second
		// undoes it, so the state ends where it began.
		d.click("btn_theme_details_collect").settle(1000);
		assertEquals("收藏成功", d.toast());
		d.click("btn_theme_details_collect").settle(1000);
		assertEquals("取消收藏成功", d.toast());

		// Share dialog item 3 is chosen, and the toast must report the coin reward of 2 for
		// sharing.
		d.click("btn_theme_details_share").dialogItem(3).settle(1000);   // 微信
		assertEquals("分享成功：云币+2", d.toast());

		// Row 0 is the comment this test posted; tapping its avatar must open MessageActivity, the
		// chat with that commenter.
		d.clickIn("list_theme_details_comment", 0, "iv_theme_details_comment_list_item_figure");
		assertTrue(d.current() instanceof MessageActivity);
	}
}
