package com.alritia.solareb.util.http;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SD 卡上的文件操作，路径都相对于 SD 卡根目录。
 */
public class FileUtils {
	private String SDPATH;

	public FileUtils() {
		// SDPATH ends in "/", so paths given to this class are relative to the SD card root and
		// must not start with "/".
		SDPATH = Environment.getExternalStorageDirectory() + "/";
	}

	public String getSDPATH() {
		return SDPATH;
	}

	public boolean isFileExist(String fileName) {
		File file = new File(SDPATH + fileName);
		return file.exists();
	}

	/**
	 * 把输入流写到 SD 卡上的 path + fileName（目录不存在则创建），返回写好的文件；出错返回 null。
	 */
	public File write2SDFromInput(String path, String fileName, InputStream input) {
		File file = null;
		OutputStream output = null;
		try {
			File dir = new File(SDPATH + path);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// path and fileName are joined with no separator, so a non-empty path must end in "/":
			// "a/" and "b.jpg" give SDPATH + "a/b.jpg".
			file = new File(SDPATH + path + fileName);
			output = new FileOutputStream(file);
			byte[] buffer = new byte[4 * 1024];
			int len;
			while ((len = input.read(buffer)) != -1) {
				output.write(buffer, 0, len);
			}
			output.flush();
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception gives null, even if some bytes were already written.
			file = null;
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return file;
	}
}
