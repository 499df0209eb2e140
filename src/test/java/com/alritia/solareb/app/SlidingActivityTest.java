package com.alritia.solareb.app;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.alritia.solareb.GlobalConfig;
import com.alritia.solareb.R;
import com.alritia.solareb.SignIn;
import com.alritia.solareb.Transport;
import com.alritia.solareb.app.fragment.CapitalSubmit;
import com.alritia.solareb.app.fragment.Friends;
import com.alritia.solareb.app.fragment.JiamengSubmit;
import com.alritia.solareb.app.fragment.MainMenu;
import com.alritia.solareb.app.fragment.MyInviteCodeFragment;
import com.alritia.solareb.app.fragment.MyMessage;
import com.alritia.solareb.app.fragment.ProjectSubmit;
import com.alritia.solareb.app.fragment.RequireSubmit;
import com.alritia.solareb.app.fragment.RooftopSubmit;
import com.alritia.solareb.app.fragment.Statistics;
import com.alritia.solareb.app.fragment.ThemePage;
import com.alritia.solareb.app.fragment.ThemeSubmit;
import com.alritia.solareb.net.parser.BaseParserResult;
import com.alritia.solareb.util.MyMainPageReceiver;

import host.Driver;
import host.Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The older main screen. Nothing in the app starts SlidingActivity; its host starts it
 * directly after a login, as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class SlidingActivityTest {

	/** Logs in, then starts SlidingActivity as a fresh process would show it (its start page, 光伏知乎). */
	private static Driver startSliding(String phone) throws Exception {
		Driver d = SignIn.asNewUser(phone);
		// MainMenu keeps the last menu in a static field; a new process starts on 光伏知乎
		MainMenu.mCurMenu = new MainMenu().findMenuById(MainMenu.MENU_ZHIHU);
		return d.start(SlidingActivity.class).settle(1500);
	}

	private static Fragment center(Driver d) {
		return ((FragmentActivity) d.current()).getSupportFragmentManager().findFragmentById(R.id.center_frame);
	}

	private static String text(Driver d, String id) {
		return ((TextView) d.view(id)).getText().toString();
	}

	/** Opens a menu entry and checks that its page is the one in the centre. */
	private static void open(Driver d, String list, int pos, Class<?> page) {
		d.item(list, pos).settle(1000);
		assertEquals(page, center(d).getClass());
	}

	@Test
	public void opensEachMenuEntry() throws Exception {
		Driver d = startSliding("13810200001");
		assertEquals(ThemePage.class, center(d).getClass());
		assertEquals("光伏知乎", text(d, "tv_title"));
		// a swipe to the right on the first tab uncovers the menu
		assertEquals(View.INVISIBLE, d.view("left_frame").getVisibility());
		d.swipe("slidingMenu", 600);
		assertEquals(View.VISIBLE, d.view("left_frame").getVisibility());
		// 我的光伏 starts folded and opens on a tap
		assertEquals(View.GONE, d.view("main_menu_list_mysolareb").getVisibility());
		d.click("ll_my_sunshine_item");
		assertEquals(View.VISIBLE, d.view("main_menu_list_mysolareb").getVisibility());

		open(d, "main_menu_list_profile", 0, ThemePage.class);
		assertEquals("首页", text(d, "tv_title"));
		assertEquals(View.INVISIBLE, d.view("left_frame").getVisibility());
		open(d, "main_menu_list_profile", 2, ThemeSubmit.class);
		assertTrue(text(d, "edit_theme_submit_subject").endsWith("发表了随便说说的内容"));
		open(d, "main_menu_list_mysolareb", 0, RooftopSubmit.class);
		assertEquals("平屋顶", text(d, "tv_rooftop_submit_install_type"));
		open(d, "main_menu_list_mysolareb", 1, RequireSubmit.class);
		open(d, "main_menu_list_mysolareb", 2, JiamengSubmit.class);
		open(d, "main_menu_list_mysolareb", 3, ProjectSubmit.class);
		open(d, "main_menu_list_mysolareb", 4, CapitalSubmit.class);
		assertEquals("个人资金", text(d, "tv_capital_submit_nature"));
		open(d, "main_menu_list_other", 0, MyInviteCodeFragment.class);
		d.settle(1500);
		ListView codes = (ListView) d.view("list_my_invite_code");
		assertTrue(codes.getAdapter().getCount() > 1);
		open(d, "main_menu_list_other", 1, Friends.class);
		assertEquals(View.VISIBLE, d.view("fl_tab01").getVisibility());
		d.settle(1000).item("lv_goods01", 0).longItem("lv_goods01", 0); // the header row opens nothing
		assertEquals(Friends.class, center(d).getClass());
		open(d, "main_menu_list_other", 2, MyMessage.class);
		d.settle(1500);
		assertEquals(View.GONE, d.view("ll_loading").getVisibility());
		open(d, "main_menu_list_other", 3, Statistics.class);
		d.settle(1500);
		assertTrue(text(d, "tv_statistics_count_global").matches("\\d+ 个"));
	}

	/** Codes unticked after 全选 stay unticked when the list scrolls back past the 全选 row. */
	@Test
	public void inviteCodesKeepTheirTicksWhileTheListScrolls() throws Exception {
		String perUser = Server.setStaff("invite.perUser", "40");
		Driver d;
		try {
			d = startSliding("13810200005");
		} finally {
			Server.setStaff("invite.perUser", perUser);
		}
		d.swipe("slidingMenu", 600);
		open(d, "main_menu_list_other", 0, MyInviteCodeFragment.class);
		d.settle(1500).clickIn("list_my_invite_code", 0, "chk_my_invite_code");
		ListView codes = (ListView) d.view("list_my_invite_code");
		d.scroll("list_my_invite_code", 10);
		for (int i = 0; i < codes.getChildCount(); i++) {
			d.clickIn("list_my_invite_code", 10 + i, "chk_my_invite_code");
		}
		// the rows' views come back, recycled, for other rows and for the 全选 row
		d.scroll("list_my_invite_code", 20).scroll("list_my_invite_code", 0).scroll("list_my_invite_code", 10);
		for (int i = 0; i < codes.getChildCount(); i++) {
			assertFalse(((CheckBox) codes.getChildAt(i).findViewById(R.id.chk_my_invite_code)).isChecked());
		}
	}

	/** In this era a form that is sent, or an invite that is not shared, leads back to 首页. */
	@Test
	public void sentFormLeadsBackToHomePage() throws Exception {
		Driver d = startSliding("13810200002");
		d.swipe("slidingMenu", 600).click("ll_my_sunshine_item");
		open(d, "main_menu_list_mysolareb", 2, JiamengSubmit.class);
		d.type("edit_jiameng_submit_name", "李明").type("edit_jiameng_submit_job", "经理")
				.type("edit_jiameng_submit_phone", "13800001111").type("edit_jiameng_submit_email", "lm@example.com")
				.type("edit_jiameng_submit_company_name", "明光能源").type("edit_jiameng_submit_company_address", "杭州市西湖区")
				.type("edit_jiameng_submit_agency_advantage", "本地渠道多").type("edit_jiameng_submit_register_capital", "500万");
		d.click("btn_jiameng_submit");
		assertEquals("信息填写不完整", d.toast()); // no agency region yet
		d.click("container_jiameng_submit_agency_region").pick("province", 10).pick("city", 1).click("btn_city_picker_ok");
		d.click("btn_jiameng_submit").settle(2000);
		assertEquals("发布成功, 云币 +5", d.toast());
		assertEquals(ThemePage.class, center(d).getClass());
		assertEquals("首页", text(d, "tv_title"));

		open(d, "main_menu_list_other", 0, MyInviteCodeFragment.class);
		d.settle(1500).click("btn_my_invite_code_share");
		assertEquals("请选择需要分享的邀请码", d.toast());
		d.click("btn_my_invite_code_noshare").settle(500);
		assertEquals("首页", text(d, "tv_title"));
	}

	/** The counts the server keeps reach the menu's badges when the push broadcast arrives. */
	@Test
	public void menuBadgesShowNewFollowersAndMessages() throws Exception {
		SignIn.asNewUser("13810200004");
		String other = GlobalConfig.user.userId;
		Driver.freshInstall(); // this user's own phone
		Driver d = startSliding("13810200003");
		String me = GlobalConfig.user.userId;
		d.swipe("slidingMenu", 600).broadcast(MyMainPageReceiver.ACTION_NAME).settle(1500);
		assertEquals(View.GONE, badge(d, 1).getVisibility());
		assertEquals(View.GONE, badge(d, 2).getVisibility());

		// the other user, on the other phone, follows and writes to this one
		GlobalConfig.user.userId = other;
		assertEquals(0, ok(Transport.getInstance().addFriend(me)));
		assertEquals(0, ok(Transport.getInstance().addMessageInfo("你好，想了解屋顶光伏", me, "")));
		GlobalConfig.user.userId = me;

		d.broadcast(MyMainPageReceiver.ACTION_NAME).settle(1500);
		assertEquals("1", badge(d, 1).getText().toString());
		assertEquals("1", badge(d, 2).getText().toString());
		open(d, "main_menu_list_other", 2, MyMessage.class);
		d.settle(1500);
		ListView chats = (ListView) d.view("lv_contact_list");
		View row = chats.getAdapter().getView(0, null, chats);
		assertEquals("用户0004", ((TextView) row.findViewById(R.id.tv_contact_item_name)).getText().toString());
		assertEquals("你好，想了解屋顶光伏", ((TextView) row.findViewById(R.id.tv_contact_item_message)).getText().toString());
	}

	private static TextView badge(Driver d, int row) {
		ListView other = (ListView) d.view("main_menu_list_other");
		return (TextView) other.getChildAt(row).findViewById(R.id.menu_item_name_desc);
	}

	private static int ok(BaseParserResult res) throws Exception {
		return res.data.getInt("ErrCode");
	}
}
