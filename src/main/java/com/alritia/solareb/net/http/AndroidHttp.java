/*
 * Sends blocking HTTP requests with the Apache client and packs each outcome into a NetResult.
 * Every public verb calls create, which wraps the arguments in a Request with the next id and
 * passes it to execute. execute builds a fresh client, sends the matching request, and then either
 * reads the body as text or decodes it into a Bitmap for image requests. The newest client is
 * stored in a field so that cancel can shut down its connection manager.
 */
package com.alritia.solareb.net.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.alritia.solareb.net.IHttpUtils;
import com.alritia.solareb.net.NetResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EncodingUtils;

public class AndroidHttp extends IHttpUtils {
	private static final String TAG = "AndroidHttp";
	/**
	 * The codes are ordered so that every code below BITMAP has its body read as text in execute;
	 * a new code's value decides which path it takes.
	 */
	private static final int GET = 0x00;
	private static final int POST = 0x01;
	private static final int PUT = 0x02;
	private static final int DELETE = 0x03;
	private static final int POSTJSON = 0x04;
	private static final int BITMAP = 0x05;
	/**
	 * Replaced on every execute call, so cancel acts only on the newest client.
	 */
	private HttpClient httpClient;
	/**
	 * Request id counter; it starts at 0 and goes up by one on each create call.
	 */
	private int mId = 0;

	@Override
	public NetResult get(String url, List<NameValuePair> data) {
		return create(GET, url, data);
	}

	@Override
	public NetResult post(String url, List<NameValuePair> data) {
		return create(POST, url, data);
	}

	@Override
	public NetResult postJSON(String url, List<NameValuePair> data) {
		return create(POSTJSON, url, data);
	}

	@Override
	public NetResult put(String url, List<NameValuePair> data) {
		return create(PUT, url, data);
	}

	@Override
	public NetResult delete(String url) {
		return create(DELETE, url, null);
	}

	@Override
	public NetResult bitmap(String url) {
		return create(BITMAP, url, null);
	}

	@Override
	public void cancel() {
		// The field is null before the first request, and only the newest client's connections are
		// closed.
		if (httpClient != null) {
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * create
	 * 
	 * @param method
	 *            method
	 * @param url
	 *            url
	 * @param data
	 *            data
	 * @return NetResult
	 */
	public NetResult create(int method, String url, List<NameValuePair> data) {
		// Logs the method code, URL and parameter list, then runs the request synchronously on the
		// calling thread.
		Log.d(TAG, "method:" + method + " ,url:" + url + " ,data:" + data);
		Request request = new Request();
		request.id = mId++;
		request.method = method;
		request.url = url;
		request.data = data;
		return execute(request);
	}

	public NetResult execute(Request request) {
		// A new client is created for each call, so no connections are reused between requests.
		HttpClient httpClient = this.httpClient = new DefaultHttpClient();
		NetResult netResults = new NetResult();

		HttpResponse response = null;
		// Only the connect timeout is set here, to 30 000 ms.
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),
				30 * 1000);

		try {
			switch (request.method) {
			case GET:
				int i = 0;
				String url = request.url;
				// GET requires a non-null data list; an empty list leaves the URL unchanged. Names
				// and values are appended URL-encoded as UTF-8, e.g. a=1, b=2 gives url?a=1&b=2.
				for (NameValuePair pair : request.data) {
					if (i == 0) {
						url += "?" + URLEncoder.encode(pair.getName(), HTTP.UTF_8) + "="
								+ URLEncoder.encode(pair.getValue(), HTTP.UTF_8);
					} else {
						url += "&" + URLEncoder.encode(pair.getName(), HTTP.UTF_8) + "="
								+ URLEncoder.encode(pair.getValue(), HTTP.UTF_8);
					}
					i = i + 1;
				}
				HttpGet httpGet = new HttpGet(url);
				response = httpClient.execute(httpGet);
				break;
			case POST:
				HttpPost httpPost = new HttpPost(request.url);
				httpPost.setEntity(new UrlEncodedFormEntity(request.data,
						HTTP.UTF_8));
				response = httpClient.execute(httpPost);
				break;
			case PUT:
				HttpPut httpPut = new HttpPut(request.url);
				httpPut.setEntity(new UrlEncodedFormEntity(request.data,
						HTTP.UTF_8));
				response = httpClient.execute(httpPut);
				break;
			case DELETE:
				HttpDelete httpDelete = new HttpDelete(request.url);
				response = httpClient.execute(httpDelete);
				break;
			case POSTJSON:
				HttpPost httpPostJson = new HttpPost(request.url);
				// Only the first pair's value is sent as the JSON body, and its name is ignored;
				// an empty or null list throws and ends as code -400.
				String jsonData = request.data.get(0).getValue();
				StringEntity strEntity = new StringEntity(jsonData, HTTP.UTF_8);
				strEntity.setContentType("application/json");
				httpPostJson.setEntity(strEntity);
				response = httpClient.execute(httpPostJson);
				break;
			case BITMAP:
				HttpGet httpGetBitmap = new HttpGet(request.url);
				response = httpClient.execute(httpGetBitmap);
				// Image bodies are decoded here, which is why the text step below skips BITMAP;
				// result is null if the bytes do not decode as an image.
				netResults.result = processBitmapEntity(response.getEntity());
				break;
			}

			// Codes 0 to 4 read the body as a string. An unlisted code of 6 or above sends
			// nothing, so result stays null and the code is -400; a negative code fails here on
			// the null response.
			if (request.method < BITMAP) {
				netResults.result = processEntity(response.getEntity());
			}
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			netResults.code = -400;
			netResults.result = "";
			return netResults;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			netResults.code = -400;
			netResults.result = "";
			return netResults;
		} catch (IOException e) {
			e.printStackTrace();
			netResults.code = -400;
			netResults.result = "";
			return netResults;
		} catch (Exception e) {
			e.printStackTrace();
			netResults.code = -400;
			netResults.result = "";
			return netResults;
		}

		// Otherwise the real HTTP status is reported, whether it is 200 or an error such as 404;
		// the body has already been read above.
		if (response != null && response.getStatusLine() != null) {
			netResults.code = response.getStatusLine().getStatusCode();
		} else {
			netResults.code = -400;
		}
		return netResults;
	}

	/**
	 * Parameters of one call, built by create and read by execute.
	 */
	class Request {
		int id;
		int method;
		String url;
		List<NameValuePair> data;
	}

	private String processEntity(HttpEntity entity)
			throws IllegalStateException, IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(
				entity.getContent()));
		String result = "";
		// readLine drops line terminators, so the lines are joined with no separator: a body
		// "a\nb" becomes "ab".
		while (true) {
			String line = br.readLine();
			if (line == null) {
				break;
			}
			result += EncodingUtils.getString(line.getBytes(), HTTP.UTF_8);
		}
		return result;
	}

	private Bitmap processBitmapEntity(HttpEntity entity) throws IOException {
		// Wraps the entity so its content is buffered before BitmapFactory decodes it.
		BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
		return BitmapFactory.decodeStream(bufHttpEntity.getContent());
	}
}
