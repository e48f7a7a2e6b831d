/*
 * Plain holder describing a container: the port it listens on, its service type and the enabled
 * applications in a map keyed by String, with getters and setters that do no checks.
 */
package com.fennovik.kjdp.container.model;

import java.util.Map;

/**
 * 描述容器: 端口、服务类型及启用的应用
 */
public class Container {
	//容器端口
	private int port;
	//容器服务类型(netty)
	private String containerType;
	//启用的应用
	private Map<String, Application> apps;

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getContainerType() {
		return containerType;
	}

	public void setContainerType(String containerType) {
		this.containerType = containerType;
	}

	public Map<String, Application> getApps() {
		return apps;
	}

	public void setApps(Map<String, Application> apps) {
		this.apps = apps;
	}
}
