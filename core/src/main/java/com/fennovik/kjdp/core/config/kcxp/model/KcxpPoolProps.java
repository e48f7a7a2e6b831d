/*
 * Lists the pool setting keys, each with its property name and whether it may be left empty. Only
 * paramFomatter is nullable; from maps a key string back to its constant.
 */
package com.fennovik.kjdp.core.config.kcxp.model;

public enum KcxpPoolProps {
	/**
	 * 连接超时时间
	 */
	timeout("timeout", false),
	 /**
	  * 最小连接池数量
	  */
	  minPoolSize("minPoolSize", false),
	 /**
	  * 最大连接池数量
	  */
	 maxPoolSize("maxPoolSize", false),
	 /**
	  * 扩展池数量
	  */
	 appedSize("appedSize", false),
	 /**
	  *请求间隔时间
	  */
	 delayTime("delayTime", false),
	 /**
	  *入参格式化器，可为空
	  */
	 paramFomatter ("paramFomatter",true),
	 ;

	
	private String prop;
	private boolean nullable;

	private KcxpPoolProps(String prop,boolean nullable) {
		this.prop = prop;
		this.nullable = nullable;
	}

	public String getProp() {
		return prop;
	}
	
	public boolean isNullable(){
		return nullable;
	}

	/**
	 * Matches the exact, case-sensitive property name and returns null for an unknown or null key.
	 */
	public static KcxpPoolProps from(String key) {
		for (KcxpPoolProps tmpEnum : KcxpPoolProps.values()) {
			if (tmpEnum.getProp().equals(key)) {
				return tmpEnum;
			}
		}
		return null;
	}
}
