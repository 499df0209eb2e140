/*
 * Drives the station forms through a Driver for a freshly signed-in user, with a different phone
 * number in each test, and checks each outcome by the toast, the current activity, view contents
 * and the topics StoredTopics holds under SaveSolarPowerStation. The static helpers chain
 * together: newStation opens the form and enters the name and title, completeStation or
 * completeFields fill in the rest, and stationRow and openTopic find a published station in the 周边
 * list and open its detail page, where claims start. A station must be submitted before openTopic
 * can find it, and a form must be on screen before its fields are typed.
 */
package com.alritia.solareb.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alritia.solareb.SignIn;
import com.alritia.solareb.StoredTopics;
import com.alritia.solareb.activitys.MainHomeActivity;

import host.Driver;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** New stations (电站接入), station claims (认领) and the drafts box, from the main screen on. */
@RunWith(RobolectricTestRunner.class)
public class StationFormsTest {

	static String text(Driver d, String id) {
		return ((TextView) d.view(id)).getText().toString();
	}

	/** 电站接入 in the main screen's grid, with the required name and title. */
	static Driver newStation(Driver d, String name, String title) {
		// Position 4 of gv_main_home_more is taken to be the 电站接入 entry; if the grid order
		// changes, the class assertion below fails first.
		d.click("main_home_rl_more").item("gv_main_home_more", 4);
		assertEquals(NewStationActivity.class, d.current().getClass());
		return d.type("edit_nstation_name", name).type("edit_nstation_title", title);
	}

	/** The fields a complete station needs besides name and title; the address from the map. */
	static Driver completeStation(Driver d) {
		// The 500 ms wait lets the map screen come up before the point is typed and submitted.
		d.click("ll_nstation_station_mark").settle(500).type("pick_address_map_point", "天河路100号").click("btn_address_submit");
		return completeFields(d);
	}

	static Driver completeFields(Driver d) {
		d.type("edit_nstation_email", "owner@example.com");
		d.click("ll_nstation_operate_time").dialogButton("positive");
		d.click("ll_nstation_zujian_type").click("btn_ok");
		d.type("edit_nstation_scale", "50").type("edit_nstation_pvpower", "60000").type("edit_nstation_investment_amount", "30")
				.type("edit_nstation_mac_produce", "华为").type("edit_nstation_desc", "屋顶分布式电站");
		return d;
	}

