/*
 * Small null-tolerant helpers for arrays: emptiness, membership, literal splitting and joining
 * with a comma or a given char.
 */
package com.fennovik.kjdp.commons.utils;

/**
 * 数组工具类
 */
public class ArrayUtils {
	private static final String DEFAULT_SEPARATOR = ",";

	private ArrayUtils() {
	}

	public static boolean isEmpty(Object[] arr) {
		return null == arr || arr.length == 0;
	}

	public static boolean contains(Object[] arr, Object obj) {
		if (isEmpty(arr)) {
			return false;
		}
		for (Object item : arr) {
			// A null element matches only a null obj, and the rest use equals, so contains(new
			// Object[]{null}, null) is true.
			if (null == item ? null == obj : item.equals(obj)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 以","拆分
	 */
	public static String[] split(String str) {
		return split(str, DEFAULT_SEPARATOR);
	}

	/**
	 * 以分隔符(非正则)拆分
	 */
	public static String[] split(String str, String separator) {
		// Pattern.quote makes the separator literal, e.g. split("a.b", ".") gives [a, b], and
		// String.split drops trailing empty strings. A null str throws.
		return str.split(java.util.regex.Pattern.quote(separator));
	}

	public static String join(Object[] arr) {
		return join(arr, DEFAULT_SEPARATOR.charAt(0));
	}

	public static String join(Object[] arr, char separator) {
		StringBuilder builder = new StringBuilder();
		// A null array yields "" instead of failing, and null elements are appended as "null".
		for (int i = 0; null != arr && i < arr.length; i++) {
			if (i > 0) {
				builder.append(separator);
			}
			builder.append(arr[i]);
		}
		return builder.toString();
	}

	@SafeVarargs
	public static <T> T[] asArray(T... items) {
		return items;
	}
}
