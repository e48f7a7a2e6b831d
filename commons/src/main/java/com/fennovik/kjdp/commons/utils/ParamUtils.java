package com.fennovik.kjdp.commons.utils;

import com.google.common.base.Preconditions;

import java.util.Map;

/**
 * 
 * 描述: 参数检查类. -用于检查用户的传入参数是否合法, 如果传入的参数在无效或者不合法的情况下, 会给用户相应的提示.
 */
public class ParamUtils {

	private ParamUtils() {
		// 工具类不允许实例化.
	}

	/**
	 * 检查T类型的参数是否为NULL.
	 * 
	 * @param t
	 * @return
	 */
	public static <T> T checkNotNull(T t) {
		return Preconditions.checkNotNull(t, "参数不能为NULL, 请检查参数.");
	}

	/**
	 * 检查T类型的参数是否为NULL, 同时提供错误信息.
	 * 
	 * @param t
	 * @param errorMessage 输出的自定义错误
	 * @return
	 */
	public static <T> T checkNotNull(T t, String errorMessage) {
		return Preconditions.checkNotNull(t, errorMessage);
	}
	
	/**
	 * 检查T类型的参数是否为NULL, 同时提供错误信息.
	 * 
	 * @param t
	 * @param errorMessageTemplate 输出的自定义错误,带{}通配符
	 * @param errorMessageArgs
	 * @return
	 */
	public static <T> T checkNotNull(T t, String errorMessageTemplate, Object... errorMessageArgs ) {
		// The message is formatted on every call, even when t is not null.
		return Preconditions.checkNotNull(t, StringUtils.format(errorMessageTemplate,errorMessageArgs));
	}

	/**
	 * 检查字符串是否为NULL或者为空值, 如果是则报错.
	 * 
	 * @param str
	 * @return
	 */
	public static String checkNotEmpty(String str) {
		return ParamUtils.checkNotEmpty(str, "字符串不能为空, 请检查参数.");
	}

	/**
	 * 检查字符串是否为NULL或者为空值, 如果是则报错,提供错误信息.
	 * 
	 * @param str
	 * @param errorMessage 输出的自定义错误
	 * @return
	 */
	public static String checkNotEmpty(String str, String errorMessage) {
		if (StringUtils.isEmpty(str)) {
			throw new IllegalArgumentException(errorMessage);
		}
		return str;
	}
	
	/**
	 * 检查字符串是否为NULL或者为空值, 如果是则报错,提供错误信息.
	 * 
	 * @param str
	 * @param errorMessageTemplate 输出的自定义错误 ,带{}通配符
	 * @param errorMessageArgs
	 * @return
	 */
	public static String checkNotEmpty(String str, String errorMessageTemplate, Object... errorMessageArgs) {
		if (StringUtils.isEmpty(str)) {
			throw new IllegalArgumentException(StringUtils.format(errorMessageTemplate, errorMessageArgs));
		}
		return str;
	}

	/**
	 * 检查Map参数，包括: Map是否为NULL或者为空, 是否包含参数项, 是否参数值为空等.
	 * 
	 * @param map
	 * @param keys 参数项名称.
	 * @return
	 */
	public static Map<String, ? extends Object> checkNotEmpty(Map<String, ? extends Object> map, String... keys) {
		// A null map or keys throws NullPointerException. An empty map fails even when keys is
		// empty. A null or empty key also fails.
		checkNotNull(map);
		checkNotNull(keys);
		checkArgument(!map.isEmpty(), "Map不能为空, 请检查参数.");
		for (String key : keys) {
			checkNotEmpty(key);
			// A missing key, a null value and a value whose toString is "" are all treated as
			// empty.
			final String v = ObjectUtils.toString(map.get(key));
			checkNotEmpty(v, "必要参数[{}]不能为空.", key);
		}
		return map;
	}

	/**
	 * 检查表达式参数是否为真.
	 * 
	 * @param expression
	 */
	public static void checkArgument(boolean expression) {
		Preconditions.checkArgument(expression, "参数不合法, 请检查参数.");
	}

	/**
	 * 检查表达式参数是否为真, 如果表达式参数不合法, 抛出自定义的异常类.
	 * 
	 * @param expression
	 * @param errorMessage
	 */
	public static void checkArgument(boolean expression, String errorMessage) {
		Preconditions.checkArgument(expression, errorMessage);
	}

	/**
	 * 检查表达式参数是否为真, 如果不为真, 抛出自定义的异常类, 同时通知一个自定义的抛出异常消息模板. 对应的模板中的占位符({}),
	 * 会被对应的变量所替换. 通配符通过格式化类支持.
	 * 
	 * <pre>
	 * ParamUtils.checkArgument(count >= 0, &quot;参数无效, 计数器[{}]的值必须是正数.&quot;, count);
	 * </pre>
	 * 
	 * @param expression
	 * @param errorMessageTemplate 错误信息模板
	 * @param errorMessageArgs
	 */
	public static void checkArgument(boolean expression, String errorMessageTemplate, Object... errorMessageArgs) {
		// The template is formatted before the check, so the formatting cost is paid even when
		// expression is true.
		Preconditions.checkArgument(expression, StringUtils.format(errorMessageTemplate, errorMessageArgs));
	}

	/**
	 * 检查索引(index)的值是否有效(index>=0 && index<size).
	 * 
	 * @param index
	 * @param size
	 * @return
	 */
	public static int checkIndex(int index, int size) {
		// A negative index throws IllegalArgumentException rather than IndexOutOfBoundsException.
		// With size 0, every index fails.
		if (index < 0) {
			throw new IllegalArgumentException(StringUtils.format("索引[{}]值不能为负数.", index));
		} else if (index < 0 || index >= size) {
			throw new IndexOutOfBoundsException(StringUtils.format("索引[{}]值必须小于容量[{}]值.", index, size));
		} else
			return index;
	}

}
