/*
 * Outcome of BaseParser.parse: a status code, a user message and the parsed JSON object.
 */
package com.alritia.solareb.net.parser;

import org.json.JSONObject;

public class BaseParserResult {
	public int code = -1;
	public String message = "";
	public JSONObject data = null;
}
