/*
 * Fetches a URL and saves its body as a local file, and skips the download when that file already
 * exists. FileUtils checks for the file and writes the connection's input stream to it. The
 * outcome comes back as an int status code.
 */
package com.alritia.solareb.util.http;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpDownloader {
	private Context mContext = null;

	public HttpDownloader(Context context) {
		mContext = context;
	}

	public String getPath() {
		// Returns the external storage root with a trailing slash.
		return Environment.getExternalStorageDirectory() + "/";
	}

	/**
	 * Returns 1 if filePath + fileName already exists, with no network call. Returns 0 once the
	 * write yields a file. Returns -1 if the write yields null or anything throws. The two path
	 * parts are joined with no separator added.
	 */
	public int download(String urlString, String filePath, String fileName) {
		InputStream inputStream = null;
		int flag = -1;
		try {
			FileUtils fileUtils = new FileUtils();
			if (fileUtils.isFileExist(filePath + fileName)) {
				flag = 1;
				return flag;
			} else {
				inputStream = getInputStreamFromUrl(urlString);
				File resultFile = fileUtils.write2SDFromInput(filePath,
						fileName, inputStream);
				if (resultFile == null) {
					return flag;
				}
				flag = 0;
			}

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			try {
				inputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return flag;
	}

	// call getInputStream() on the URL's connection.
	public InputStream getInputStreamFromUrl(String urlStr)
			throws MalformedURLException, IOException {
		InputStream inputStream = null;
		HttpURLConnection urlConn = null;
		URL url = new URL(urlStr);
		urlConn = (HttpURLConnection) url.openConnection();
		inputStream = urlConn.getInputStream();
		return inputStream;

	}
}
