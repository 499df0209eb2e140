/*
 * Stub for every operation: each request method returns null instead of a NetResult, and cancel
 * does nothing. A caller given this instance must handle a null reply before it reads code or
 * result.
 */
package com.alritia.solareb.net.http;

import com.alritia.solareb.net.IHttpUtils;
import com.alritia.solareb.net.NetResult;

import java.util.List;

import org.apache.http.NameValuePair;

public class MockHttp extends IHttpUtils{

	@Override
	public NetResult get(String url, List<NameValuePair> data) {
		return null;
	}

	@Override
	public NetResult post(String url, List<NameValuePair> data) {
		return null;
	}

	@Override
	public NetResult put(String url, List<NameValuePair> data) {
		return null;
	}

	@Override
	public NetResult delete(String url) {
		return null;
	}

	@Override
	public NetResult bitmap(String url) {
		return null;
	}

	@Override
	public NetResult postJSON(String url, List<NameValuePair> data) {
		return null;
	}

	@Override
	public void cancel() {
		
	}

}
