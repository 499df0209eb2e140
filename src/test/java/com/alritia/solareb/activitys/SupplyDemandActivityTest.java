package com.alritia.solareb.activitys;

import com.alritia.solareb.SignIn;
import com.alritia.solareb.StoredTopics;

import host.Driver;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** 供求发布 from the publish chooser (ReleaseSelectActivity, started for its host): title, brand, content, type, photos. */
@RunWith(RobolectricTestRunner.class)
public class SupplyDemandActivityTest {

	static Driver open(String phone) throws Exception {
		Driver d = SignIn.asNewUser(phone).start(ReleaseSelectActivity.class);
		// Grid item 3 of the chooser opens 供求.
		d.item("gv_add_bowen", 3);
		assertEquals(SupplyDemandActivity.class, d.current().getClass());
		return d;
	}

	@Test
	public void postsAPurchaseWithTypeBrandAndPhotos() throws Exception {
		Driver d = open("13900007201");
		d.type("edit_require_submit_title", "求购逆变器").type("edit_require_submit_brand", "华为")
				.type("edit_require_submit_content", "50kW组串式两台");
		// Type item 4 is stored below as category 13 with subtype 逆变器.
		d.click("supply_tab01_tv").click("rl_require_submit_type").item("grid_supply_demand", 4);
		// A camera photo and a picked photo both end up in attachList, which holds 2.
		d.click("container_dianzhan_new_take_photo").photo(640, 480);
		d.click("container_dianzhan_new_pick_photo").photo(480, 640);
		d.click("btn_require_submit").settle(2000);

		assertEquals("发布成功, 云币 +5", d.toast());
		assertEquals(MainHomeActivity.class, d.current().getClass());
		JSONObject post = StoredTopics.find("SaveDemand", "subject", "求购逆变器");
		// Supply and demand posts go to forum 58.
		assertEquals(58, post.getInt("forumId"));
		JSONObject data = post.getJSONObject("data");
		assertEquals("13", data.getString("category"));
		assertEquals("逆变器", data.getString("subtype"));
		assertEquals("华为", data.getString("company"));
		assertEquals(2, data.getJSONArray("attachList").length());
	}

	@Test
	public void checksTitleBrandContentAndTypeInTurnAndTakesThreePhotos() throws Exception {
		Driver d = open("13900007202");
		d.click("btn_require_submit");
		assertEquals("请填写标题", d.toast());
		d.type("edit_require_submit_title", "出售组件").click("btn_require_submit");
		assertEquals("请填写厂商或品牌", d.toast());
		// A brand of spaces only counts as no brand.
		d.type("edit_require_submit_brand", "  ").click("btn_require_submit");
		assertEquals("请填写厂商或品牌", d.toast());
		d.type("edit_require_submit_brand", "晶澳").click("btn_require_submit");
		assertEquals("请填写内容", d.toast());
		d.type("edit_require_submit_content", "库存200kW").click("btn_require_submit");
		assertEquals("请选择供求类型", d.toast());
		// Photos can be added before a type is chosen. The limit of three counts camera and
		// gallery together.
		for (int i = 0; i < 3; i++) d.click("container_dianzhan_new_pick_photo").photo(320, 240);
		d.click("container_dianzhan_new_take_photo");
		assertEquals("一次最多添加3张图片", d.toast());
		// None of the refused submits reached the server.
		assertNull(StoredTopics.find("SaveDemand", "subject", "出售组件"));
	}
}
