/*
 * Drives the app's 我的 screens as a newly signed-in user who has posted topics beforehand, and
 * checks that the lists of own posts, commented topics and favourites show the expected subjects
 * and open the topic's detail. rows() reads the subjects straight from the list's adapter,
 * skipping header and footer rows, so the checks do not depend on which rows are laid out on
 * screen. The second test takes the server off the network with Server.reachable for a single
 * load-more click, then brings it back in a finally block.
 */
package com.alritia.solareb.app;

import android.widget.ListView;
import android.widget.TextView;

import com.alritia.solareb.R;
import com.alritia.solareb.SignIn;

import host.Driver;
import host.Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.alritia.solareb.activitys.FaXianFragmentTest.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** 我的: my posts, the topics I commented on and my favourites, each opening the topic's page. */
@RunWith(RobolectricTestRunner.class)
public class MyThemeTest {

	/** The subjects the list on the screen shows, one per row, joined with "|". */
	private static String rows(Driver d) {
		ListView list = (ListView) d.view("list_theme_page_themes");
		StringBuilder sb = new StringBuilder();
		// Data rows lie between the header count and the footer count; asking the adapter with a
		// null convert view builds each row anew, so rows scrolled off screen are read as well.
		for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
			sb.append(sb.length() > 0 ? "|" : "").append(((TextView) list.getAdapter().getView(i, null, list)
					.findViewById(R.id.tv_theme_page_list_subject)).getText());
		}
		return sb.toString();
	}

	@Test
	public void myPostsCommentsAndFavouritesOpenTheTopicWhereItIsCommentedFavouredSharedAndUnfavoured() throws Exception {
		Driver d = SignIn.asNewUser("13900006041");
		post(42, "我的第一帖");
		post(42, "我的第二帖");
		d.click("main_home_rl_wode").settle(1000);

		d.click("rl_person_fabu").settle(1500);
		assertEquals("我的发布", ((TextView) d.view("tv_title")).getText().toString());
		// The later post is listed first.
		assertEquals("我的第二帖|我的第一帖", rows(d));
		d.clickIn("list_theme_page_themes", 2, "container_theme_page_list_item").settle(1500);   // 我的第一帖
		assertTrue(d.current() instanceof ThemeDetails);
		assertEquals("我的第一帖的内容", ((TextView) d.view("tv_theme_details_message")).getText().toString());
		d.click("btn_theme_details_comment").type("edit_theme_details_comment", "顶一下").click("btn_theme_details_comment_submit").settle(1500);
		assertEquals("顶一下", ((TextView) ((ListView) d.view("list_theme_details_comment")).getChildAt(0)
				.findViewById(R.id.tv_theme_details_comment_list_item_comment)).getText().toString());
		d.click("btn_theme_details_collect").settle(1000);
		assertEquals("收藏成功", d.toast());
		d.click("btn_theme_details_share").dialogItem(0).settle(1000);     // 新浪微博
		assertEquals("分享成功：云币+2", d.toast());
		// Two backs leave the detail and then the list, returning to the 我的 screen whose entries
		// the next steps click.
		d.back().back();

		d.click("rl_person_pinglun").settle(1500);
		assertEquals("我的第一帖", rows(d));
		d.back();

		d.click("rl_person_collection").settle(1500);
		assertEquals("我的第一帖", rows(d));
		d.clickIn("list_theme_page_themes", 1, "container_theme_page_list_item").settle(1500);
		d.click("btn_theme_details_collect").settle(1000);
		assertEquals("取消收藏成功", d.toast());
		d.back().back();
		d.click("rl_person_collection").settle(1500);
		assertEquals("", rows(d));                                        // the unfavoured topic is gone from 我的收藏
	}

	/** A page that failed while the phone was off the network comes with the next 查看更多. */
	@Test
	public void aPageThatFailedToLoadComesWithTheNextLoadMore() throws Exception {
		Driver d = SignIn.asNewUser("13900006042");
		for (int i = 1; i <= 11; i++) {
			post(42, "帖" + i);
		}
		d.click("main_home_rl_wode").settle(1000).click("rl_person_fabu").settle(1500);
		ListView list = (ListView) d.view("list_theme_page_themes");
		// With eleven posts, only ten rows are shown, so the first page ends at 帖2 and 帖1 waits
		// for the next page.
		assertTrue(rows(d).endsWith("帖3|帖2"));
		Server.reachable(false);
		try {
			// The adapter's last position is the load-more row; performClick on a view fetched
			// from the adapter runs its click handler even though that view is not on screen.
			list.getAdapter().getView(list.getCount() - 1, null, list).performClick();   // 查看更多
			d.settle(1500);
		} finally {
			Server.reachable(true);
		}
		// The page that failed while the server was off added no rows.
		assertTrue(rows(d).endsWith("帖3|帖2"));
		list.getAdapter().getView(list.getCount() - 1, null, list).performClick();
		d.settle(1500);
		// The retried page appended 帖1 after the first page.
		assertTrue(rows(d).endsWith("帖2|帖1"));
	}
}
