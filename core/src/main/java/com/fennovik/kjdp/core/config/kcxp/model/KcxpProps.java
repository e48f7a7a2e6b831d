/*
 * Lists the connection setting keys, each with its property name and a nullable flag. Only szSSL
 * may be empty; from resolves a key string to its constant.
 */
package com.fennovik.kjdp.core.config.kcxp.model;

public enum KcxpProps {
	szServerName("szServerName",false),
	username("username",false),
	password("password",false),
	nProtocal("nProtocal",false),
	nPort("nPort",false),
	szAddress("szAddress",false),
	szSendQName("szSendQName",false),
	szReceiveQName("szReceiveQName",false),
	szSSL("szSSL",true)
	;
				
	private String prop;
	private boolean nullable;

	private KcxpProps(String prop,boolean nullable) {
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
	 * Returns null when no property name equals the key, including for a null key.
	 */
	public static KcxpProps from(String key) {
		for (KcxpProps tmpEnum : KcxpProps.values()) {
			if (tmpEnum.getProp().equals(key)) {
				return tmpEnum;
			}
		}
		return null;
	}
}
