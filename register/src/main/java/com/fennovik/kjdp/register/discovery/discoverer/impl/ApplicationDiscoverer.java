/*
 * Keeps one static map of application providers shared by every instance, keyed by a
 * protocol$host$port$path classifier. Registry batches arrive through update, which turns them
 * into URL records and adds, replaces or removes one entry per record. getActionData hands
 * subscribers the same map. Readers call checkNotified before touching the map, and getProvider
 * rebuilds the key with buildClassifier, so both sides must pass the same four parts.
 */
package com.fennovik.kjdp.register.discovery.discoverer.impl;

import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.register.RegisterData;
import com.fennovik.kjdp.register.UrlRegisterData;
import com.fennovik.kjdp.register.discovery.discoverer.AbstractDiscoverer;
import com.fennovik.kjdp.register.discovery.service.Provider;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 应用发现器
 */
public class ApplicationDiscoverer extends AbstractDiscoverer<Map<String, Provider>> {

	/** 应用分类名称 **/
	public static final String APPLICATION_CATEGORY = "applications";

	/** 中间层应用 **/
	public static final String MIDDLETIER_APPLICATION = "middletier";

	/** 前置应用 **/
	public static final String EDGE_APPLICATION = "edge";

	/** url参数：type **/
	public static final String URL_PARAMETER_TYPE_KEY = "type";

	/** 所有应用数据：key为classifier **/
	private static final ConcurrentMap<String, Provider> ALL_PROVIDERS = new ConcurrentHashMap<>();

	/**
	 * 获取所有应用数据
	 * 
	 * @return 应用数据集合
	 */
	public Map<String, Provider> getProviders() {
		this.checkNotified();
		// Returns the live static map, not a copy, so callers see later updates, and any change
		// they make is seen by every instance.
		return ALL_PROVIDERS;
	}

	/**
	 * 获取指定的应用数据
	 * 
	 * @param protocol 应用协议
	 * @param host 主机地址
	 * @param port 应用端口号，无端口号则传空字符串
	 * @param path 应用名称
	 * @return 应用数据
	 */
	public Provider getProvider(String protocol, String host, String port, String path) {
		this.checkNotified();
		return ALL_PROVIDERS.get(buildClassifier(protocol, host, port, path));
	}

	/**
	 * 构建应用数据的classifier 返回值格式为：protocol$host$port$path
	 * 
	 * @param protocol 应用协议
	 * @param host 主机地址
	 * @param port 应用端口号，无端口号则传空字符串
	 * @param path 应用名称
	 * @return 返回构建后的字符串
	 */
	public static String buildClassifier(String protocol, String host, String port, String path) {
		return StringUtils.format("{}${}${}${}", protocol, host, port, path);
	}

	@Override
	protected String getCategory() {
		return APPLICATION_CATEGORY;
	}

	@Override
	public String getDiscoverName() {
		return APPLICATION_CATEGORY;
	}

	@Override
	protected Map<String, Provider> getActionData() {
		return ALL_PROVIDERS;
	}

	@Override
	protected void update(List<RegisterData> dataList) {
		List<UrlRegisterData> urlList = this.toUrlRegisterData(dataList);
		for (UrlRegisterData urlData : urlList) {
			String applicationName = urlData.getClassifier();
			// A null protocol removes the entry. An empty protocol keeps it, but as an inactive
			// provider holding only host, port and path. Any other protocol stores a full
			// provider. Each record replaces whatever was already stored under its classifier.
			if (urlData.isNullProtocol()) {// 过滤掉null，表示该动态节点已删除
				ALL_PROVIDERS.remove(applicationName);
			} else if (urlData.isEmptyProtocol()) {
				// 过滤掉empty，表示是永久节点，永久节点设置active为false
				ALL_PROVIDERS.put(applicationName, Provider.urlBuilder().withHost(urlData.getHost()).withPort(urlData.getPort()).withPath(urlData.getPath()).withActive(false).build());
			} else {
				ALL_PROVIDERS.put(applicationName, Provider.urlBuilder().withUrlData(urlData).build());
			}
		}
	}

}
