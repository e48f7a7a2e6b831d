/*
 * Writes a named field on an object by reflection, looking in the object's own class and then in
 * each superclass until one declares a field with that name.
 */
package com.fennovik.kjdp.commons.utils;

import java.lang.reflect.Field;

/**
 * 反射工具类(此类不可通过LogUtils输出日志, LogUtils初始化时会调用此类)
 */
public class ReflectUtils {
	private ReflectUtils() {
	}

	/**
	 * 设置对象(含父类)的字段值, 私有及final字段亦可设置
	 */
	public static void setFieldValue(Object obj, String fieldName, Object value) {
		setFieldValue(obj, fieldName, value, false);
	}

	/**
	 * 设置对象(含父类)的字段值
	 *
	 * @param ignoreError 为true时忽略设置失败
	 */
	public static void setFieldValue(Object obj, String fieldName, Object value, boolean ignoreError) {
		try {
			Field field = findField(obj.getClass(), fieldName);
			field.setAccessible(true);
			field.set(obj, value);
		} catch (Exception e) {
			if (!ignoreError) {
				throw new IllegalArgumentException("设置字段[" + fieldName + "]失败", e);
			}
		}
	}

	private static Field findField(Class<?> klass, String fieldName) throws NoSuchFieldException {
		// The first match wins, so a subclass field hides a superclass field of the same name.
		for (Class<?> tmpClass = klass; null != tmpClass; tmpClass = tmpClass.getSuperclass()) {
			try {
				return tmpClass.getDeclaredField(fieldName);
			} catch (NoSuchFieldException e) {
				// 继续查找父类
			}
		}
		throw new NoSuchFieldException(fieldName);
	}
}
