package com.alritia.solareb.activitys;

import android.support.v4.app.Fragment;
import android.view.View;

import com.alritia.solareb.GlobalConfig;
import com.alritia.solareb.R;
import com.alritia.solareb.SignIn;
import com.alritia.solareb.Transport;
import com.alritia.solareb.adapter.MainHomeMoreAdapter;

import host.Driver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.alritia.solareb.app.LoginTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainHomeActivityTest {

	/**
	 * CELLS[i] shows TABS[i], so both arrays must keep the same order.
	 */
	private static final String[] CELLS = { "main_home_rl_tab00", "main_home_rl_tab01", "main_home_rl_xiaoxi", "main_home_rl_wode" };
	private static final Class<?>[] TABS = { ZhouBianFragment.class, FaXianFragment.class, XiaoXiFragment.class, WoDeFragment.class };

	private static void assertOnTab(Driver d, int tab) {
		Fragment shown = ((MainHomeActivity) d.current()).getSupportFragmentManager().findFragmentById(R.id.content);
		assertSame(TABS[tab], shown.getClass());
		for (int i = 0; i < CELLS.length; i++) {
			// Exactly one cell is selected: the one whose tab is shown.
			assertEquals(CELLS[i], i == tab, d.view(CELLS[i]).isSelected());
		}
	}

	@Test
	public void opensOnZhouBianEachCellShowsItsTabAndTheCentreGridOpensItsEightScreens() throws Exception {
		Driver d = SignIn.asNewUser("15900050051");
		MainHomeActivity home = (MainHomeActivity) d.current();
		assertOnTab(d, 0);
		// Ends on 0 to check that going back to the first tab works too.
		for (int tab : new int[] { 1, 2, 3, 0 }) {
			d.click(CELLS[tab]);
			assertOnTab(d, tab);
		}

		for (int i = 0; i < 8; i++) {
			// The grid is opened again each round, because picking an item leaves the home screen.
			d.click("main_home_rl_more").item("gv_main_home_more", i);
			assertSame(MainHomeMoreAdapter.demos[i].clazz, d.current().getClass());
			d.back();
			// back returns to the same activity instance, not a new one.
			assertSame(home, d.current());
		}
	}

	@Test
	public void theBadgeShowsWhenTheServerHoldsUnreadMessages() throws Exception {
		final Driver a = SignIn.asNewUser("15900050052");
		String aId = GlobalConfig.user.userId;
		assertEquals(View.GONE, a.view("main_home_new_message").getVisibility());

		// another phone: its user writes to the first one
		Driver.freshInstall();
		SignIn.asNewUser("15900050053");
		// ErrCode 0 means the server accepted the message.
		assertEquals(0, Transport.getInstance().addMessageInfo("你好", aId, "").data.getInt("ErrCode"));

		Driver.freshInstall();
		final Driver again = SignIn.asNewUser("15900050052");
		// The badge follows an answer from the server, so the test waits for it.
		until(again, () -> again.view("main_home_new_message").getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, again.view("main_home_new_message").getVisibility());
	}
}
