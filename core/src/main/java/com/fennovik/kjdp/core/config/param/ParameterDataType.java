/*
 * Maps a parameter type name to a converter that turns a raw string into a typed value; from
 * resolves the name, and getConverter supplies the function to call.
 */
package com.fennovik.kjdp.core.config.param;

import com.fennovik.kjdp.commons.utils.ObjectUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;

import rx.functions.Func1;

public enum ParameterDataType {
	// 定义枚举值
	STRING("string", value -> ObjectUtils.toString(value)), 
	INT("int", value -> {
		// Empty input yields 0 instead of a parse error; other non-numeric text still throws
		// NumberFormatException.
		if (StringUtils.isEmpty(value)) {
			return 0;
		}
		return Integer.parseInt(value);
	}), 
	FLOAT("float",  value -> {
		if (StringUtils.isEmpty(value)) {
			return 0f;
		}
		return Float.parseFloat(value);
	}), 
	DOUBLE("double", value -> {
		if (StringUtils.isEmpty(value)) {
			return 0d;
		}
		return Double.parseDouble(value);
	});

	// 定义枚举属性
	private String dataType;
	private Func1<String, Object> converter;

	private ParameterDataType(String dataType, Func1<String, Object> converter) {
		this.dataType = dataType;
		this.converter = converter;
	}

	public static ParameterDataType from(String dataType) {
		// Empty and unknown names both fall back to STRING, and matching is case-sensitive, so
		// "INT" also yields STRING.
		if (StringUtils.isEmpty(dataType)) {
			return STRING;
		}
		for (ParameterDataType dataTypeEnum : ParameterDataType.values()) {
			if (dataTypeEnum.getDataType().equals(dataType)) {
				return dataTypeEnum;
			}
		}
		return STRING;
	}

	public String getDataType() {
		return dataType;
	}

	public Func1<String, Object> getConverter() {
		return converter;
	}
	
}
