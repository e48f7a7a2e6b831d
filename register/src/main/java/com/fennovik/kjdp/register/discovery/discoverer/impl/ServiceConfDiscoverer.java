package com.fennovik.kjdp.register.discovery.discoverer.impl;

import com.fennovik.kjdp.commons.utils.StringUtils;

/**
 * 服务配置发现器
 */
public class ServiceConfDiscoverer extends GenericDiscoverer {

	/** 服务配置分类名称 **/
	public static final String SEVICE_CONF_CATEGORY = "serviceConf";

	/** 服务配置属性：timeout**/
	public static final String URL_PARAMETER_TIMEOUT_KEY = "timeout";

	/** 服务配置属性：最大容量**/
	public static final String URL_PARAMETER_MAX_CAPACITY_KEY = "maxCapacity";

	/** 服务配置属性：令牌级别**/
	public static final String URL_PARAMETER_TOKEN_LEVEL_KEY = "tokenLvl";

	/** 服务配置属性：是否记录日志**/
	public static final String URL_PARAMETER_LOG_ENABLE_KEY = "logEnable";

	/**
	 * 获取服务配置超时时间
	 * 
	 * @param serviceCode 服务编码
	 * @param defVal 缺省超时时间
	 * @return 实际超时时间
	 */
	public int getTimeout(String serviceCode, int defVal) {
		return getInt(serviceCode, URL_PARAMETER_TIMEOUT_KEY, defVal);
	}

	/**
	 * 获取服务配置最大容量控制
	 * 
	 * @param serviceCode 服务编码
	 * @param defVal 缺省最大容量
	 * @return 实际最大容量
	 */
	public int getMaxCapacity(String serviceCode, int defVal) {
		return getInt(serviceCode, URL_PARAMETER_MAX_CAPACITY_KEY, defVal);
	}

	/**
	 * 获取服务配置令牌级别
	 * 
	 * @param serviceCode 服务编码
	 * @return 令牌级别
	 */
	public String getTokenLvl(String serviceCode) {
		return getString(serviceCode, URL_PARAMETER_TOKEN_LEVEL_KEY);
	}

	/**
	 * 检查服务编码是否需要记录日志
	 * 
	 * @param serviceCode 服务编码
	 * @return t:记录日志；f:不记日志
	 */
	public boolean logEnable(String serviceCode) {
		String logStr = getString(serviceCode, URL_PARAMETER_LOG_ENABLE_KEY);
		// Only the exact string "1" enables logging; a missing entry or key gives false.
		return "1".equals(logStr);
	}

	/**
	 * 是否存在包含指定服务编码所对应的服务配置
	 * 
	 * @param serviceCode 服务编码
	 * @return t:存在相应的服务配置；f:不存在相应的服务配置
	 */
	public boolean exist(String serviceCode) {
		// An entry counts only if it has a non-empty timeout or maxCapacity; other keys alone do
		// not count.
		return null != get(serviceCode)
					&& (!StringUtils.isEmpty(getString(serviceCode, URL_PARAMETER_TIMEOUT_KEY)) 
							|| !StringUtils.isEmpty(getString(serviceCode, URL_PARAMETER_MAX_CAPACITY_KEY)));
	}

	@Override
	public String getDiscoverName() {
		return SEVICE_CONF_CATEGORY;
	}

	@Override
	protected String getCategory() {
		return SEVICE_CONF_CATEGORY;
	}

	@Override
	protected boolean checkNotify() {
		// Reads of service configuration skip checkNotified and return null or the given default
		// when nothing has been loaded.
		return false;
	}
}
