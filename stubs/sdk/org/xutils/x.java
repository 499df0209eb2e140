// Stand-in for the xUtils 3 entry class org.xutils.x: the app only initialises it.
package org.xutils;

import android.app.Application;

public final class x {

	public static class Ext {
		/**
		 * Does nothing here. In xUtils 3 this sets up the library with the Application.
		 */
		public static void init(Application app) {
		}
	}
}
