/*
 * Looks up a Bitmap by URL in three tiers: the memory cache, then the file cache, then a download.
 * Each miss that is found lower down is copied into the faster caches. A size-bounded variant
 * shrinks the result to fit a pixel budget. fillImageView builds a Handler on the calling thread's
 * looper. It shows a Bitmap carried in a Message, or the default drawable resource when that
 * Bitmap is null.
 */
package com.alritia.solareb.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

public class ImageLoader {
	private ImageMemoryCache mMemoryCache;
	private ImageFileCache mFileCache;
	/**
	 * Resource id shown when the delivered Bitmap is null.
	 */
	private int mDrawableDefault = -1;

	interface OnImageLoadedListener {
		void onImageLoaded();
	}

	public ImageLoader(Context context, int drawableDefault) {
		mMemoryCache = new ImageMemoryCache(context);
		mFileCache = new ImageFileCache();
	}

	public void fillImageView(final String url, final ImageView imageView) {
		final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				if (imageView != null) {
					Bitmap b = ((Bitmap) message.obj);
					if (b != null)
						imageView.setImageBitmap(b);
					else
						imageView.setImageResource(mDrawableDefault);
				}
			}
		};
	}

	/**
	 * Halves width and height until their product fits target, using integer division. Example:
	 * 1000x800 is 800000 with target 200000; one halving gives 500x400 = 200000, which is not
	 * greater, so the result is scaled to 500x400.
	 */
	private Bitmap getBitmap(String url, int target) {
		Bitmap b = getBitmap(url);
		int w = b.getWidth();
		int h = b.getHeight();
		if ((w*h) > target) {
			do {
				w /= 2;
				h /= 2;
			} while ((w*h) > target);
		}
		return Bitmap.createScaledBitmap(b, w, h, true);
	}

	// 从缓存中获取图片
	private Bitmap getBitmap(String url) {
		// 从内存缓存中获取图片
		Bitmap result = mMemoryCache.getBitmapFromCache(url);
		// A file-cache hit is copied into memory only. A download is stored in both caches, and
		// only if it is non-null.
		if (result == null) {
			// 文件缓存中获取
			result = mFileCache.getImage(url);
			if (result == null) {
				// 从网络获取
				result = ImageGetFromHttp.downloadBitmap(url);
				if (result != null) {
					mFileCache.saveBitmap(result, url);
					mMemoryCache.addBitmapToCache(url, result);
				}

			} else {
				// 添加到内存缓存
				mMemoryCache.addBitmapToCache(url, result);
			}
		}
		return result;
	}
}
