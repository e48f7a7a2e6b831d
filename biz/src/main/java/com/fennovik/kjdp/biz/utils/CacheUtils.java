/*
 * Read-only helpers over CacheManager: each cache type maps a group key to a list of row maps.
 * Every lookup here goes through getCache, so an unconfigured type behaves like an empty cache.
 */
package com.fennovik.kjdp.biz.utils;

import com.fennovik.kjdp.biz.cache.CacheManager;
import com.fennovik.kjdp.commons.cache.Cache;
import com.fennovik.kjdp.commons.utils.CollectionUtils;
import com.fennovik.kjdp.commons.utils.ObjectUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 缓存读取工具: 按缓存类型从CacheManager取数据, 缓存类型即spring-biz.xml中CacheManager的cacheMap的key.
 */
public class CacheUtils {

	/** 数据字典, 按DICT_CODE分组 */
	public static final String DICT = "dict";

	/** 服务信息(STATUS, LOG_FLAG), 按SERVICE_CODE分组 */
	public static final String SERVICE = "service";

	/** 子系统节点(NODE_ID, ORG_CODES), 按SYS_CODE分组 */
	public static final String SYS_NODE = "sysNode";

	/** 虚拟柜员(ORG_CODE, OP_CODE, F_OP_USER, F_SESSION), 按SYS_CODE分组 */
	public static final String VIRTUAL_OP = "virtualOp";

	private CacheUtils() {
	}

	/**
	 * 取某类缓存的全部数据, 没有配置该类缓存时为空Map
	 */
	public static Map<String, List<Map<String, String>>> getCache(String cacheType) {
		Cache<String, List<Map<String, String>>> cache = CacheManager.getCache(cacheType);
		if (ObjectUtils.isNull(cache)) {
			// A fresh empty map, so get on it returns null for every key.
			return new HashMap<String, List<Map<String, String>>>();
		}
		return cache.getAll();
	}

	/**
	 * 取服务信息, 没有时为null
	 */
	public static Map<String, String> getServiceInfo(String serviceCode) {
		List<Map<String, String>> serviceInfos = getCache(SERVICE).get(serviceCode);
		// Only the first row of the group is returned; a missing or empty group gives null, as an
		// unknown service code does.
		return CollectionUtils.isEmpty(serviceInfos) ? null : serviceInfos.get(0);
	}

	/**
	 * 取子系统的节点配置
	 */
	public static List<Map<String, String>> getSysNodes(String sysCode) {
		// Returns null when no group exists for the system code.
		return getCache(SYS_NODE).get(sysCode);
	}

	/**
	 * 取子系统的虚拟柜员配置
	 */
	public static List<Map<String, String>> getVirtualOperators(String sysCode) {
		return getCache(VIRTUAL_OP).get(sysCode);
	}
}
