/*
 * Holds the pools registered by KcxpPoolPostProcessor: the first configured pool's name and
 * instance as the default, plus a map from pool key to pool. getKcxpPool and keySet fail with
 * NullPointerException if the map was never set.
 */
package com.fennovik.kjdp.core.config.kcxp;

import com.fennovik.kjdp.core.config.kcxp.pool.KcxpPool;

import java.util.Map;
import java.util.Set;

/**
 * 已注册的KcxpPool集合
 *
 */
public class KcxpPools{
	
	private String defaultKcxpPoolName;
	
	private KcxpPool defaultKcxpPool;

	private Map<String, KcxpPool> kcxpPoolsMap;
	
	public String getDefaultKcxpPoolName() {
		return defaultKcxpPoolName;
	}

	public void setDefaultKcxpPoolName(String defaultKcxpPoolName) {
		this.defaultKcxpPoolName = defaultKcxpPoolName;
	}

	public Map<String, KcxpPool> getKcxpPoolsMap() {
		return kcxpPoolsMap;
	}

	public KcxpPool getDefaultKcxpPool() {
		return defaultKcxpPool;
	}

	public void setDefaultKcxpPool(KcxpPool defaultKcxpPool) {
		this.defaultKcxpPool = defaultKcxpPool;
	}

	/**
	 * Returns null for a key that was not configured.
	 */
	public KcxpPool getKcxpPool(String poolKey) {
		return kcxpPoolsMap.get(poolKey);
	}
	
	public void setKcxpPoolsMap(Map<String, KcxpPool> kcxpPoolsMap) {
		this.kcxpPoolsMap = kcxpPoolsMap;
	}
	
	public Set<String> keySet(){
		return kcxpPoolsMap.keySet();
	}

}
