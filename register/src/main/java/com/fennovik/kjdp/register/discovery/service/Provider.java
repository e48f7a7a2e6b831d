/*
 * Holds one provider's address, active flag and string meta info, built through UrlProviderBuilder
 * either field by field or from a UrlRegisterData record. The builder starts with active set to
 * true. The constructor copies the builder's meta map into the provider's own map, so later
 * changes to the source map do not reach the provider.
 */
package com.fennovik.kjdp.register.discovery.service;

import com.fennovik.kjdp.commons.utils.ObjectUtils;
import com.fennovik.kjdp.register.UrlRegisterData;

import java.util.HashMap;
import java.util.Map;

/**
 * 服务提供者
 */
public class Provider {
	/** 服务地址 **/
	private String host;
	/** 服务端口 **/
	private String port;
	/** 服务路径 **/
	private String path;
	/** 活跃：true，非活跃：false **/
	private boolean active;

	/**
	 * Starts empty, so a provider built without meta info has an empty map rather than null.
	 */
	private Map<String, String> metaInfo = new HashMap<>();
	
	/**
	 * 初始化
	 */
	private Provider() {
		super();
	}

	public Provider(UrlProviderBuilder builder) {
		this.host = builder.host;
		this.port = builder.port;
		this.path = builder.path;
		this.active = builder.active;
		// Copying rather than keeping the builder's map keeps the provider's map separate from the
		// record it was read from.
		if(!ObjectUtils.isNull(builder.metaInfo)) {
			metaInfo.putAll(builder.metaInfo);
		}
	}
	
	
	public static UrlProviderBuilder urlBuilder() {
		return new UrlProviderBuilder();
	}

	/**
	 * 获取 ip
	 * 
	 * @return ip
	 */
	public String getHost() {
		return host;
	}

	/**
	 * 设置 ip
	 * 
	 * @param ip
	 */
	public void setHost(String ip) {
		this.host = ip;
	}

	/**
	 * 获取 port
	 * 
	 * @return port
	 */
	public String getPort() {
		return port;
	}

	/**
	 * 设置 port
	 * 
	 * @param port
	 */
	public void setPort(String port) {
		this.port = port;
	}

	/**
	 * 获取 path
	 * 
	 * @return path
	 */
	public String getPath() {
		return path;
	}

	/**
	 * 设置 path
	 * 
	 * @param path
	 */
	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * 获取 active
	 * 
	 * @return active
	 */
	public boolean isActive() {
		return active;
	}

	/**
	 * 设置 active
	 * 
	 * @param active
	 */
	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * 获取 metaInfo
	 *
	 * @return metaInfo
	 */
	public Map getMetaInfo() {
		return metaInfo;
	}
	/**
	 * 设置 metaInfo
	 *
	 * @param metaInfo
	 */
	public void setMetaInfo(Map metaInfo) {
        // Replaces the map itself instead of copying it, so the caller's map becomes the
        // provider's map.
        this.metaInfo = metaInfo;
    }

	public String getKey(String key) {
		// Returns null when the key is absent.
		return metaInfo.get(key);
	}

	public static class UrlProviderBuilder {
		private String host;
		private String port;
		private String path;
		private boolean active;
		private Map<String, String> metaInfo;
		/**
		 * 初始化
		 * 
		 */
		private UrlProviderBuilder() {
			super();
			// Providers count as active unless withActive(false) is called.
			this.active = true;
		}
		
		public UrlProviderBuilder withUrlData(UrlRegisterData urlData) {
			this.host = urlData.getHost();
			this.port = urlData.getPort();
			this.path = urlData.getPath();
			// Only the reference is stored here; the copy is made when build calls the
			// constructor.
			this.metaInfo = urlData.getMetaInfo();
			return this;
		}
		
		public UrlProviderBuilder withHost(String host) {
			this.host = host;
			return this;
		}
		
		public UrlProviderBuilder withPort(String port) {
			this.port = port;
			return this;
		}
		
		public UrlProviderBuilder withPath(String path) {
			this.path = path;
			return this;
		}
		
		public UrlProviderBuilder withActive(boolean active) {
			this.active = active;
			return this;
		}

		public UrlProviderBuilder withMetaInfo(Map<String, String> metaInfo) {
			this.metaInfo = metaInfo;
			return this;
		}

		public Provider build() {
			return new Provider(this);
		}
	}
}
