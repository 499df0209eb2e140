/*
 * Listener with two callbacks: one receives the HTTP response entity, the other a thrown failure.
 */
package com.alritia.solareb.util.http;

import org.apache.http.HttpEntity;

public interface AsyncResponseListener {
	void onResponseReceived(HttpEntity response);

	void onResponseReceived(Throwable exception);
}
