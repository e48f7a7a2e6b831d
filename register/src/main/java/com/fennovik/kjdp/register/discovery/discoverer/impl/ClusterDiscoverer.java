/*
 * Reads per-cluster attributes (client, protocol, rule) from generic registry data keyed by
 * cluster name. Each getter returns null when the cluster or the attribute is missing. Because
 * checkNotify returns true, every read first goes through checkNotified.
 */
package com.fennovik.kjdp.register.discovery.discoverer.impl;

/**
 * 服务集群发现器
 */
public class ClusterDiscoverer extends GenericDiscoverer {

	/** 服务集群分类名称 **/
	public static final String CLUSTER_CATEGORY = "cluster";

	/** 集群属性：计算规则 **/
	public static final String URL_PARAMETER_RULE_KEY = "rule";

	/** 集群属性：客户端心跳监控 **/
	public static final String URL_PARAMETER_CLIENT_KEY = "client";

	/** 集群属性：id **/
	public static final String URL_PARAMETER_ID_KEY = "id";

	/** 集群属性：name**/
	public static final String URL_PARAMETER_NAME_KEY = "name";

	/**
	 * 获取服务集群心跳监控属性
	 * 
	 * @param clusterName 服务集群名称
	 * @return 心跳监控属性
	 */
	public String getClusterClient(String clusterName) {
		return getString(clusterName, URL_PARAMETER_CLIENT_KEY);
	}

	/**
	 * 获取服务集群服务调用协议属性
	 * 
	 * @param clusterName 服务集群名称
	 * @return 服务调用协议属性
	 */
	public String getClusterProtocol(String clusterName) {
		return getString(clusterName, "protocol");
	}

	/**
	 * 获取服务集群计算规则属性
	 * 
	 * @param clusterName 服务集群名称
	 * @return 计算规则属性
	 */
	public String getClusterRule(String clusterName) {
		return getString(clusterName, URL_PARAMETER_RULE_KEY);
	}

	@Override
	public String getDiscoverName() {
		return CLUSTER_CATEGORY;
	}

	@Override
	protected String getCategory() {
		return CLUSTER_CATEGORY;
	}

	@Override
	protected boolean checkNotify() {
		// Turns on the checkNotified step in GenericDiscoverer.get and getAll, which every getter
		// here reaches through getString.
		return true;
	}

}
