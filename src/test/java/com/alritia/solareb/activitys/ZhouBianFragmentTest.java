/*
 * Fills the server with stations through the same call the 电站接入 form makes, then checks which ones
 * the 周边 tab lists for a located city, for a city typed in by hand and after the forum's filter.
 * Before each test the ApiServer is reset, so stations from other tests don't show; after each
 * test the static city and province are cleared. The assertions expect the newest station first,
 * and a claim (Renling) sent for one station must show on its details page.
 */
package com.alritia.solareb.activitys;

import android.widget.TextView;

import com.alritia.solareb.SignIn;
import com.alritia.solareb.Transport;
import com.alritia.solareb.app.ApplicationX;
import com.alritia.solareb.app.SwitchCityActivity;
import com.alritia.solareb.app.ThemeDetails;
import com.alritia.solareb.app.ThemeFilterActvity;
import com.alritia.solareb.bean.Renling;
import com.alritia.solareb.bean.StationDatabase;
import com.alritia.solareb.net.parser.BaseParserResult;

import host.Driver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.alritia.solareb.activitys.FaXianFragmentTest.subject;
import static com.alritia.solareb.activitys.FaXianFragmentTest.topics;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The 周边 tab's 电站 list (forum 2): the device's city, a city picked by hand, the forum's filter. */
@RunWith(RobolectricTestRunner.class)
public class ZhouBianFragmentTest {

	@Before
	public void emptyServer() throws Exception {
		// The server class is looked up by name through the system class loader instead of being
		// imported; reset is static, hence invoke(null).
		ClassLoader.getSystemClassLoader().loadClass("apistub.ApiServer").getMethod("reset").invoke(null);
	}

	@After
	public void noLocatedCity() {
		ApplicationX.mcity = "";
		ApplicationX.mprovice = "";
	}

	/** A station as the 电站接入 form sends it (Transport.submitNStation02); pvtype 1 家庭, 2 工商业. */
	private static int station(String name, String province, String city, String pvtype) throws Exception {
		StationDatabase s = new StationDatabase();
		s.subject = name;
		s.name = "站长";
		s.area = "1.1";
		s.province = province;
		s.city = city;
		s.pvtype = pvtype;
		// The themeId in the response is what a claim refers to, which is why the helper returns
		// it.
		BaseParserResult res = Transport.getInstance().submitNStation02(s);
		return res.data.getInt("themeId");
	}

	@Test
	public void theLocatedCitysStationsShowAndAClaimedOneShowsItsClaim() throws Exception {
		SignIn.asNewUser("13900006031");
		station("玄武屋顶电站", "江苏省", "南京市", "1");
		// Two Nanjing stations and one Beijing station: a user located in Nanjing must see only
		// the first two.
		int claimed = station("江宁工业园电站", "江苏省", "南京市", "2");
		station("朝阳屋顶电站", "北京市", "北京市", "1");
		Renling claim = new Renling();
		claim.id = String.valueOf(claimed);
		claim.name = "江宁光伏运维";
		// A code of zero or more means the server accepted the claim.
		assertTrue(Transport.getInstance().submitRenling(claim).code >= 0);

		// A fresh install and another user, located in Nanjing before signing in, so the list is
		// built for that city.
		Driver.freshInstall();
		new Driver().locate(32.06, 118.79, "江苏省", "南京市");
		Driver d = SignIn.asNewUser("13900006032");
		assertEquals(2, topics(d));
		assertEquals("江宁工业园电站", subject(d, 0));
		assertEquals("玄武屋顶电站", subject(d, 1));

		// List position 2 opens the first topic, the claimed 江宁 station, as the claim name on the
		// details page shows.
		d.clickIn("list_theme_page_themes", 2, "container_theme_page_list_item").settle(1000);
		assertTrue(d.current() instanceof ThemeDetails);
		assertEquals("江宁光伏运维", ((TextView) d.view("tv_theme_details_renling_details_name")).getText().toString());
	}

	@Test
	public void aPickedCityAndTheFilterChangeTheStations() throws Exception {
		Driver d = SignIn.asNewUser("13900006033");
		station("浦东屋顶电站", "上海市", "上海市", "1");
		station("松江厂房电站", "上海市", "上海市", "2");
		station("天河厂房电站", "广东省", "广州市", "2");

		// Leaving the tab and coming back makes 周边 load again; with location off it must send the
		// user to SwitchCityActivity instead of listing.
		d.locationOff().click("main_home_rl_tab01").click("main_home_rl_tab00").settle(1000);   // location off: 周边 asks for the city
		assertTrue(d.current() instanceof SwitchCityActivity);
		// The typed 上海市 limits the list to the two Shanghai stations, the newer 松江 first.
		d.type("et_switch_city", "上海市").click("btn_theme_filter_ok").settle(1500);
		assertEquals(2, topics(d));
		assertEquals("松江厂房电站", subject(d, 0));

		d.click("btn_theme_page_filter");
		assertTrue(d.current() instanceof ThemeFilterActvity);
		// Filter group 2, option 1 is 工商业; afterwards both pvtype 2 stations show, Shanghai's and
		// Guangzhou's, so after filtering the picked city no longer limits the list.
		d.scroll("list_theme_filter_type", 2).itemIn("list_theme_filter_type", 2, "list_theme_filter_option", 1);   // 工商业
		d.click("btn_theme_filter_ok").settle(1500);
		assertEquals(2, topics(d));
		assertEquals("天河厂房电站", subject(d, 0));
		assertEquals("松江厂房电站", subject(d, 1));
	}
}
