package com.fennovik.kjdp.core.model;

import com.fennovik.kjdp.commons.utils.CollectionUtils;
import com.fennovik.kjdp.commons.utils.ObjectUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 业务数据接口服务请求的内容. 对请求参数的统一包装.
 */
public class GenericRequest {
	
	private Map<String, Object> requestMap = new HashMap<String, Object>();
	private Map<String, String> commonMap = new HashMap<String, String>();

	public GenericRequest() {
	}
	
	public GenericRequest(Map<String, Object> requestMap) {
		// Null or empty input keeps the internal HashMap, so setParam always has a map to write
		// to.
		if (!CollectionUtils.isEmpty(requestMap)) {
			this.requestMap = requestMap;
		}
	}
	
	public GenericRequest(Map<String, Object> requestMap, Map<String, String> commonMap) {
		if (!CollectionUtils.isEmpty(requestMap)) {
			this.requestMap = requestMap;
		}
		if (!CollectionUtils.isEmpty(commonMap)) {
			this.commonMap = commonMap;
		}
	}

	// ------------------------------------------------------------------------
	// 用于统一处理处理单个业务参数
	
	/**
	 * 设置统一处理的业务请求参数.
	 * @param requestMap 请求业务参数
	 */
	public void setParams(Map<String, Object> requestMap) {
		// Stored as given, without the empty check the constructors apply.
		this.requestMap = requestMap;
	}
	
	/**
	 * 获取业务请求参数. 
	 * @return 业务请求参数
	 */
	public DataMap getParams() {
		return new DataMap(requestMap);
	}
	
	/**
	 * 获取业务请求参数key.
	 * @param key 业务请求参数key
	 * @return 业务请求参数值
	 */
	public <T> T getParam(String key) {
		return getParam(key, null);
	}
	
	/**
	 * 获取业务请求参数key，如果请求业务参数中不包含该参数，则返回指定默认的值.
	 * @param key 业务请求参数key
	 * @param defVal 指定默认值
	 * @return 业务请求参数值
	 */
	public <T> T getParam(String key, T defVal) {
		// Only key presence decides: a key mapped to null returns null, not defVal.
		if (!requestMap.containsKey(key)) {
			return defVal;
		}
		return (T) requestMap.get(key);
	}

	/**
	 * 获取字符型业务请求参数值.
	 * @param key 业务请求参数key
	 * @return 业务请求参数值
	 */
	public String getString(String key) {
		return getString(key, null);
	}

	/**
	 * 获取字符型业务请求参数值，如果请求业务参数中该参数为空，则返回指定默认的值.
	 * @param key 业务请求参数key
	 * @param defVal 指定默认值
	 * @return 业务请求参数值
	 */
	public String getString(String key, String defVal) {
		String tmpValue = ObjectUtils.toString(requestMap.get(key));
		// An empty string counts as missing here, unlike getParam, so "" returns defVal.
		if (StringUtils.isEmpty(tmpValue)) {
			return defVal;
		}
		return tmpValue;
	}

	/**
	 * 获取整型业务请求参数值.
	 * @param key 业务请求参数key
	 * @return 业务请求参数值
	 */
	public int getInt(String key) {
		return getInt(key, 0);
	}

	/**
	 * 获取整型业务请求参数值，如果请求业务参数中该参数为空，则返回指定默认的值.
	 * @param key 业务请求参数key
	 * @param defVal 指定默认值
	 * @return 业务请求参数值
	 */
	public int getInt(String key, int defVal) {
		String tmpValue = ObjectUtils.toString(requestMap.get(key));
		if (StringUtils.isEmpty(tmpValue)) {
			return defVal;
		}
		// "12" gives 12; "1.5" or "abc" throw NumberFormatException.
		return Integer.parseInt(tmpValue);
	}

	/**
	 * 获取flag业务请求参数值.
	 * @param key 业务请求参数key
	 * @return 业务请求参数值
	 */
	public boolean getBoolean(String key) {
		String tmpValue = ObjectUtils.toString(requestMap.get(key));
		if (StringUtils.isEmpty(tmpValue)) {
			return false;
		}
		// Only "true" in any letter case gives true; "1" or "yes" give false.
		return Boolean.valueOf(tmpValue);
	}

	/**
	 * 设置业务请求参数.
	 * @param key 业务请求参数key
	 * @param v 业务参数值
	 */
	public void setParam(String key, Object v) {
		requestMap.put(key, v);
	}
	
	// ------------------------------------------------------------------------
	// 用于统一处理通用参数
	
	/**
	 * 设置通用参数.
	 * @param commonMap 通用参数
	 */
	public void setCommonParams(Map<String, String> commonMap) {
		// Stored as given, without the empty check the constructor applies.
		this.commonMap = commonMap;
	}
	
	/**
	 * 获取通用参数.
	 * @return 通用参数
	 */
	public DataMap getCommonParams() {
		return new DataMap(commonMap);
	}
	
	/**
	 * 获取通用参数.
	 * @param key 通用参数
	 * @return 通用参数值
	 */
	public String getCommonParam(String key) {
		return ObjectUtils.toString(commonMap.get(key));
	}
	
}
