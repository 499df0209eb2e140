package com.alritia.solareb.net.parser;

import com.alritia.solareb.net.NetResult;

import org.json.JSONObject;

public class BaseParser {
	/**
	 * Only exactly 200 counts as success; other 2xx codes are failures.
	 */
	public static boolean parseHttp(NetResult newResult) {
		return newResult.code == 200;
	}

	/**
	 * Code -400 when the HTTP status is not 200, -1 when the body is not
	 * JSON, 0 on success.
	 * 
	 * @param newResult
	 *            NetResult
	 * @return BaseParserResult
	 */
	public static BaseParserResult parse(NetResult newResult) {
		BaseParserResult result = new BaseParserResult();
		if (!parseHttp(newResult)) {
			result.code = -400;
			// Passes on the server's error body, or "" after a transport failure.
			result.message = newResult.result.toString();
		} else {
			try {
				// The cast assumes a text result; a Bitmap result lands in the -1 branch.
				JSONObject jObject = new JSONObject((String) newResult.result);
				result.code = 0;
				result.message = "请求成功";
				result.data = jObject;
			} catch (Exception e) {
				e.printStackTrace();
				result.code = -1;
				result.message = "网络数据异常，请重试";
			}
		}
		return result;
	}
}
