/*
 * Drives each form in the main screen's grid as a freshly signed-up user: it fills the fields,
 * answers the dialogs, pickers and photo requests, submits, and then checks the record the server
 * stored. open signs in and reaches the form, and saved waits for the submission and fetches what
 * was stored. The tests call open first, then the form's inputs, then saved. The validation tests
 * instead submit after each added field to check the toast order and that nothing is stored. Each
 * test signs in with its own phone number.
 */
package com.alritia.solareb.app;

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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The forms of the main screen's grid: 我有屋顶, 我有项目, 我有资金, 我要O2O and 供求发布. */
@RunWith(RobolectricTestRunner.class)
public class SubmitFormsTest {

	/**
	 * Signs up a new user, taps item gridItem of the grid behind main_home_rl_more, and fails
	 * unless the top activity's class is exactly form, so a subclass would not pass.
	 */
	static Driver open(String phone, int gridItem, Class<?> form) throws Exception {
		Driver d = SignIn.asNewUser(phone);
		d.click("main_home_rl_more").item("gv_main_home_more", gridItem);
		assertEquals(form, d.current().getClass());
		return d;
	}

	static String text(Driver d, String id) {
		return ((TextView) d.view(id)).getText().toString();
	}

	static JSONObject saved(Driver d, String kind, String field, String value) throws Exception {
		d.settle(2000);
		assertTrue(d.toast(), d.toast().startsWith("发布成功, 云币 +"));
		assertEquals(MainHomeActivity.class, d.current().getClass());
		return StoredTopics.find(kind, field, value).getJSONObject("data");
	}

	@Test
	public void rooftopIntentionWithAddressInstallAndPhoto() throws Exception {
		Driver d = open("13900007301", 0, RooftopSubmitActivity.class);
		d.type("edit_rooftop_submit_phone", "13912345678").type("edit_rooftop_submit_name", "王先生")
				.type("edit_rooftop_submit_email", "wang@example.com");
		d.click("container_rooftop_submit_address").click("tv_rooftop_dialog_address_summary");
		d.pick("province", 9).pick("city", 0).click("btn_city_picker_ok");
		d.type("edit_rooftop_dialog_address_details", "江宁区科学园88号").click("btn_ok");
		assertEquals("江苏省南京市江宁区科学园88号", text(d, "tv_rooftop_submit_address"));
		d.click("container_rooftop_submit_install").type("edit_rooftop_dialog_install_area", "350")
				.pick("spn_rooftop_dialog_install_type", 2).click("btn_ok");
		assertEquals("350平方米", text(d, "tv_rooftop_submit_install_area"));
		d.type("tv_rooftop_submit_purpose_propertyownership", "自有产权").type("et_rooftop_submit_purpose_message", "厂房屋顶想装光伏");
		d.click("iv_rooftop_submit_add_pic").click("btn_personal_take_photo").photo(640, 480);
		d.click("btn_rooftop_submit_submit");

		// The record is found by the contact phone typed into the form, not by the phone used to
		// sign in.
		JSONObject data = saved(d, "SaveIntention", "phoneId", "13912345678");
		assertEquals("王先生", data.getString("name"));
		assertEquals("江苏省", data.getString("province"));
		assertEquals("南京市", data.getString("city"));
		assertEquals("江宁区科学园88号", data.getString("address"));
		assertEquals("350", data.getString("acreage"));
		assertEquals("彩钢瓦屋顶", data.getString("fixType"));
		assertEquals("自有产权", data.getString("property"));
		assertEquals("厂房屋顶想装光伏", data.getString("message"));
		assertEquals(1, data.getJSONArray("attachList").length());
	}

