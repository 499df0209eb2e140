package com.alritia.solareb.util.image;

import android.graphics.Bitmap;

import com.alritia.solareb.util.Utility;

/**
 * Network side of image loading. It reads and writes neither ImageFileCache nor ImageMemoryCache.
 */
public class ImageGetFromHttp {

	/** 下载并解码网络图片；失败返回 null。 */
	public static Bitmap downloadBitmap(String url) {
		return Utility.getHttpBitmap(url);
	}
}
