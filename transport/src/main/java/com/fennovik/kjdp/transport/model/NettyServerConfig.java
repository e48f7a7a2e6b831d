package com.fennovik.kjdp.transport.model;

public class NettyServerConfig {
	
	/**
     * Netty server bind port
     */
    private int port = 60446;

	/**
	 * Read once by BaseNettyServer.start(); changing it later does not move a running server.
	 */
	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

}
