package com.fennovik.kjdp.commons.utils;

import java.util.Objects;

/**
 *
 * 描述: 帮助类, 帮助实现一些Object的操作
 */
public class ObjectUtils {

	private ObjectUtils() {
		// 工具类不允许实例化.
	}

	/**
	 * 自动生成多个对象的哈希代码.
	 * 
	 * @param objs
	 * @return
	 */
	public static int hashCode(Object... objs) {
		// The result depends on argument order. With no arguments it is 1, and a null array gives
		// 0.
		return Objects.hash(objs);
	}

	/**
	 * 将任意类型的对象转换为String类型, 如果为空值, 则返回空字符.
	 * 
	 * @param obj
	 * @return
	 */
	public static String toString(Object obj) {
		return obj == null ? "" : obj.toString();
	}

	/**
	 * 对象是否为NULL.
	 * 
	 * @param obj
	 * @return
	 */
	public static boolean isNull(Object obj) {
		return null == obj;
	}

}
