package apistub;

import org.junit.runner.notification.RunListener;

/**
 * Starts the server stand-in (ApiServer) once per test JVM, before any test runs; registered with
 * surefire's "listener" property.
 */
public class ServerListener extends RunListener {
	public ServerListener() {
		ApiServer.start();
	}
}
