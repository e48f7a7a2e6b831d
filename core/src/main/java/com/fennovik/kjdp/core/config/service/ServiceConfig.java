/*
 * Holds a data service's settings parsed from an attribute map, plus input parameters and business
 * entries that are attached afterwards through setters. Unknown keys are ignored and absent keys
 * keep the field defaults.
 */
package com.fennovik.kjdp.core.config.service;

import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.core.config.param.InputParameter;

import java.util.List;
import java.util.Map;

/**
 * 数据接口服务配置.
 */
public class ServiceConfig {
	
	private String serviceCode;
	private String serviceName;
	/**
	 * Defaults are serviceType "1", SOAP off, ticket check on and result position 0; inputParams
	 * and businesses stay null until they are set.
	 */
	private String serviceType = "1";
	private boolean soapEnable = false;
	private boolean ticketCheck = true;
	private int resultPosition;
	private String attr1;
	private List<InputParameter> inputParams;
	private List<ServiceBusiness> businesses;

	/**
	 * 数据接口信息初始化.
	 * @param attrMap 数据接口基本信息
	 */
	public ServiceConfig(Map<String, String> attrMap) {
		for (String name : attrMap.keySet()) {
			String value = attrMap.get(name);
			
			if ("service_code".equals(name)) {
				this.serviceCode = value;
			} else if ("service_name".equals(name)) {
				this.serviceName = value;
			} else if ("service_type".equals(name)) {
				this.serviceType = value;
			} else if ("ticket_check".equals(name)) {
				if (!StringUtils.isEmpty(value)) {
					// Only the exact value "1" means true, so "0", "true" or "yes" all give false,
					// while an empty value keeps the default true.
					this.ticketCheck = "1".equals(value) ? true : false;
				}
			} else if ("soap_enable".equals(name)) {
				if (!StringUtils.isEmpty(value)) {
					this.soapEnable = "1".equals(value) ? true : false;
				}
			} else if ("result_position".equals(name)) {
				if (!StringUtils.isEmpty(value)) {
					// A non-numeric value such as "a" makes parseInt throw NumberFormatException
					// out of the constructor.
					this.resultPosition = Integer.parseInt(value);
				}
			} else if ("attr1".equals(name)) {
				this.attr1 = value;
			}
		}
	}
	
	public String getServiceCode() {
		return serviceCode;
	}
	
	public String getServiceName() {
		return serviceName;
	}
	
	public String getServiceType() {
		return serviceType;
	}
	
	public boolean isSoapEnable() {
		return soapEnable;
	}
	
	public boolean isTicketCheck() {
		return ticketCheck;
	}
	
	public int getResultPosition() {
		return resultPosition;
	}
	
	public String getAttr1() {
		return attr1;
	}
	
	public List<InputParameter> getInputParams() {
		return inputParams;
	}
	
	public void setInputParams(List<InputParameter> inputParams) {
		this.inputParams = inputParams;
	}
	
	public List<ServiceBusiness> getBusinesses() {
		return businesses;
	}
	
	public void setBusinesses(List<ServiceBusiness> businesses) {
		this.businesses = businesses;
	}
}
