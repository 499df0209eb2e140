/*
 * Reaches the server stand-in (apistub.ApiServer), which runs outside Robolectric's sandbox in the
 * JVM's own class loader, for what the user reads on the phone: the SMS and mail codes it sent.
 */
package host;

public class Server {
	private static Object call(String method, String arg) throws Exception {
		Class<?> server = ClassLoader.getSystemClassLoader().loadClass("apistub.ApiServer");
		return server.getMethod(method, String.class).invoke(null, arg);
	}

	public static String smsCode(String phone) throws Exception {
		return (String) call("smsCode", phone);
	}

	public static String emailCode(String email) throws Exception {
		return (String) call("emailCode", email);
	}

	/** What the server's staff set (data.properties), e.g. the version on offer; returns the value it had. */
	public static String setStaff(String key, String value) throws Exception {
		Class<?> server = ClassLoader.getSystemClassLoader().loadClass("apistub.ApiServer");
		return (String) server.getMethod("setStaff", String.class, String.class).invoke(null, key, value);
	}

	/** The phone loses (false) or gets back (true) the network: the server is off it meanwhile. */
	public static void reachable(boolean on) throws Exception {
		ClassLoader.getSystemClassLoader().loadClass("apistub.ApiServer").getMethod(on ? "start" : "stop").invoke(null);
	}
}
