package com.alritia.solareb.activitys;

import android.app.AlertDialog;
import android.widget.TextView;

import com.alritia.solareb.SignIn;
import com.alritia.solareb.app.RooftopSubmitActivity;

import host.Driver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;

/** The 发现 tab's 投资 button: the PV return calculator and its result screen. */
@RunWith(RobolectricTestRunner.class)
public class CalculateSolarebActivityTest {

	/**
	 * Signs in a new user and opens the calculator from the 发现 tab. It fails at once if another
	 * screen is shown.
	 */
	static Driver open(String phone) throws Exception {
		Driver d = SignIn.asNewUser(phone);
		d.click("main_home_rl_tab01").settle(1000).click("btn_theme_page_touzi");
		assertEquals(CalculateSolarebActivity.class, d.current().getClass());
		return d;
	}

	static String text(Driver d, String id) {
		return ((TextView) d.view(id)).getText().toString();
	}

	@Test
	public void distributedPlantInNanjingShowsServerFiguresThenLeadsToRooftopForm() throws Exception {
		Driver d = open("13900007501");
		// Province 9 and city 0 are 江苏省 and 南京市. The settle gives the server's figures for that
		// city time to arrive.
		d.click("select_pro_city_rl").pick("province", 9).pick("city", 0).click("btn_city_picker_ok").settle(1500);
		assertEquals("江苏省,南京市", text(d, "calculate_provice_city_tv"));
		assertEquals("24", text(d, "best_angle_tv"));
		assertEquals("1.0", text(d, "model_price_tv"));
		// Unit item 1 is KW, so 500 KW is shown as 0.5 on the result screen.
		d.type("calculate_guimo_et", "500").click("calculate_dropdown_kw").dialogItem(1).dialogButton("positive");
		// Type 02 with item 2 is 自发自用 余电上网, the type the result screen repeats.
		d.click("calclate_type_select02").click("distributed_dropdown_iv").dialogItem(2).dialogButton("positive");
		d.type("distributed_price_et", "0.85").click("calculate_submit").settle(2000);

		assertEquals(CalculateSolarebResultAct.class, d.current().getClass());
		assertEquals("江苏南京", text(d, "result_pro_city"));
		assertEquals("分布式(自发自用 余电上网)", text(d, "result_fenbu_type"));
		assertEquals("0.5", text(d, "result_guimo_tv"));
		assertEquals("516000", text(d, "result_year_fadianliang_tv"));   // 0.5 MW x 1290 h x 0.8
		assertEquals("76.14", text(d, "result_year_income_tv"));        // 80% at 0.85 + 20% at 0.378, + subsidies
		assertEquals("375", text(d, "result_invest_sum_tv"));

		d.click("sendrs");
		assertEquals("分享到", org.robolectric.Shadows.shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		d.dialogItem(3).click("yixiang");
		assertEquals(RooftopSubmitActivity.class, d.current().getClass());
	}

	@Test
	public void refusesMissingCityOrScaleAndReportsAreasWithoutData() throws Exception {
		Driver d = open("13900007502");
		d.type("calculate_guimo_et", "2").click("calculate_submit");
		assertEquals("请选择城市", d.toast());
		// The picker confirmed untouched takes its first entries.
		d.click("select_pro_city_rl").click("btn_city_picker_ok").settle(1500); // 河北省 石家庄市
		// The server's error code, 2, is part of the message.
		assertEquals("计算失败：2, 暂无该地区的光照数据", d.toast());
		d.type("calculate_guimo_et", "").click("calculate_submit");
		assertEquals("请输入装机规模", d.toast());
		// Zero is refused the same as an empty field.
		d.type("calculate_guimo_et", "0").click("calculate_submit");
		assertEquals("请输入装机规模", d.toast());

		// the unit dialog opens on the unit in use, and confirming keeps it
		d.click("calculate_dropdown_kw").dialogItem(1).dialogButton("positive");
		d.click("calculate_dropdown_kw");
		assertEquals(1, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCheckedItemPosition());
		d.dialogButton("positive");
		assertEquals("KW", text(d, "calculate_guimo_tv"));
	}
}
