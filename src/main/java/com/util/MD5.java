/*
 * Hashes a string's UTF-8 bytes with MD5 and returns 32 lowercase hex digits; callers use it to
 * name cache files.
 */
package com.util;

import java.security.MessageDigest;

public class MD5 {

	/**
	 * 字符串的MD5值(32位小写十六进制)，用作缓存文件名
	 */
	public static String getStringMD5String(String str) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			// Masking turns a negative byte into 0..255 (-1 becomes "ff"), and %02x pads it, so 10
			// becomes "0a".
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
