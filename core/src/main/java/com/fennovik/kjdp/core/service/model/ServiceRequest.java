/*
 * Holds one service call: the service code plus the data and header parameters that GenericRequest
 * keeps. The constructors take the "service" entry out of the data map and keep it apart. toMap
 * puts it back, building the REQ_COMM_DATA / REQ_MSG_HDR structure that GenericServiceParser
 * writes out as JSON and reads back through the two-map constructor.
 */
package com.fennovik.kjdp.core.service.model;

import com.fennovik.kjdp.commons.utils.ObjectUtils;
import com.fennovik.kjdp.core.model.GenericRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * 服务请求.
 */
public class ServiceRequest extends GenericRequest {

	/**
	 * <p>
	 * 请求头映射.
	 */
	public static final String REQ_MSG_HDR = "REQ_MSG_HDR";

	/**
	 * <p>
	 * 数据映射.
	 */
	public static final String REQ_COMM_DATA = "REQ_COMM_DATA";

	/**
	 * <p>
	 * service定义字段key.
	 */
	public static final String SERVICE = "service";

	private String serviceCode;

	public ServiceRequest() {
		super();
	}

	public ServiceRequest(Map<String, Object> requestMap) {
		// This form has no header input, so the common parameters start as an empty map.
		super(requestMap, new HashMap<>());
		// remove changes the caller's map, so the service code is not left behind as an ordinary
		// parameter.
		this.serviceCode = ObjectUtils.toString(requestMap.remove(SERVICE));
	}

	public ServiceRequest(Map<String, Object> requestMap, Map<String, String> commonMap) {
		super(requestMap, commonMap);
		this.serviceCode = ObjectUtils.toString(requestMap.remove(SERVICE));
	}

	/**
	 * <p>
	 * 返回service编号.
	 * 
	 * @return service(String)
	 */
	public String getServiceCode() {
		return serviceCode;
	}

	/**
	 * <p>
	 * 设置service编号.
	 * 
	 * @param serviceCode
	 */
	public void setServiceCode(String serviceCode) {
		this.serviceCode = serviceCode;
	}

	/**
	 * <p>
	 * 请求数据转为map.
	 * 
	 * @return map(Map<String,Object>)
	 */
	public Map<String, Object> toMap() {
		Map<String, Object> tmpMap = new HashMap<>();
		// The params are copied so that adding the service key changes only the output map and not
		// the parameters this request holds.
		Map<String, Object> tmpParamsMap = new HashMap<>(this.getParams().getMap());
		tmpParamsMap.put(SERVICE, serviceCode);
		tmpMap.put(REQ_COMM_DATA, tmpParamsMap);
		// Unlike the data section, the header map is put in as it is, without a copy.
		tmpMap.put(REQ_MSG_HDR, this.getCommonParams().getMap());
		return tmpMap;
	}
}
