/*
 * Keeps one static registry of named caches, each mapping a key to a list of string maps.
 * setCacheMap replaces that registry wholesale and loads every cache it receives. The static
 * methods then add, reload or fetch caches by type, and all of them share the same map.
 */
package com.fennovik.kjdp.biz.cache;

import com.fennovik.kjdp.commons.cache.Cache;
import com.fennovik.kjdp.commons.utils.LogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CacheManager {

	private CacheManager(){}
	
	/**
	 * 缓存容器，缓存保存在Map中，供编码时直接获取
	 */
	private static Map<String, Cache<String, List<Map<String, String>>>> cacheMap = new HashMap<>();
	
	/**
	 * 注入缓存
	 * @param cacheMap
	 */
	public void setCacheMap(Map<String, Cache<String, List<Map<String, String>>>> cacheMap){
		LogUtils.info("开始加载缓存.");
		// The injected map replaces the registry itself, so caches added earlier through addCache
		// are no longer reachable.
		CacheManager.cacheMap = cacheMap;
		for(String key : CacheManager.cacheMap.keySet()){
			CacheManager.cacheMap.get(key).load();
			LogUtils.info("{}缓存加载成功.", key);
		}
		LogUtils.info("缓存加载完成.");
	}
	
	/**
	 * 添加缓存
	 * @param cacheType
	 * @param cache
	 */
	public static void addCache(String cacheType, Cache<String, List<Map<String, String>>> cache){
		addCache(cacheType, cache, false);
	}
	
	/**
	 * 添加缓存
	 * @param cacheType
	 * @param cache
	 * @param override
	 */
	public static void addCache(String cacheType, Cache<String, List<Map<String, String>>> cache, boolean override){
		// Without override, an existing type is left untouched, and the new cache is neither
		// stored nor loaded.
		if(!cacheMap.containsKey(cacheType) || override){
			cacheMap.put(cacheType, cache);
			cache.load();
		}
	}
	
	/**
	 * 刷新缓存
	 * @param cacheType
	 */
	public static void refreshCache(String cacheType){
		// Unknown types are ignored instead of failing.
		if(cacheMap.containsKey(cacheType)){
			getCache(cacheType).load();
		}
	}
	
	/**
	 * 获取缓存信息
	 * @param cacheType
	 * @return
	 */
	public static Cache<String, List<Map<String, String>>> getCache(String cacheType){
		return cacheMap.get(cacheType);
	}
}