	@Test
	public void rooftopChecksEachFieldInTurn() throws Exception {
		Driver d = open("13900007302", 0, RooftopSubmitActivity.class);
		d.click("btn_rooftop_submit_submit");
		// Each refused submit names only the first missing field, in the order phone, contact,
		// email, address, install area, message.
		assertEquals("请输入联系电话", d.toast());
		d.type("edit_rooftop_submit_phone", "13912340000").click("btn_rooftop_submit_submit");
		assertEquals("请输入联系人", d.toast());
		d.type("edit_rooftop_submit_name", "王先生").click("btn_rooftop_submit_submit");
		assertEquals("请输入邮箱", d.toast());
		d.type("edit_rooftop_submit_email", "wang@example.com").click("btn_rooftop_submit_submit");
		assertEquals("请输入联系地址", d.toast());
		d.click("container_rooftop_submit_address").click("btn_ok").click("btn_rooftop_submit_submit");
		assertEquals("请输入联系地址", d.toast()); // OK with nothing picked leaves the address empty
		// Confirming the wheels untouched still fills the address, so the next toast moves on to
		// the install area.
		d.click("container_rooftop_submit_address").click("tv_rooftop_dialog_address_summary").click("btn_city_picker_ok").click("btn_ok");
		d.click("btn_rooftop_submit_submit");
		assertEquals("请输入安装面积", d.toast());
		d.click("container_rooftop_submit_install").click("btn_ok");
		assertEquals("请输入安装面积", d.toast());
		d.type("edit_rooftop_dialog_install_area", "120").click("btn_ok").click("btn_rooftop_submit_submit");
		assertEquals("请输入意向信息", d.toast());
		// Spaces alone count as no message.
		d.type("et_rooftop_submit_purpose_message", "   ").click("btn_rooftop_submit_submit");
		assertEquals("请输入意向信息", d.toast());
		// None of the refused attempts left a stored record.
		assertNull(StoredTopics.find("SaveIntention", "phoneId", "13912340000"));
	}

	@Test
	public void projectWithPickersAndPhoto() throws Exception {
		Driver d = open("13900007303", 1, ProjectSubmitActivity.class);
		d.type("edit_project_submit_name", "盐城农光互补项目").type("edit_project_submit_address", "江苏盐城")
				.type("edit_project_submit_owner", "某农业公司").type("edit_project_submit_total_scale", "20")
				.type("edit_project_submit_current_scale", "10").type("edit_project_submit_contact", "赵工")
				.type("edit_project_submit_phone", "13600002222").type("edit_project_submit_office_phone", "02588886666")
				.type("edit_project_submit_email", "zhao@example.com");
		d.click("btn_project_submit");
		assertEquals("信息填写不完整", d.toast()); // the four pickers are still empty
		// Rows map to codes one above their position: status row 1 is stored as "2" and nature row
		// 1 as "2".
		d.click("container_project_submit_status").item("list_mul_select", 1).click("btn_ok");
		// Mode row 0 starts ticked, so tapping row 2 yields both names and pvMode "1,3" (row 0 →
		// 1, row 2 → 3).
		d.click("container_project_submit_mode").item("list_mul_select", 2).click("btn_ok");
		// Confirming with no tap keeps the preselected first row, stored as cooperation "1".
		d.click("container_project_submit_cooperation").click("btn_ok");
		d.click("container_project_submit_nature").item("list_mul_select", 1).click("btn_ok");
		assertEquals("地面电站,农光互补", text(d, "tv_project_submit_mode"));
		d.click("iv_project_submit_add_pic").click("btn_personal_pick_photo").photo(800, 600);
		d.click("btn_project_submit");

		JSONObject data = saved(d, "SaveProject", "pvNames", "盐城农光互补项目");
		// The form stores the contact phone as subject and the office phone as tels.
		assertEquals("13600002222", data.getString("subject"));
		assertEquals("2", data.getString("projectStatus"));
		assertEquals("1,3", data.getString("pvMode"));
		assertEquals("1", data.getString("cooperation"));
		assertEquals("2", data.getString("nature"));
		assertEquals("02588886666", data.getString("tels"));
		assertEquals(1, data.getJSONArray("attachList").length());
	}