	/** The 电站 list of the 周边 tab, reloaded by paging away and back, then the row of this topic. */
	static View stationRow(Driver d, String title) {
		d.click("main_home_rl_tab00").page("viewpager_theme_page", 1).page("viewpager_theme_page", 0).settle(1500);
		ViewGroup list = (ViewGroup) d.view("list_theme_page_themes");
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView subject = (TextView) row.findViewById(com.alritia.solareb.R.id.tv_theme_page_list_subject);
			// Rows without the subject view are skipped, and only rows currently laid out as
			// children are searched, so a topic below the visible part of the list is not found.
			if (subject != null && subject.getText().toString().equals(title)) {
				return row;
			}
		}
		throw new AssertionError("no row " + title);
	}

	static Driver openTopic(Driver d, String title) {
		// The click goes to the item container inside the row, and the 1500 ms settle lets the
		// detail page load before its class is checked.
		stationRow(d, title).findViewById(com.alritia.solareb.R.id.container_theme_page_list_item).performClick();
		d.settle(1500);
		assertEquals(ThemeDetails.class, d.current().getClass());
		return d;
	}

	/** The claim form's fields besides the name; the address typed through the city picker. */
	static Driver fillClaim(Driver d, String comment) {
		d.type("edit_dianzhan_renling_email", "claim@example.com");
		// Takes position 0 of the state list, which the claim test later expects the detail page
		// to show as 正常发电.
		d.click("container_dianzhan_renling_state").item("list_mul_select", 0).click("btn_ok");
		d.type("edit_dianzhan_renling_zjrl", "50").type("edit_dianzhan_renling_nfdl", "58000")
				.type("edit_dianzhan_renling_nbqcs", "华为").type("edit_dianzhan_renling_zjpp", "隆基")
				.type("edit_dianzhan_renling_comment", comment);
		// Opens the address dialog and then the city picker, whose default city is accepted before
		// the street detail is typed.
		d.click("rl_detail_address_click").click("tv_rooftop_dialog_address_summary");
		return d.click("btn_city_picker_ok").type("edit_rooftop_dialog_address_details", "天河路100号").click("btn_ok");
	}

	@Test
	public void aCompleteStationIsPublishedInTheStationForum() throws Exception {
		Driver d = SignIn.asNewUser("13900008001");
		d.locate(23.129, 113.264, "广东省", "广州市");
		newStation(d, "张三", "天河屋顶电站");
		completeStation(d);
		// Positions 0 and then 1 are clicked, and the stored pvtype is expected to be 2, which is
		// position 1 plus one; the drafts test clicks position 4 and expects 5, shown as 离网.
		d.click("ll_nstation_station_type").item("list_mul_select", 0).item("list_mul_select", 1).click("btn_ok");
		// Position 4 of the province wheel is expected back as pvefficient 5 below.
		d.click("ll_nstation_station_feedback_year").pick("province", 4).click("btn_city_picker_ok");
		// One photo is taken, which is the attachList length of 1 checked below.
		d.click("container_dianzhan_new_take_photo").photo(640, 480);
		d.click("btn_nstation_submit").settle(2000);

		assertEquals("发布成功, 云币 +10", d.toast());
		assertEquals(MainHomeActivity.class, d.current().getClass());
		JSONObject data = StoredTopics.find("SaveSolarPowerStation", "subject", "天河屋顶电站").getJSONObject("data");
		assertEquals("2", data.getString("pvtype"));
		assertEquals("5", data.getString("pvefficient"));
		// The located 广东省 and 广州市 are stored without their 省 and 市 suffixes.
		assertEquals("广东", data.getString("province"));
		assertEquals("广州", data.getString("city"));
		assertEquals(1, data.getJSONArray("attachList").length());
		assertEquals("屋顶分布式电站", ((TextView) stationRow(d, "天河屋顶电站")
				.findViewById(com.alritia.solareb.R.id.tv_theme_page_list_message)).getText().toString());
	}

	@Test
	public void theStationFormsChecks() throws Exception {
		Driver d = newStation(SignIn.asNewUser("13900008002"), "李四", "");
		d.click("btn_nstation_submit");
		assertEquals("信息填写不完整", d.toast());
		assertEquals(NewStationActivity.class, d.current().getClass());

		// Confirming the province and city dialog before choosing a place gives the 请选择省、市信息
		// toast.
		d.type("edit_nstation_title", "石家庄农光互补电站").click("ll_nstation_shengshi").click("btn_ok");
		assertEquals("请选择省、市信息", d.toast());
		// The city picker's default is accepted unchanged, and the assertions below expect it to
		// be stored as 河北 and 石家庄.
		d.click("tv_rooftop_dialog_address_summary").click("btn_city_picker_ok")
				.type("edit_rooftop_dialog_address_details", "长安区光伏路8号").click("btn_ok");
		// Three picked photos reach the limit, so the take-photo entry after them is refused with
		// a toast.
		for (int i = 0; i < 3; i++) {
			d.click("container_dianzhan_new_pick_photo").photo(320, 240);
		}
		d.click("container_dianzhan_new_take_photo");
		assertEquals("一次最多添加3张图片", d.toast());

		// no description, module type ... : kept as a draft, with the typed province and city
		d.click("btn_nstation_submit").settle(2000);
		assertEquals("填写信息已保存，但不完整，请进入个人中心-我的电站，编辑后再提交审核。", d.toast());
		JSONObject t = StoredTopics.find("SaveSolarPowerStation", "subject", "石家庄农光互补电站");
		// An isedit of 1 marks a stored draft; the drafts test expects 0 once the draft is
		// completed and submitted.
		assertEquals("1", t.getString("isedit"));
		assertEquals("河北", t.getJSONObject("data").getString("province"));
		assertEquals("石家庄", t.getJSONObject("data").getString("city"));
	}

	@Test
	public void aClaimFromTheTopicPageShowsAmongItsClaims() throws Exception {
		Driver d = SignIn.asNewUser("13900008003");
		d.locate(23.129, 113.264, "广东省", "广州市");
		// The station is submitted complete first, so it is published and openTopic can find it in
		// the list.
		completeStation(newStation(d, "张三", "番禺渔光互补电站")).click("btn_nstation_submit").settle(2000);
		openTopic(d, "番禺渔光互补电站").click("btn_theme_details_renling");
		assertEquals(DianzhanRenling.class, d.current().getClass());

		d.type("edit_dianzhan_renling_name", "").click("btn_dianzhan_renling_submit");
		assertEquals("信息填写不完整", d.toast());
		d.type("edit_dianzhan_renling_name", "王五");
		fillClaim(d, "已并网发电").click("btn_dianzhan_renling_submit").settle(2000);
		assertEquals("认领成功, 云币 +10", d.toast());

		// Going back and reopening the topic reloads its detail page, which now shows the claim.
		d.back();
		openTopic(d, "番禺渔光互补电站");
		assertEquals("王五", text(d, "tv_theme_details_renling_details_name"));
		assertEquals("正常发电", text(d, "tv_theme_details_renling_details_pvstatus"));
		assertEquals("已并网发电", text(d, "tv_theme_details_renling_details_epc_comment"));
		assertEquals(View.GONE, d.view("btn_theme_details_renling").getVisibility());
	}

	@Test
	public void theDraftsBoxFinishesADraftStationAndADraftClaim() throws Exception {
		Driver d = SignIn.asNewUser("13900008004");
		d.locate(30.274, 120.155, "浙江省", "杭州市");
		completeStation(newStation(d, "赵六", "西湖屋顶电站")).click("btn_nstation_submit").settle(2000);
		// The second station gets only a type and a map point with no typed address, so it is kept
		// as a draft, as the drafts-box count below expects; no toast is checked for it.
		newStation(d, "赵六", "余杭离网电站").click("ll_nstation_station_type").item("list_mul_select", 4)
				.click("btn_ok");
		d.click("ll_nstation_station_mark").settle(500).click("btn_address_submit");
		d.click("btn_nstation_submit").settle(2000);
		openTopic(d, "西湖屋顶电站").click("btn_theme_details_renling").type("edit_dianzhan_renling_name", "钱七");
		// An empty comment leaves the claim incomplete, so it is stored as a draft.
		fillClaim(d, "").click("btn_dianzhan_renling_submit").settle(2000);
		assertEquals("填写信息已保存，但不完整，请进入个人中心-我的认领，编辑后再提交审核。", d.toast());
		d.back();

		// Goes from the personal tab through my claims to the drafts box, whose two lists hold the
		// station draft and the claim draft.
		d.click("main_home_rl_wode").click("rl_person_renling").settle(1000).click("btn_my_theme_switch").settle(1500);
		assertEquals(RenLingGarbageActivity.class, d.current().getClass());
		// The same ListView objects are read again after each submission, so their adapter counts
		// are expected to drop to zero in place.
		ListView stations = (ListView) d.view("list_garbage_dianzhan_nstation");
		ListView claims = (ListView) d.view("list_garbage_renling");
		assertEquals(1, stations.getAdapter().getCount());
		assertEquals(1, claims.getAdapter().getCount());

		d.item("list_garbage_dianzhan_nstation", 0).settle(500);
		assertEquals(NewStationActivityUpdate.class, d.current().getClass());
		assertEquals("余杭离网电站", text(d, "edit_nstation_title"));
		assertEquals("离网", text(d, "tv_station_type"));
		completeFields(d).click("btn_nstation_submit").settle(2000);
		assertEquals("发布成功, 云币 +10", d.toast());
		assertEquals(RenLingGarbageActivity.class, d.current().getClass());
		assertEquals(0, stations.getAdapter().getCount());
		JSONObject t = StoredTopics.find("SaveSolarPowerStation", "subject", "余杭离网电站");
		assertEquals("0", t.getString("isedit"));
		assertEquals("5", t.getJSONObject("data").getString("pvtype"));
		assertEquals("浙江", t.getJSONObject("data").getString("province"));
		assertEquals("120.155", t.getJSONObject("data").getString("lng"));

		d.item("list_garbage_renling", 0).settle(500);
		assertEquals(DianzhanRenlingUpdate.class, d.current().getClass());
		assertEquals("钱七", text(d, "edit_dianzhan_renling_name"));
		d.click("ll_renling_feedback_year").click("btn_city_picker_ok");
		assertEquals("1", text(d, "tv_renling_feedback_year"));
		d.type("edit_dianzhan_renling_comment", "补全后提交").click("btn_dianzhan_renling_submit").settle(2000);
		assertEquals("认领成功, 云币 +10", d.toast());
		assertEquals(0, claims.getAdapter().getCount());

		// openTopic clicks main_home_rl_tab00, so the screen must first be back where that tab is
		// shown.
		d.back().back();
		openTopic(d, "西湖屋顶电站");
		assertEquals("钱七", text(d, "tv_theme_details_renling_details_name"));
	}
}
