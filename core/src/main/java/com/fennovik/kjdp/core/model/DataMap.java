/*
 * Wraps one row Map, reads values as strings through ObjectUtils.toString or as ints parsed from
 * that string, and writes straight through to the wrapped map.
 */
package com.fennovik.kjdp.core.model;

import com.fennovik.kjdp.commons.utils.ObjectUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 单行记录(Map)的包装, 直接读写被包装的Map, 写入即对原Map生效.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class DataMap {

	private Map map;

	// 初始化空结构
	public DataMap() {
		this.map = new HashMap<String, Object>();
	}

	public DataMap(Map map) {
		// Keeps the caller's map without copying, so changes show on both sides.
		this.map = map;
	}

	/**
	 * 返回被包装的Map本身.
	 */
	public Map<String, Object> getMap() {
		return map;
	}

	/**
	 * 返回所有值转为字符串(null为"")后的新Map.
	 */
	public Map<String, String> getStringMap() {
		// Builds a new map on each call, converting keys as well as values, so later writes to the
		// row are not reflected in it.
		Map<String, String> tmpMap = new HashMap<String, String>();
		for (Object key : map.keySet()) {
			tmpMap.put(ObjectUtils.toString(key), ObjectUtils.toString(map.get(key)));
		}
		return tmpMap;
	}

	public String getString(String key) {
		return ObjectUtils.toString(map.get(key));
	}

	/**
	 * 值为空时返回默认值.
	 */
	public int getInt(String key, int defVal) {
		String tmpValue = getString(key);
		// An empty string gives the default. Otherwise parseInt applies, so "12" gives 12 and
		// non-numeric text throws NumberFormatException.
		if (StringUtils.isEmpty(tmpValue)) {
			return defVal;
		}
		return Integer.parseInt(tmpValue);
	}

	public Object getObject(String key) {
		return map.get(key);
	}

	public Object put(String key, Object value) {
		return map.put(key, value);
	}

	public String toString() {
		return String.valueOf(map);
	}
}
