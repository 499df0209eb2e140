/*
 * Checks two things the Application does when created: it stores the running version name and sets
 * the first-init flag again when the stored version differs, and it copies two bundled databases
 * that the city picker and the area-code lookup read. Robolectric has already run onCreate once
 * when a test starts, which is why the stored version is 1.0 before the test changes anything.
 */
package com.alritia.solareb.app;

import android.content.SharedPreferences;

import com.alritia.solareb.GlobalConfig;
import com.alritia.solareb.db.AreaCodeDB;
import com.alritia.solareb.db.ExDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ApplicationXTest {

	@Test
	public void newVersionNameSetsFirstInitAgainAndStoresTheVersion() {
		ApplicationX app = (ApplicationX) RuntimeEnvironment.getApplication();
		SharedPreferences prefs = GlobalConfig.getInstance().getPresistManager();
		assertEquals("1.0", prefs.getString("pref_last_version", ""));

		// Pretends an older version ran last: onCreate must set pref_first_init back to true and
		// store 1.0.
		prefs.edit().putBoolean("pref_first_init", false).putString("pref_last_version", "0.9").commit();
		app.onCreate();
		assertTrue(prefs.getBoolean("pref_first_init", false));
		assertEquals("1.0", prefs.getString("pref_last_version", ""));

		// The stored version now matches, so a second onCreate must leave the cleared flag false.
		prefs.edit().putBoolean("pref_first_init", false).commit();
		app.onCreate();
		assertFalse(prefs.getBoolean("pref_first_init", true));
	}

	@Test
	public void bothDatabasesAreCopiedAndAnswerTheCityPicker() {
		ApplicationX app = (ApplicationX) RuntimeEnvironment.getApplication();
		assertTrue(app.getDatabasePath("exsolareb.db").length() > 0);
		assertTrue(app.getDatabasePath("areacode.db").length() > 0);

		String[] provinces = ExDatabase.provinceselect(app);
		assertTrue(Arrays.asList(provinces).contains("江苏省"));
		assertTrue(Arrays.asList(ExDatabase.cityselect(app, "江苏省")).contains("南京市"));
		// The area-code lookup takes the names without 省 and 市: 江苏 with 南京 gives 025.
		assertEquals("025", AreaCodeDB.queryAreaCode(app, "江苏", "南京"));
	}
}