	@Test
	public void capitalWithNatureAndModeRefusedWhileAFieldIsBlank() throws Exception {
		Driver d = open("13900007304", 2, CapitalSubmitActivity.class);
		d.type("edit_capital_submit_contact", "李女士").type("edit_capital_submit_phone", "13700001111")
				.type("edit_capital_submit_email", "li@example.com").type("edit_capital_submit_address", "上海市浦东新区")
				.type("edit_capital_submit_total_scale", "5000").type("edit_capital_submit_other", "  ");
		// Nature row 2 is stored as "3".
		d.click("container_capital_submit_nature").item("list_mul_select", 2).click("btn_ok");
		// Mode row 0 starts ticked as in the project form, so this tap empties the mode.
		d.click("container_capital_submit_mode").item("list_mul_select", 0).click("btn_ok");
		assertEquals("", text(d, "tv_capital_submit_mode")); // tapping the ticked item unticks it
		d.click("btn_capital_submit");
		assertEquals("信息填写不完整", d.toast());
		// Row 1 alone gives investments "2".
		d.click("container_capital_submit_mode").item("list_mul_select", 1).click("btn_ok").click("btn_capital_submit");
		assertEquals("信息填写不完整", d.toast()); // other notes are only blanks
		d.type("edit_capital_submit_other", "偏好分布式项目").click("btn_capital_submit");

		JSONObject data = saved(d, "SaveCash", "subject", "13700001111");
		assertEquals("3", data.getString("natures"));
		assertEquals("2", data.getString("investments"));
		assertEquals("5000", data.getString("investmentScale"));
		// The key addressss is spelled this way in the stored data.
		assertEquals("上海市浦东新区", data.getString("addressss"));
		assertEquals("李女士", data.getString("contacts"));
	}

	@Test
	public void franchiseWithRegion() throws Exception {
		Driver d = open("13900007305", 3, JiamengSubmitActivity.class);
		d.type("edit_jiameng_submit_name", "陈经理").type("edit_jiameng_submit_job", "总经理")
				.type("edit_jiameng_submit_phone", "13500003333").type("edit_jiameng_submit_email", "chen@example.com")
				.type("edit_jiameng_submit_company_name", "绿能科技").type("edit_jiameng_submit_company_address", "杭州市西湖区")
				.type("edit_jiameng_submit_agency_advantage", "本地渠道广").type("edit_jiameng_submit_register_capital", "500万");
		d.click("btn_jiameng_submit");
		assertEquals("信息填写不完整", d.toast()); // no region yet
		d.click("container_jiameng_submit_agency_region").pick("province", 10).pick("city", 2).click("btn_city_picker_ok");
		assertEquals("浙江省 温州市", text(d, "tv_jiameng_submit_agency_region"));
		d.click("btn_jiameng_submit");

		JSONObject data = saved(d, "SaveThemeJoin", "phoneId", "13500003333");
		assertEquals("浙江省", data.getString("province"));
		assertEquals("温州市", data.getString("city"));
		assertEquals("绿能科技", data.getString("companyname"));
		assertEquals("本地渠道广", data.getString("strengths"));
	}

	@Test
	public void requireInTheChosenCategoryWithPhotos() throws Exception {
		Driver d = open("13900007306", 6, RequireSubmitActivity.class);
		d.click("btn_require_submit");
		// The title is checked before the content.
		assertEquals("请填写标题", d.toast());
		d.type("edit_require_submit_subject", "求购支架").click("btn_require_submit");
		assertEquals("请填写内容", d.toast());
		d.item("grid_require_submit_category", 1).type("edit_require_submit_message", "需要屋顶支架100套");
		d.click("btn_require_submit_take_photo").photo(640, 480);
		// Each photo button adds one attachment, so two are stored.
		d.click("btn_require_submit_pick_photo").photo(640, 480);
		d.click("btn_require_submit");

		JSONObject data = saved(d, "SaveDemand", "subject", "求购支架");
		assertEquals("13", data.getString("category"));
		assertEquals("需要屋顶支架100套", data.getString("message"));
		assertEquals(2, data.getJSONArray("attachList").length());
	}
}
