/*
 * Null-tolerant string helpers: emptiness and containment checks, trimming, slf4j-style "{}"
 * formatting, substrings around the last separator, width counting, digit checks and UTF-8 URL
 * encoding and decoding.
 */
package com.fennovik.kjdp.commons.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.slf4j.helpers.MessageFormatter;

/**
 * 字符串工具类(此类不可通过LogUtils输出日志, LogUtils初始化时会调用此类)
 */
public class StringUtils {
	private static final String UTF_8 = "UTF-8";

	private StringUtils() {
	}

	/**
	 * null或""为空, 空白字符不为空
	 */
	public static boolean isEmpty(CharSequence cs) {
		return null == cs || cs.length() == 0;
	}

	/**
	 * 以"{}"为占位符, 从左到右依次填入参数
	 */
	public static String format(String pattern, Object... args) {
		// MessageFormatter fills placeholders left to right, and a missing argument leaves its
		// "{}" in place, e.g. format("a{}b{}", 1) gives "a1b{}".
		return MessageFormatter.arrayFormat(pattern, args).getMessage();
	}

	public static String trim(String str) {
		return null == str ? null : str.trim();
	}

	/**
	 * 最后一个分隔符之前的内容, 无分隔符时返回原字符串
	 */
	public static String substringBeforeLast(String str, String separator) {
		// An empty separator returns str unchanged. Otherwise, e.g. ("a.b.c", ".") gives "a.b".
		if (isEmpty(str) || isEmpty(separator)) {
			return str;
		}
		int pos = str.lastIndexOf(separator);
		return pos == -1 ? str : str.substring(0, pos);
	}

	/**
	 * 最后一个分隔符之后的内容, 无分隔符时返回""
	 */
	public static String substringAfterLast(String str, String separator) {
		if (isEmpty(str)) {
			return str;
		}
		// An empty separator counts as not found, so the result is "". Otherwise, e.g. ("a.b.c",
		// ".") gives "c".
		int pos = isEmpty(separator) ? -1 : str.lastIndexOf(separator);
		return pos == -1 ? "" : str.substring(pos + separator.length());
	}

	/**
	 * 以分隔符连接, 保留空字符串
	 */
	public static String join(String[] arr, String separator) {
		// String.join writes null elements as "null" and keeps empty ones, e.g. ["a", "", "b"]
		// with "," gives "a,,b".
		return null == arr ? null : String.join(separator, arr);
	}

	/**
	 * 字符长度, 0x00-0xff之外的字符计为2
	 */
	public static int getCharLength(String str) {
		if (null == str) {
			return 0;
		}
		int len = 0;
		for (int i = 0; i < str.length(); i++) {
			// A char above 0xff counts 2, so "ab中" gives 4. A supplementary code point is two
			// chars and counts 4.
			len += str.charAt(i) > 0xff ? 2 : 1;
		}
		return len;
	}

	public static boolean isNumeric(String str) {
		if (isEmpty(str)) {
			return false;
		}
		for (int i = 0; i < str.length(); i++) {
			// Character.isDigit also accepts non-ASCII Unicode digits, while a sign or decimal
			// point makes the result false.
			if (!Character.isDigit(str.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * UTF-8 URL编码
	 */
	public static String encode(String str) {
		try {
			// URLEncoder uses form encoding, so a space becomes "+", and a null str throws.
			return URLEncoder.encode(str, UTF_8);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * UTF-8 URL解码
	 */
	public static String decode(String str) {
		try {
			return URLDecoder.decode(str, UTF_8);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static boolean contains(String str, String searchStr) {
		return null != str && null != searchStr && str.contains(searchStr);
	}
}
