package com.alritia.solareb.app;

import android.widget.TextView;

import com.alritia.solareb.SignIn;
import com.alritia.solareb.StoredTopics;
import com.alritia.solareb.Transport;
import com.alritia.solareb.bean.Intention;
import com.alritia.solareb.bean.StationDatabase;

import host.Driver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** 统计数据 in the main screen's grid: what the server counts from the stored stations and rooftops. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsActivityTest {

	/** A station as the station form sends it (Transport.submitNStation02); isedit "1" is a draft. */
	static void station(String pvtype, String scale, String isedit) {
		StationDatabase s = new StationDatabase();
		s.subject = "电站" + pvtype + "-" + scale;
		s.pvtype = pvtype;
		s.scale = scale;
		s.isedit = isedit;
		assertTrue(Transport.getInstance().submitNStation02(s).code >= 0);
	}

	static String text(Driver d, String id) {
		return ((TextView) d.view(id)).getText().toString();
	}

	@Test
	public void showsCountsAndCapacityPerTypeAndRooftopArea() throws Exception {
		// The counts cover every stored station, so topics left by other tests would change them.
		StoredTopics.reset();
		Driver d = SignIn.asNewUser("13900007401");
		// Capacity is in kW; the screen shows GW, so 500000 is 0.5 GW.
		station("1", "500000", "0");      // 户用, kW as entered
		station("1", "300", "0");         // 户用
		station("3", "1000000", "0");     // 地面
		station("2,4", "250000", "0");    // 工商业 and 农业
		station("5", "100", "1");         // a draft: not counted
		Intention roof = new Intention();
		roof.installArea = "350";
		assertTrue(Transport.getInstance().submitIntentionJson(roof).code >= 0);

		d.click("main_home_rl_more").item("gv_main_home_more", 7).settle(1500);
		assertEquals(StatisticsActivity.class, d.current().getClass());
		// Row 1 counts the four non-draft stations once each: 500000+300+1000000+250000 kW =
		// 1.7503 GW. Row 2 is pvtype 1 (500300 kW), and the "2,4" station counts in both rows 3
		// and 5 at 0.25 GW.
		String[][] rows = { { "4", "1.7503" }, { "2", "0.5003" }, { "1", "0.25" }, { "1", "1" }, { "1", "0.25" }, { "0", "0" } }; // GW
		for (int i = 0; i < rows.length; i++) {
			// The ids are built as 01 to 06, which only holds for fewer than ten rows.
			assertEquals("row " + (i + 1), rows[i][0], text(d, "tv_statistics_0" + (i + 1) + "_anzhuang_no"));
			assertEquals("row " + (i + 1), rows[i][1], text(d, "tv_statistics_0" + (i + 1) + "_zhuangji_no"));
		}
		assertEquals("350 平方米", text(d, "tv_statistics_intention"));
	}
}
