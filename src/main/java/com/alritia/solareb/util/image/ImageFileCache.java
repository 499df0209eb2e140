package com.alritia.solareb.util.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alritia.solareb.External;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * 图片的文件缓存：每个地址存成缓存目录 image/ 下的一个文件，文件名是地址的 MD5。
 */
public class ImageFileCache {
	private static final String CACHE_DIR = External.PATH_CACHE_ROOT + "image/";

	public ImageFileCache() {
	}

	/** 取缓存的原图，没有则返回 null。 */
	public Bitmap getImage(String url) {
		File file = getFile(url);
		if (file == null || !file.exists()) {
			return null;
		}
		return BitmapFactory.decodeFile(file.getPath());
	}

	/** 取缓存的图片，按 2 的幂缩小到宽×高不超过 target；没有则返回 null。 */
	public Bitmap getImage(String url, int target) {
		File file = getFile(url);
		if (file == null || !file.exists()) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), opts);
		// A file that cannot be decoded reports no positive size, and is treated as missing.
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		// Doubles sampleSize until the decoded pixel count is at most target. For example,
		// 4000x3000 with target 1,000,000 gives 12M at 1, 3M at 2 and 750,000 at 4, so sampleSize
		// is 4. Target should be at least 1.
		int sampleSize = 1;
		// The long cast makes the multiply run in long, so large sizes do not overflow int.
		while ((long) (opts.outWidth / sampleSize) * (opts.outHeight / sampleSize) > target) {
			sampleSize *= 2;
		}
		// A fresh Options clears inJustDecodeBounds, so this decode returns pixels.
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(file.getPath(), opts);
	}

	/** 把图片存入缓存；bm 为 null 时什么也不做，写失败只打印错误。 */
	public void saveBitmap(Bitmap bm, String url) {
		if (bm == null) {
			return;
		}
		File file = getFile(url);
		if (file == null) {
			return;
		}
		OutputStream out = null;
		try {
			File dir = file.getParentFile();
			if (!dir.exists()) {
				dir.mkdirs();
			}
			out = new FileOutputStream(file);
			// PNG keeps the alpha channel. Only opaque bitmaps go to the lossy JPEG format.
			if (bm.hasAlpha()) {
				bm.compress(Bitmap.CompressFormat.PNG, 100, out);
			} else {
				bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private File getFile(String url) {
		if (url == null || url.length() == 0) {
			return null;
		}
		return new File(CACHE_DIR + md5(url));
	}

	private static String md5(String s) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff stops negative bytes from sign-extending. Each byte gives two lowercase
				// hex digits, 32 in all.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// The fallback name is the decimal hashCode, so it never looks like an MD5 name.
			return String.valueOf(s.hashCode());
		}
	}
}
