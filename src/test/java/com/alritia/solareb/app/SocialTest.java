/*
 * Robolectric tests of the social screens: the conversation list and chat, the 我的 tab and its
 * rows, the profile editor, friends and fans, invites, coin records, QR sharing and invite codes.
 * Each test signs in through SignIn. Server-side actions by the second account go through as(),
 * which switches GlobalConfig's userId for one Transport call and always restores it. List
 * contents are checked with rows(), which asks each adapter to draw every row and keeps only the
 * texts that would be visible.
 */
package com.alritia.solareb.app;

import android.app.DatePickerDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.TextView;

import com.alritia.solareb.GlobalConfig;
import com.alritia.solareb.R;
import com.alritia.solareb.SignIn;
import com.alritia.solareb.Transport;
import com.alritia.solareb.activitys.CommonWebActivity;
import com.alritia.solareb.activitys.FaXianFragmentTest;
import com.alritia.solareb.activitys.MainHomeActivity;
import com.alritia.solareb.activitys.MessageListActivity;
import com.alritia.solareb.activitys.QrCodeShareActivity;
import com.alritia.solareb.bean.Intention;
import com.alritia.solareb.net.parser.BaseParserResult;
import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

import host.Driver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Messages, the 我的 tab, friends and coins. Two accounts: the other user signs in first
 * on "another phone" (Driver.freshInstall), and later acts through the app's own Transport calls
 * made from the test with that user's id.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {

	/** Signs in a user on a fresh phone; returns its user id (the Driver is done with). */
	private static String otherUser(String phone) throws Exception {
		// The id is read before freshInstall. Callers also read the other user's nickname right
		// after this returns, before the next sign-in replaces GlobalConfig.user.
		SignIn.asNewUser(phone);
		String id = GlobalConfig.user.userId;
		Driver.freshInstall();
		return id;
	}

	/** The other user's action through the app's Transport, made with that user's id. */
	private static BaseParserResult as(String userId, Callable<BaseParserResult> call) throws Exception {
		String me = GlobalConfig.user.userId;
		GlobalConfig.user.userId = userId;
		try {
			BaseParserResult res = call.call();
			// A transport failure (code below 0) is retried up to five more times, 300 ms apart,
			// so there are at most six calls.
			for (int i = 0; i < 5 && res.code < 0; i++) {
				Thread.sleep(300);
				res = call.call();
			}
			// Only an accepted call passes; the finally block restores the signed-in user's id
			// even when this assertion fails.
			assertEquals(0, res.data.getInt("ErrCode"));
			return res;
		} finally {
			GlobalConfig.user.userId = me;
		}
	}

	/** The texts of the view textId in every row of the list listId, as its adapter draws them. */
	private static List<String> rows(Driver d, String listId, String textId) {
		AdapterView<?> list = (AdapterView<?>) d.view(listId);
		Adapter a = list.getAdapter();
		// The id is looked up by name in the app's package, so callers can pass the same strings
		// that Driver.view takes.
		int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(textId, "id", "com.alritia.solareb");
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < a.getCount(); i++) {
			// Each row is drawn fresh from the adapter, so rows scrolled out of sight are counted
			// too.
			View row = a.getView(i, null, list), v = row.findViewById(id);
			boolean shown = v instanceof TextView;
			// A text counts only if it and every parent up to the row are VISIBLE; a hidden
			// unread-count badge therefore gives no entry at all, and a missing view gives none
			// either.
			for (View p = v; shown && p != row; p = (View) p.getParent()) shown = p.getVisibility() == View.VISIBLE;
			if (shown) out.add(((TextView) v).getText().toString());
		}
		return out;
	}

	private static int background(Driver d, String id) {
		// The drawable resource the background was created from, which is compared against the
		// app's R.drawable ids.
		return shadowOf(d.view(id).getBackground()).getCreatedFromResId();
	}

	@Test
	public void conversationListShowsThePeerOpensTheChatAndLongPressDeletes() throws Exception {
		String b = otherUser("13910090011");
		String bName = GlobalConfig.user.nickname;
		Driver d = SignIn.asNewUser("13910090012");
		final String a = GlobalConfig.user.userId;
		as(b, () -> Transport.getInstance().addMessageInfo("你好，我是B", a, ""));

		d.click("main_home_rl_xiaoxi").settle(1500);
		assertEquals(List.of(bName), rows(d, "lv_contact_list", "tv_contact_item_name"));
		assertEquals(List.of("你好，我是B"), rows(d, "lv_contact_list", "tv_contact_item_message"));
		// One unread message from the other user is shown as the count 1.
		assertEquals(List.of("1"), rows(d, "lv_contact_list", "tv_contact_item_count"));
		d.item("lv_contact_list", 0).settle(1000);
		assertTrue(d.current() instanceof MessageActivity);
		assertEquals(bName, ((TextView) d.view("tv_title")).getText().toString());
		d.back().settle(1000);

		d.click("main_home_rl_wode").settle(1500).click("rl_setting_message").settle(1500);
		assertTrue(d.current() instanceof MessageListActivity);
		assertEquals(List.of(bName), rows(d, "lv_contact_list", "tv_contact_item_name"));
		assertEquals(List.of(), rows(d, "lv_contact_list", "tv_contact_item_count")); // read now
		// A long press asks for confirmation; the positive button deletes the chat on the server
		// as well, since the 消息 tab is empty afterwards too.
		d.longItem("lv_contact_list", 0).dialogButton("positive").settle(1000);
		assertEquals("删除聊天成功", d.toast());
		assertEquals(0, ((AdapterView<?>) d.view("lv_contact_list")).getCount());
		d.back().click("main_home_rl_xiaoxi").settle(1500);
		assertEquals(0, ((AdapterView<?>) d.view("lv_contact_list")).getCount());
	}

	@Test
	public void chatShowsTheHistorySendsRefusesAnEmptyMessageAndCopies() throws Exception {
		String b = otherUser("13910090021");
		Driver d = SignIn.asNewUser("13910090022");
		final String a = GlobalConfig.user.userId;
		as(b, () -> Transport.getInstance().addMessageInfo("第一句", a, ""));
		as(b, () -> Transport.getInstance().addMessageInfo("第二句", a, ""));

		d.click("main_home_rl_xiaoxi").settle(1500).item("lv_contact_list", 0).settle(1000);
		// Received messages are drawn on the left, oldest first.
		assertEquals(List.of("第一句", "第二句"), rows(d, "lv_message_list", "tv_message_item_left_msg"));
		// The sent text is trimmed, and the input is cleared after it is sent.
		d.type("et_message_send", "  收到  ").click("btn_message_send").settle(1000);
		assertEquals(List.of("收到"), rows(d, "lv_message_list", "tv_message_item_right_msg"));
		assertEquals("", ((TextView) d.view("et_message_send")).getText().toString());

		// A blank message reaches the server, which refuses it with code 2; the list keeps its
		// three rows, two received and one sent.
		d.advance(1000).type("et_message_send", "   ").click("btn_message_send").settle(1000);
		assertEquals("获取失败：2, 消息为空", d.toast());
		assertEquals(View.GONE, d.view("ll_loading").getVisibility());
		assertEquals(3, ((AdapterView<?>) d.view("lv_message_list")).getCount());

		// Long-pressing a received message and confirming copies its text to the clipboard.
		d.longClick("tv_message_item_left_msg").dialogButton("positive");
		ClipboardManager cb = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("第一句", cb.getPrimaryClip().getItemAt(0).getText().toString());

		d.back().settle(1500).item("lv_contact_list", 0).settle(1000); // the server kept the sent one, newest last
		assertEquals(List.of("收到"), rows(d, "lv_message_list", "tv_message_item_right_msg"));
		assertEquals(3, ((AdapterView<?>) d.view("lv_message_list")).getCount());
	}

	@Test
	public void woDeTabShowsTheProfileCountsSavesTheAvatarAndOpensEachRow() throws Exception {
		String b = otherUser("13910090031");
		Driver d = SignIn.asNewUser("13910090032");
		final String a = GlobalConfig.user.userId;
		as(b, () -> Transport.getInstance().addFriend(a));
		d.click("main_home_rl_wode").settle(1500);
		assertEquals(GlobalConfig.user.nickname, ((TextView) d.view("tv_personal_info_nickname")).getText().toString());
		// The follow made beforehand shows up as one fan; a new account starts with 20 coins.
		assertEquals("1", ((TextView) d.view("tv_fensi_num")).getText().toString());
		assertEquals("20", ((TextView) d.view("tv_setting_yunbi_no")).getText().toString());

		// Taking a photo and picking one each end with a save toast; the chooser stays open
		// between the two.
		d.click("iv_personal_info_figure").click("btn_personal_take_photo").photo(640, 480).crop().settle(1000);
		assertEquals("保存成功", d.toast());
		d.click("btn_personal_pick_photo").photo(480, 640).crop().settle(1000); // the chooser is still up
		assertEquals("保存成功", d.toast());
		d.click("btn_personal_photo_cancle").click("rl_personal_info_edit").back().settle(1500); // 我的 loads again
		assertTrue(GlobalConfig.user.figure.startsWith("http://api.sunport.example/img/"));
		assertNotNull(((android.widget.ImageView) d.view("iv_personal_info_figure")).getDrawable());

		// Each pair is the view to tap and the simple name of the activity that tap must open.
		String[][] rows = { { "rl_setting_message", "MessageListActivity" }, { "rl_setting_yunbi", "JifenRecord" },
				{ "rl_setting_yunyou", "FriendsActivity" }, { "iv_personal_2share", "QrCodeShareActivity" },
				{ "rl_personal_info_edit", "PersonalEdit" }, { "btn_personal_setting", "SettingActivity" },
				{ "rl_person_renling", "MyTheme" }, { "rl_person_wuding", "MyTheme" }, { "rl_person_xiangmu", "MyTheme" },
				{ "rl_person_gongqiu", "MyTheme" }, { "rl_person_fabu", "MyTheme" }, { "rl_person_pinglun", "MyTheme" },
				{ "rl_person_collection", "MyTheme" }, { "rl_person_haoyou", "FriendsFansListActivity" },
				{ "rl_person_fensi", "FriendsFansListActivity" }, { "rl_person_guanzhu", "FriendsFansListActivity" },
				{ "rl_person_invitecode", "CommonWebActivity" } };
		for (String[] r : rows) {
			d.click(r[0]).settle(500);
			// The tapped id is the assertion message, so a failure names the row.
			assertEquals(r[0], r[1], d.current().getClass().getSimpleName());
			d.back().settle(500);
			assertTrue(r[0], d.current() instanceof MainHomeActivity);
		}
	}

	@Test
	public void personalEditLoadsTheFieldsAndSavesTheChange() throws Exception {
		Driver d = SignIn.asNewUser("13910090041");
		String before = GlobalConfig.user.nickname;
		d.click("main_home_rl_wode").settle(1500).click("rl_personal_info_edit").settle(1000);
		assertEquals(before, ((TextView) d.view("edit_personal_edit_name")).getText().toString());
		assertEquals("13910090041", ((TextView) d.view("tv_personal_edit_phone")).getText().toString());

		// An empty nickname is refused and the editor stays open.
		d.type("edit_personal_edit_name", "").click("btn_personal_edit_save").settle(500);
		assertEquals("请填写昵称", d.toast());
		assertTrue(d.current() instanceof PersonalEdit);

		d.click("container_personal_edit_birthday").date(1990, 8, 1).dialogButton("positive");
		d.type("edit_personal_edit_email", "lao.wang@mail.pv.example");
		d.type("edit_personal_edit_name", "光伏老王").click("btn_personal_edit_save").settle(1500);
		assertTrue(d.current() instanceof MainHomeActivity);
		assertEquals("光伏老王", ((TextView) d.view("tv_personal_info_nickname")).getText().toString());
		d.click("rl_personal_info_edit").settle(1000);
		assertEquals("光伏老王", ((TextView) d.view("edit_personal_edit_name")).getText().toString());
		assertEquals("lao.wang@mail.pv.example", ((TextView) d.view("edit_personal_edit_email")).getText().toString());
		// 我的 loaded the birthday again as the server sends it; the picker opens on it
		assertEquals("1990-08-01", ((TextView) d.view("tv_personal_edit_birthday")).getText().toString());
		d.click("container_personal_edit_birthday");
		DatePicker picker = ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
		// DatePicker months are zero-based, so the stored month 08 is read back as 7.
		assertEquals(List.of(1990, 7, 1), List.of(picker.getYear(), picker.getMonth(), picker.getDayOfMonth()));
	}

	@Test
	public void friendsFansAndFollowsListSearchFollowFollowBackAndDelete() throws Exception {
		final String b = otherUser("13910090051");
		String bName = GlobalConfig.user.nickname;
		Driver d = SignIn.asNewUser("13910090052");
		final String a = GlobalConfig.user.userId;
		d.click("main_home_rl_wode").settle(1500).click("rl_setting_yunyou").settle(1000).click("tv_focuson").settle(1000);
		assertTrue(rows(d, "lv_goods03", "tv_focuson_item_name").contains(bName));
		d.type("et_input_search", "   ").click("btn_input_search").settle(500); // blank: nothing is asked
		assertTrue(rows(d, "lv_goods03", "tv_focuson_item_name").size() >= 1);
		d.type("et_input_search", bName).click("btn_input_search").settle(1000);
		assertEquals(List.of(bName), rows(d, "lv_goods03", "tv_focuson_item_name"));
		// Following from the search result removes that row from the list.
		d.clickIn("lv_goods03", 0, "tv_focuson_item_accept").settle(1000);
		assertEquals("您已经关注成功，等待其确认就是好友啦!", d.toast());
		assertEquals(0, ((AdapterView<?>) d.view("lv_goods03")).getCount());

		as(b, () -> Transport.getInstance().addFriend(a)); // B follows back: now friends
		d.back().click("rl_setting_yunyou").settle(1000); // opened again after a search: friends tab
		assertEquals(List.of(bName), rows(d, "lv_goods01", "tv_friend_item_name"));
		d.item("lv_goods01", 0).longItem("lv_goods01", 0); // the header row opens nothing
		assertTrue(d.current() instanceof FriendsActivity);
		// Row 0 is the header, so row 1 is the first friend.
		d.longItem("lv_goods01", 1);
		d.dialogButton("positive").settle(1000);
		assertEquals("删除好友成功", d.toast());
		assertEquals(List.of(), rows(d, "lv_goods01", "tv_friend_item_name"));

		d.click("tv_fans").settle(1000); // B still follows A: a fan to follow back
		assertEquals(List.of(bName), rows(d, "lv_goods02", "tv_fans_item_name"));
		d.clickIn("lv_goods02", 0, "tv_fans_item_accept").settle(1000);
		assertEquals("关注成功", d.toast());
		d.back().click("rl_person_haoyou").settle(1000);
		assertEquals("我的好友", ((TextView) d.view("tv_title")).getText().toString());
		assertEquals(List.of(bName), rows(d, "lv_goods01", "tv_friend_item_name"));
		d.back().click("rl_person_fensi").settle(1000);
		// Following back turns the fan into a friend, so the fans list is left empty.
		assertEquals(List.of(), rows(d, "lv_goods01", "tv_fans_item_name"));

		as(a, () -> Transport.getInstance().delFriend(b)); // 我的关注 lists whom A may follow
		d.back().click("rl_person_guanzhu").settle(1000);
		int row = rows(d, "lv_goods01", "tv_focuson_item_name").indexOf(bName);
		// The row is scrolled into view before the button inside it is tapped.
		d.scroll("lv_goods01", row).clickIn("lv_goods01", row, "tv_focuson_item_accept").settle(1000);
		assertEquals("您已经关注成功，等待其确认就是好友啦!", d.toast());
		assertFalse(rows(d, "lv_goods01", "tv_focuson_item_name").contains(bName));
	}

	@Test
	public void friendDetailFollowsUnfollowsMessagesAndOpensThePosts() throws Exception {
		final String b = otherUser("13910090061");
		String bName = GlobalConfig.user.nickname;
		Driver d = SignIn.asNewUser("13910090062");
		final String a = GlobalConfig.user.userId;
		// Both users follow each other, which makes them friends.
		as(a, () -> Transport.getInstance().addFriend(b));
		as(b, () -> Transport.getInstance().addFriend(a));
		d.click("main_home_rl_wode").settle(1500).click("rl_setting_yunyou").settle(1000);
		d.item("lv_goods01", 1).settle(1000);
		assertTrue(d.current() instanceof FriendDetailActivity);
		assertEquals(bName + " 的资料", ((TextView) d.view("tv_title")).getText().toString());
		// The button's background tells the state apart: exfocused for mutual, focused for a
		// one-way follow, addfocus for no follow.
		assertEquals(R.drawable.friend_detail_exfocused, background(d, "btn_friend_info_focus"));
		d.click("btn_friend_info_focus").settle(500); // mutual: nothing to do
		assertEquals(R.drawable.friend_detail_exfocused, background(d, "btn_friend_info_focus"));

		as(b, () -> Transport.getInstance().delFriend(a)); // B unfollows meanwhile
		d.back().item("lv_goods01", 1).settle(1000);
		assertEquals(R.drawable.friend_detail_focused, background(d, "btn_friend_info_focus"));
		d.click("btn_friend_info_focus").settle(1000); // unfollow
		assertEquals(R.drawable.friend_detail_addfocus, background(d, "btn_friend_info_focus"));
		d.click("btn_friend_info_focus").settle(1000); // follow again
		assertEquals(R.drawable.friend_detail_focused, background(d, "btn_friend_info_focus"));
		as(b, () -> Transport.getInstance().addFriend(a));
		d.back().click("tv_focuson").settle(1000).click("tv_friends").settle(1000); // B is a friend again
		assertEquals(List.of(bName), rows(d, "lv_goods01", "tv_friend_item_name"));
		d.item("lv_goods01", 1).settle(1000);

		d.click("btn_friend_info_chat").settle(1000);
		assertTrue(d.current() instanceof MessageActivity);
		assertEquals(bName, ((TextView) d.view("tv_title")).getText().toString());
		GlobalConfig.user.userId = b;
		// Eleven posts made as the other user, one more than the first page shows.
		for (int i = 1; i <= 11; i++) FaXianFragmentTest.post(42, "B的话题" + i);
		GlobalConfig.user.userId = a;
		d.back().click("rl_friend_detail_fabu").settle(1000);
		assertEquals("MyTheme", d.current().getClass().getSimpleName());
		assertEquals("好友发布的话题", ((TextView) d.view("tv_title")).getText().toString());
		assertEquals(10, rows(d, "list_theme_page_themes", "tv_theme_page_list_subject").size());
		d.scroll("list_theme_page_themes", 10).drag("list_theme_page_themes", -400).settle(1000); // load more: the friend's next page
		List<String> posts = rows(d, "list_theme_page_themes", "tv_theme_page_list_subject");
		// Loading more brings the total to 11, with the oldest post last.
		assertEquals(List.of(11, "B的话题1"), List.of(posts.size(), posts.get(posts.size() - 1)));
	}

	@Test
	public void invitesFromTheContactsBySmsAndThroughQqAndWechat() throws Exception {
		Driver d = SignIn.asNewUser("13910090071");
		// Two contacts are added to the device before the contact list is opened.
		d.contact("张三", "13812345678").contact("李四", "13987654321");
		d.click("main_home_rl_wode").settle(1500).click("rl_setting_yunyou").settle(1000).click("rl_tongxunlu").settle(1000);
		assertEquals(List.of("张三", "李四"), rows(d, "lv_goods01", "phone_item_nickname"));
		d.clickIn("lv_goods01", 1, "phone_item_yaoqin");
		Intent sms = d.outside.get(d.outside.size() - 1);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// The SMS invite goes to the tapped contact's number, with the invite text as its body.
		assertEquals("smsto:13987654321", sms.getDataString());
		assertEquals(d.current().getString(R.string.friend_invite), sms.getStringExtra("sms_body"));

		d.back().click("rl_qq").click("rl_wechat");
		// The share content set for QQ and WeChat is read from the same Umeng service descriptor.
		UMSocialService umeng = UMServiceFactory.getUMSocialService("com.alritia.solareb.umeng.share", RequestType.SOCIAL);
		for (SHARE_MEDIA m : new SHARE_MEDIA[] { SHARE_MEDIA.QQ, SHARE_MEDIA.WEIXIN }) {
			assertEquals(d.current().getString(R.string.friend_invite_title), umeng.shareContents.get(m).title);
			assertEquals("http://app.shareapp.example", umeng.shareContents.get(m).targetUrl);
		}
		assertTrue(d.current() instanceof FriendsActivity);
	}

	@Test
	public void coinRecordsComeByPageWithEarnedAndSpentAndTheRules() throws Exception {
		Driver d = SignIn.asNewUser("13910090081");
		String me = GlobalConfig.user.userId;
		// Ten earning records come from ten submitted intentions.
		for (int i = 0; i < 10; i++) as(me, () -> Transport.getInstance().submitIntention(new Intention()));
		// setStaff returns the rule it replaces, which the finally block puts back. The new rule
		// gives an amount and a reason, read back below as 扣除5云币 and 兑换现金.
		String rule = host.Server.setStaff("points.SaveIntention", "-5|兑换现金");
		try {
			as(me, () -> Transport.getInstance().submitIntention(new Intention()));
		} finally {
			host.Server.setStaff("points.SaveIntention", rule);
		}
		d.click("main_home_rl_wode").settle(1500).click("rl_setting_yunbi").settle(1500);
		assertEquals("共获得65个云币", ((TextView) d.view("tv_jifen_record_total")).getText().toString());
		List<String> values = rows(d, "list_jifen_record", "tv_jifen_record_list_item_value");
		// The first page shows 10 of the 12 records, newest first: the deduction, then the
		// earnings.
		assertEquals(10, values.size());
		assertEquals("扣除5云币", values.get(0));
		assertEquals("兑换现金", rows(d, "list_jifen_record", "tv_jifen_record_list_item_reason").get(0));
		((View) d.view("xlistview_footer_content").getParent()).performClick();
		d.settle(1500);
		values = rows(d, "list_jifen_record", "tv_jifen_record_list_item_value");
		assertEquals(12, values.size());
		// The last of the 12 is the 20 coins the account started with.
		assertEquals("增加20云币", values.get(11));

		d.click("btn_jifen_record_ruler");
		String rules = ((TextView) d.view("tv_jifen_ruler")).getText().toString();
		assertTrue(rules, rules.startsWith("云币规则："));
		d.click("btn_ok");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void qrCodePageSharesThroughTheChooserAndCloses() throws Exception {
		Driver d = SignIn.asNewUser("13910090091");
		d.click("main_home_rl_wode").settle(1500).click("iv_personal_2share");
		assertTrue(d.current() instanceof QrCodeShareActivity);
		d.click("qrcode_2share");
		android.app.AlertDialog chooser = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(chooser.isShowing());
		assertTrue(chooser.getListView().getCount() > 0);
		// Choosing an item closes the share chooser.
		d.dialogItem(3);
		assertFalse(chooser.isShowing());
		d.click("qrcode_2close");
		assertTrue(d.current() instanceof MainHomeActivity);
	}

	@Test
	public void inviteCodesShareTheTickedOnesAndYunFriendsOpensTheChat() throws Exception {
		final String b = otherUser("13910090101");
		String bName = GlobalConfig.user.nickname;
		Driver d = SignIn.asNewUser("13910090102");
		final String a = GlobalConfig.user.userId;
		d.start(MyInviteCode.class).settle(1500);
		List<String> codes = rows(d, "list_my_invite_code", "tv_my_invite_code");
		// Row 0 is the 特权码 header; the real codes follow it.
		assertEquals("特权码", codes.get(0));
		assertTrue(codes.size() > 1);
		d.click("btn_my_invite_code_share");
		// Sharing needs at least one ticked code first.
		assertEquals("请选择需要分享的特权码", d.toast());
		d.clickIn("list_my_invite_code", 0, "chk_my_invite_code").click("btn_my_invite_code_share");
		assertTrue(ShadowDialog.getLatestDialog().isShowing()); // the share chooser
		d.dialogItem(0);
		d.click("yunbi_rule").settle(500);
		assertEquals("JifenRuler", d.current().getClass().getSimpleName());
		d.back().click("yunbi_detail").settle(1000);
		assertTrue(d.current() instanceof JifenRecord);
		d.back().click("btn_my_invite_code_noshare");
		assertTrue(d.current() instanceof MainHomeActivity);

		as(a, () -> Transport.getInstance().addFriend(b));
		as(b, () -> Transport.getInstance().addFriend(a));
		d.start(YunFriendsActivity.class).settle(1000);
		assertEquals(List.of(bName), rows(d, "lv_goods01", "tv_friend_item_name"));
		// Row 0 is the header, so row 1 is the friend, and tapping it opens the chat.
		d.item("lv_goods01", 1).settle(1000);
		assertTrue(d.current() instanceof MessageActivity);
		assertEquals(bName, ((TextView) d.view("tv_title")).getText().toString());
	}
}
