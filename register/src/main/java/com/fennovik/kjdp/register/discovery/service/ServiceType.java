package com.fennovik.kjdp.register.discovery.service;

/**
 * 服务的类型
 */
public enum ServiceType {
	
	/**内部服务**/
	INNER("0"),
	/**外部服务**/
	OUTTER("1"),
	/**事物编排**/
	CHOREOGRAPHY("2");
	
	/** 服务类型值 **/
	private String type;
	
	/**
	 * 初始化
	 */
	private ServiceType(String typeCode) {
		// These codes are the strings stored under the type key in registry URL data.
		this.type = typeCode;
	}
	
	/**
	 * 获取 typeCode
	 *
	 * @return typeCode
	 */
	public String getTypeCode() {
		return type;
	}
	/**
	 * 设置 typeCode
	 *
	 * @param typeCode
	 */
	public void setTypeCode(String typeCode) {
	    this.type = typeCode;
	}
	
	/**
	 * Returns null, not an exception, for an unknown or null code.
	 */
	public static ServiceType fromTypeValue(String typeVal) {
		for(ServiceType serviceType : ServiceType.values()) {
			if(serviceType.getTypeCode().equals(typeVal)) {
				return serviceType;
			}
		}
		return null;
	}
}
