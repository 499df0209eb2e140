/*
 * Loads remote images into ImageViews on the main thread's behalf. It checks a memory LRU first,
 * then a file cache, then downloads on a three-thread pool, and results are applied back on the
 * main thread. viewUrls holds the last URL each view asked for, and a finished load is set only if
 * that URL is still the view's latest. Memory hits and non-http URLs remove the entry, so a late
 * load cannot overwrite them.
 */
package com.alritia.solareb.util;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.alritia.solareb.R;
import com.alritia.solareb.util.image.ImageFileCache;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 头像等网络小图的异步加载（在主线程调用）。先显示默认头像，图片取到后再设置；
 * 列表行复用时只有最后一次请求的图片会设到该 ImageView 上。
 */
public class NetImageLoader {
	/** 缩小到的最大像素数。 */
	private static final int MAX_PIXELS = 240 * 240;

	private static final ExecutorService executor = Executors.newFixedThreadPool(3);
	private static final Handler handler = new Handler(Looper.getMainLooper());
	private static final ImageFileCache fileCache = new ImageFileCache();
	/**
	 * Weak keys, so the map does not keep discarded views alive.
	 */
	private static final Map<ImageView, String> viewUrls = new WeakHashMap<ImageView, String>();
	/**
	 * Bounded by bitmap bytes rather than entries: 4 MiB, so a 240x240 image at 4 bytes per pixel
	 * costs 230,400.
	 */
	private static final LruCache<String, Bitmap> memCache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getRowBytes() * value.getHeight();
		}
	};

	public static void displayImage(final String url, final ImageView imageView) {
		// Null and any URL without an http or https scheme show the default image, with no
		// loading.
		if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
			viewUrls.remove(imageView);
			imageView.setImageResource(R.drawable.head_default);
			return;
		}
		Bitmap cached = memCache.get(url);
		if (cached != null) {
			viewUrls.remove(imageView);
			imageView.setImageBitmap(cached);
			return;
		}

		viewUrls.put(imageView, url);
		imageView.setImageResource(R.drawable.head_default);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = fileCache.getImage(url, MAX_PIXELS);
				if (bitmap == null) {
					Bitmap downloaded = Utility.getHttpBitmap(url);
					if (downloaded != null) {
						fileCache.saveBitmap(downloaded, url);
						// Re-read from the file cache so that memory holds the scaled-down copy;
						// the full download is used only if that read fails.
						bitmap = fileCache.getImage(url, MAX_PIXELS);
						if (bitmap == null) {
							bitmap = downloaded;
						}
					}
				}
				final Bitmap result = bitmap;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (result != null) {
							// The image is cached even when the view has since moved on to another
							// URL.
							memCache.put(url, result);
						}
						if (url.equals(viewUrls.get(imageView))) {
							viewUrls.remove(imageView);
							if (result != null) {
								imageView.setImageBitmap(result);
							}
						}
					}
				});
			}
		});
	}
}
