/*
 * Hashes the string's UTF-8 bytes with MD5, then writes each of the 16 digest bytes as two
 * lowercase hex digits.
 */
package com.dravodex.adianteapps.lib.core.helper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of strings, as 32 lowercase hex characters (safe as file names).
 */
public class MD5Helper {

	public static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// The mask turns the signed byte into 0..255, so byte -1 prints as ff rather than
				// ffffffff.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("MD5 is not available", e);
		}
	}

}
