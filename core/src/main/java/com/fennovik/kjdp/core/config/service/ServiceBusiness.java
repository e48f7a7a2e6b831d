/*
 * Holds one business entry of a service, filled from an attribute map whose keys business_code,
 * business_type and ignore_params set the three fields.
 */
package com.fennovik.kjdp.core.config.service;

import java.util.Map;

/**
 * 服务受益的业务.
 */
public class ServiceBusiness {
	
	private String businessCode;
	private String businessType;
	private String ignoreParams = "";

	public ServiceBusiness() {
	}
	
	/**
	 * 业务信息初始化.
	 * @param attrMap 业务信息
	 */
	public ServiceBusiness(Map<String, String> attrMap) {
		// Keys other than these three are ignored; absent keys leave businessCode and businessType
		// null and ignoreParams as the empty string.
		for (String name : attrMap.keySet()) {
			String value = attrMap.get(name);
			
			if ("business_code".equals(name)) {
				this.businessCode = value;
			} else if ("business_type".equals(name)) {
				this.businessType = value;
			} else if ("ignore_params".equals(name)) {
				this.ignoreParams = value;
			}
		}
	}
	
	public String getBusinessCode() {
		return businessCode;
	}
	
	public void setBusinessCode(String businessCode) {
		this.businessCode = businessCode;
	}
	
	public String getBusinessType() {
		return businessType;
	}
	
	public void setBusinessType(String businessType) {
		this.businessType = businessType;
	}
	
	public String getIgnoreParams() {
		return ignoreParams;
	}
	
}
