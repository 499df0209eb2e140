/*
 * Encrypts a string with triple DES in CBC mode and returns Base64 text. The key and IV are read
 * from the manifest on each call.
 */
package com.alritia.solareb.util;

import android.util.Base64;

import com.alritia.solareb.app.ApplicationX;
import com.alritia.solareb.service.Utils;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * 3DES 加密（DESede/CBC/PKCS5Padding）后 Base64。密钥和向量是应用的设置，
 * 取自 manifest 的 meta-data：des3_key（至少 24 个字符）和 des3_iv（8 个字符）。
 */
public class AndroidDes3Util {
	private final static String encoding = "UTF-8";

	public static String encode(String plainText) throws Exception {
		String secretKey = Utils.getMetaValue(ApplicationX.getInstance(), "des3_key");
		String iv = Utils.getMetaValue(ApplicationX.getInstance(), "des3_iv");

		// Both strings are encoded as UTF-8. DESedeKeySpec uses the first 24 bytes of the key, and
		// CBC requires an IV of exactly 8 bytes.
		DESedeKeySpec spec = new DESedeKeySpec(secretKey.getBytes(encoding));
		SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("desede");
		Key deskey = keyfactory.generateSecret(spec);

		Cipher cipher = Cipher.getInstance("desede/CBC/PKCS5Padding");
		IvParameterSpec ips = new IvParameterSpec(iv.getBytes(encoding));
		cipher.init(Cipher.ENCRYPT_MODE, deskey, ips);
		// PKCS5 padding rounds the output up to the next multiple of 8, so 10 bytes of text
		// encrypt to 16. NO_WRAP keeps the Base64 on one line.
		byte[] encryptData = cipher.doFinal(plainText.getBytes(encoding));
		return Base64.encodeToString(encryptData, Base64.NO_WRAP);
	}
}
