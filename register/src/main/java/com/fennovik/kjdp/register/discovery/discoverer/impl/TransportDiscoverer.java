/*
 * Reads per-channel attributes from generic registry data. getTransportParser returns the parser
 * name stored for a channel, or null when the channel or the key is absent.
 */
package com.fennovik.kjdp.register.discovery.discoverer.impl;

/**
 * 服务通道发现器
 */
public class TransportDiscoverer extends GenericDiscoverer {

	/** 服务通道分类名称 **/
	public static final String TRANSOPRT_CATEGORY = "transport";

	/** 服务通道属性：解析器名称 **/
	public static final String URL_PARAMETER_PARSER_KEY = "parser";

	/**
	 * 获取解析器名称
	 * 
	 * @param tName 服务通道名称
	 * @return 解析器名称
	 */
	public String getTransportParser(String tName) {
		return getString(tName, URL_PARAMETER_PARSER_KEY);
	}

	@Override
	public String getDiscoverName() {
		return TRANSOPRT_CATEGORY;
	}

	@Override
	protected String getCategory() {
		return TRANSOPRT_CATEGORY;
	}
	
	/**
	 * Makes every read call checkNotified first.
	 */
	@Override
	protected boolean checkNotify() {
		return true;
	}
}
