/*
 * Defines the HTTP calls the app makes, each returning a NetResult, and hands out one shared
 * implementation. openHttp builds an AndroidHttp on the first call and returns that same object
 * afterwards, so any request state it keeps is shared by all callers.
 */
package com.alritia.solareb.net;

import com.alritia.solareb.net.http.AndroidHttp;

import java.util.List;

import org.apache.http.NameValuePair;

public abstract class IHttpUtils {
	private static IHttpUtils mInstance = null;

	/**
	 * Synchronized so that two threads making the first call at the same time cannot create two
	 * instances.
	 */
	public synchronized static IHttpUtils openHttp() {
		if (mInstance == null) {
			mInstance = new AndroidHttp();
		}
		return mInstance;
	}

	/** get */
	public abstract NetResult get(String url, List<NameValuePair> data);

	/** post */
	public abstract NetResult post(String url, List<NameValuePair> data);

	/** post json */
	public abstract NetResult postJSON(String url, List<NameValuePair> data);

	/** put */
	public abstract NetResult put(String url, List<NameValuePair> data);

	/** delete */
	public abstract NetResult delete(String url);

	/** bitmap */
	public abstract NetResult bitmap(String url);

	/** cancel */
	public abstract void cancel();

}
