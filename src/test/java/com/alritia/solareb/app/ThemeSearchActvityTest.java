/*
 * Checks that the forum's search screen narrows a listed forum by keyword, time range and supply
 * type. Three posts are stored directly through Transport, the 发现 tab's 供求 page is opened, and the
 * search filter is applied to that list. noLocatedCity runs first and blanks the static located
 * city and province.
 */
package com.alritia.solareb.app;

import android.view.View;

import com.alritia.solareb.SignIn;
import com.alritia.solareb.Transport;
import com.alritia.solareb.bean.Require;

import host.Driver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.alritia.solareb.activitys.FaXianFragmentTest.subject;
import static com.alritia.solareb.activitys.FaXianFragmentTest.topics;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Search from the 发现 tab: keyword, 发布时间 and 供求类型 narrow the forum's list. */
@RunWith(RobolectricTestRunner.class)
public class ThemeSearchActvityTest {

	@Before
	public void noLocatedCity() {
		// Static fields persist across tests, so this keeps a city left by an earlier test out of
		// this one.
		ApplicationX.mcity = "";
		ApplicationX.mprovice = "";
	}

	/** A supply/demand post (forum 58) as the 供求发布 form sends it: category 12 我要供应, 13 我要采购. */
	private static void demand(String category, String subject) {
		Require r = new Require();
		r.category = category;
		r.subject = subject;
		r.subtype = "组件";
		r.message = subject + "，量大从优";
		assertTrue(Transport.getInstance().submitRequire(r).code >= 0);
	}

	@Test
	public void keywordTimeAndSupplyTypeNarrowTheList() throws Exception {
		// Sign-in comes before the posts because Transport submits as the current user.
		Driver d = SignIn.asNewUser("13900006011");
		demand("12", "供应单晶组件");
		demand("13", "采购单晶组件");
		demand("12", "供应铝合金支架");
		d.click("main_home_rl_tab01").settle(1000);
		d.page("viewpager_theme_page", 4).settle(1500);              // 供求 (forum 58)
		assertEquals(3, topics(d));

		d.click("btn_theme_page_filter_serarch");
		assertTrue(d.current() instanceof ThemeSearchActvity);
		assertEquals(View.VISIBLE, d.view("rl_themesearch_gqtype").getVisibility());
		d.type("edit_themesearch_keyword", "单晶");
		d.click("ll_themesearch_time").dialogItem(2);                  // 最近三天
		d.click("rl_themesearch_gqtype").dialogItem(1);                // 供应
		d.click("btn_theme_filter_ok").settle(1500);

		// Only 供应单晶组件 passes both filters: 供应铝合金支架 lacks the keyword, and 采购单晶组件 has category 13,
		// not 供应.
		assertEquals(1, topics(d));
		assertEquals("供应单晶组件", subject(d, 0));
	}
}
