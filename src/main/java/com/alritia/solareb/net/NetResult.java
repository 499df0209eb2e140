/*
 * Outcome of one request: the HTTP status or -400 on failure, plus the body.
 */
package com.alritia.solareb.net;

public class NetResult {
	public int code;
	public Object result;
}
