package com.alritia.solareb;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Test helper: what the server stand-in (apistub.ApiServer, outside Robolectric's sandbox) stored
 * for the posts the app sent, read through the system class loader as host.Server does.
 */
public class StoredTopics {
	/** The newest stored post of this kind (the endpoint, e.g. "SaveDemand") whose sent field equals value, or null. */
	public static JSONObject find(String kind, String field, String value) throws Exception {
		// The system class loader gives the server's own class and statics, not a sandbox copy.
		Class<?> server = ClassLoader.getSystemClassLoader().loadClass("apistub.ApiServer");
		java.lang.reflect.Field f = server.getDeclaredField("topics");
		f.setAccessible(true);
		JSONArray all;
		// Read under the class's monitor. Parsing the string gives a separate array, so later
		// posts do not change what is searched.
		synchronized (server) {
			all = new JSONArray(String.valueOf(f.get(null)));
		}
		// Searched from the end, so the newest post wins when the same value was sent twice.
		for (int i = all.length() - 1; i >= 0; i--) {
			JSONObject t = all.getJSONObject(i);
			// value must not be null. A stored post without the field never matches a non-empty
			// value.
			if (t.getString("kind").equals(kind) && value.equals(t.getJSONObject("data").optString(field))) {
				return t;
			}
		}
		return null;
	}

	/** Clears the server's data of the run (accounts, posts ...), for tests that count what is stored. */
	public static void reset() throws Exception {
		ClassLoader.getSystemClassLoader().loadClass("apistub.ApiServer").getMethod("reset").invoke(null);
	}
}
