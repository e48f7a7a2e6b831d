/*
 * Holds the HTTP client's connection pool setting, the total connection cap, which defaults to 20.
 */
package com.fennovik.kjdp.web.http.model;

/**
 * client的配置
 *
 */
public class ClientConfig {
	private int maxConnections = 20;

	/**
	 * 获取maxConnections
	 */
	public int getMaxConnections() {
		return maxConnections;
	}

	/**
	 * 设置maxConnections
	 */
	public void setMaxConnections(int maxConnections) {
		this.maxConnections = maxConnections;
	}
}
