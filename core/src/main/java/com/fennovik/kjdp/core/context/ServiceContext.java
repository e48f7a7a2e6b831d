package com.fennovik.kjdp.core.context;

import com.fennovik.kjdp.commons.context.ThreadContext;
import com.fennovik.kjdp.commons.utils.ArrayUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;

import java.util.Map;

/**
 * 执行服务时的上下文.
 */
public class ServiceContext extends ThreadContext {
	
	private static final String INVOKE_SERVICES_KEY  = "INVOKE_SERVICES";
	private static final String COMMON_PARAMS_KEY    = "COMMON_PARAMS";
	private static final String BUSINESS_PARAMS_CHECK_KEY   = "BUSINESS_PARAMS_CHECK";
	
	// 接入渠道、身份
	public static final String CHANNEL_KEY   = "CHANNEL";
	public static final String IDENTITY_KEY  = "IDENTITY";
	
	/**
	 * One shared instance for every caller; its state lives in the inherited ThreadContext
	 * storage.
	 */
	private static final ServiceContext context = new ServiceContext();
	
	private ServiceContext() {
	}

	/**
	 * 获取服务执行上下文.
	 * @return 服务执行上下文
	 */
	public static ServiceContext getServiceContext() {
		return context;
	}
	
	/**
	 * 启用业务参数检查开关.
	 */
	public void enableBusinessParamsCheck() {
		put(BUSINESS_PARAMS_CHECK_KEY, true);
	}
	
	/**
	 * 禁用业务参数检查开关.
	 */
	public void disableBusinessParamsCheck() {
		put(BUSINESS_PARAMS_CHECK_KEY, false);
	}
	
	/**
	 * 判断业务参数检查开关是否检查.
	 * @return 是否检查业务参数
	 */
	public boolean isBusinessParamsCheckEnabled() {
		// The false argument covers the case where neither switch method has been called.
		return get(BUSINESS_PARAMS_CHECK_KEY, false);
	}
	
	/**
	 * 设置依赖的服务到上下文.
	 * @param services 依赖的服务
	 */
	public void setInvokeServices(String services) {
		put(INVOKE_SERVICES_KEY, services);
	}

	/**
	 * 获取依赖的服务列表.
	 * @return 依赖的服务列表
	 */
	public String[] getInvokeServices() {
		// Null or empty yields an empty array, never null, so callers can loop directly.
		String services = get(INVOKE_SERVICES_KEY);
		if (!StringUtils.isEmpty(services)) {
			return ArrayUtils.split(services);
		} else {
			return new String[0];
		}
	}
	
	/**
	 * 设置通用参数到上下文.
	 * @param commonParams 通用参数
	 */
	public void setCommonParams(Map<String, String> commonParams) {
		put(COMMON_PARAMS_KEY, commonParams);
	}
	
	/**
	 * 获取上下文中的通用参数.
	 * @return 通用参数
	 */
	public Map<String, String> getCommonParams() {
		// Unchecked; returns whatever was stored under the key.
		return get(COMMON_PARAMS_KEY);
	}
	
	/**
	 * 获取当前通用参数上下文, 并从上下文中将其移除.
	 * @return 通用参数
	 */
	public Map<String, String> removeCommonParams() {
		// After this, getCommonParams returns the removed entry no more until setCommonParams is
		// called again.
		return remove(COMMON_PARAMS_KEY);
	}
	
	/**
	 * 设置渠道到上下文中.
	 * @param channel 渠道号
	 */
	public void setChannel(String channel) {
		// An empty channel is skipped, so any earlier value stays in place instead of being
		// cleared.
		if (!StringUtils.isEmpty(channel)) {
			put(CHANNEL_KEY, channel);
		}
	}
	
	/**
	 * 获取上下文中的渠道.
	 * @return 渠道号
	 */
	public String getChannel() {
		return get(CHANNEL_KEY);
	}
	
	/**
	 * 设置身份到上下文中.
	 * @param identity 身份
	 */
	public void setIdentity(String identity) {
		// An empty identity is skipped, so any earlier value stays in place.
		if (!StringUtils.isEmpty(identity)) {
			put(IDENTITY_KEY, identity);
		}
	}
	
	/**
	 * 获取上下文中的身份.
	 * @return 身份
	 */
	public String getIdentity() {
		return get(IDENTITY_KEY);
	}
	
}
