/*
 * Small string helpers: a blank check that treats whitespace-only text as empty, and a random
 * alphanumeric string drawn from a shared Random.
 */
package com.tellelio.core.util;

import java.util.Random;

/**
 * 字符串工具
 */
public class StringUtil {

	private static final String CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final Random RANDOM = new Random();

	public static boolean hasText(String str) {
		return null != str && str.trim().length() > 0;
	}

	public static String generateRandomString(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			// Each character is picked uniformly from the 62 entries of CHARS; a length of 0 gives
			// an empty string.
			sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
		}
		return sb.toString();
	}

}
