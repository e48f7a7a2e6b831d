/*
 * Holds the port a server binds to, BaseNettyServer.DEFAULT_PORT unless setPort is called before
 * start.
 */
package com.fennovik.kjdp.transport.model;

import com.fennovik.kjdp.transport.server.impl.BaseNettyServer;

public class NettyServerConfig {
	
	/**
     * Netty server bind port
     */
    private int port = BaseNettyServer.DEFAULT_PORT;

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

}
