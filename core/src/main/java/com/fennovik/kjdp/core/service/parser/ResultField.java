/*
 * Maps the keys in an answer header to ServiceResult field names. Each key also carries a
 * converter that turns the parsed JSON value into that field's type before GenericServiceParser
 * sets it reflectively. from finds a constant by exact, case-sensitive key and returns null when
 * no key matches.
 */
package com.fennovik.kjdp.core.service.parser;

import com.fennovik.kjdp.commons.utils.ObjectUtils;

import rx.functions.Func1;

/**
 * <p>
 * 结果字段设定.
 */
public enum ResultField {

	/**
	 * <p>
	 * 服务编码.
	 */
	SERVICE("SERVICE", "service", ObjectUtils::toString),

	/**
	 * <p>
	 * 服务名称.
	 */
	SERVICE_NAME("SERVICE_NAME", "serviceName", ObjectUtils::toString),

	/**
	 * <p>
	 * 消息等级.
	 */
	MSG_LVL("MSG_LVL", "msgLvl", ObjectUtils::toString),

	/**
	 * <p>
	 * 消息编码.
	 */
	MSG_CODE("MSG_CODE", "msgCode", ObjectUtils::toString),

	/**
	 * <p>
	 * 消息文本.
	 */
	MSG_TEXT("MSG_TEXT", "msgText", ObjectUtils::toString),

	/**
	 * <p>
	 * 数据总行数.
	 */
	DATA_ROWS("DATA_ROWS", "dataRows", dataRows -> {
		// The value is read from its text, so "12" becomes 12. Text that is not an integer throws
		// NumberFormatException, which ends parseResult.
		return Integer.parseInt(ObjectUtils.toString(dataRows));
	}),

	/**
	 * <p>
	 * 运行时长.
	 */
	RUN_TIMES("RUN_TIMES", "runTimes", runTimes -> {
		// Like DATA_ROWS, but parsed as a long, so run times beyond the int range are kept.
		return Long.parseLong(ObjectUtils.toString(runTimes));
	});

	private String key;

	private String field;

	/**
	 * The converter's result must be assignable to the named field, or the reflective set fails.
	 */
	private Func1<Object, Object> converter;

	private ResultField(String key, String field, Func1<Object, Object> converter) {
		this.key = key;
		this.field = field;
		this.converter = converter;
	}

	public String getKey() {
		return key;
	}

	public String getField() {
		return field;
	}

	public Func1<Object, Object> getConverter() {
		return converter;
	}

	/**
	 * <p>
	 * 按key查找字段定义.
	 * 
	 * @param key
	 * @return 字段定义(ResultField)
	 */
	public static ResultField from(String key) {
		for (ResultField field : ResultField.values()) {
			if (field.getKey().equals(key)) {
				return field;
			}
		}
		// A null result tells parseResult to ignore the header entry.
		return null;
	}
}
