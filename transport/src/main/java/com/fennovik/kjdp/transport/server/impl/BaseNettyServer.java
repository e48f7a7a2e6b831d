/*
 * Wires a Handler into a NettyServer whose codec plays the SERVER role, so inbound bytes are
 * decoded as requests and outbound messages encoded as responses. Nothing binds at construction:
 * start reads the config and builds the server, which binds synchronously, and close releases it.
 */
package com.fennovik.kjdp.transport.server.impl;

import com.google.common.io.Closeables;
import com.fennovik.kjdp.transport.handler.Handler;
import com.fennovik.kjdp.transport.model.NettyServerConfig;
import com.fennovik.kjdp.transport.server.KjdpServer;
import com.fennovik.kjdp.transport.support.Endpoint;
import com.fennovik.kjdp.transport.support.netty.NettyHandler;
import com.fennovik.kjdp.transport.support.netty.NettyServer;
import com.fennovik.kjdp.transport.support.netty.codec.NettyDecoder;
import com.fennovik.kjdp.transport.support.netty.codec.NettyEncoder;

import java.io.Closeable;
import java.io.IOException;

public class BaseNettyServer implements Closeable,KjdpServer{
	
	public final static int DEFAULT_PORT = 60446;
	
	/**
	 * 端口
	 */
	public int port;
	
	/**
	 * 通道消息处理器
	 */
	public Handler channelHandler;
	
	public NettyServer nettyServer;
	
    private NettyServerConfig serverConfig;
	
	public BaseNettyServer(Handler channelHandler){
		this.channelHandler = channelHandler;
		this.serverConfig = new NettyServerConfig();
	}
	
	public BaseNettyServer(NettyServerConfig serverConfig,Handler channelHandler){
		this.channelHandler = channelHandler;
		this.serverConfig = serverConfig;
	}

	@Override
	public void start() {
		// The port is read here, not in the constructor, so a setPort on the config counts up to
		// the call to start; a null config fails here with NullPointerException.
		this.port = serverConfig.getPort();
		//启动服务
		this.nettyServer = NettyServer.builder()
				.port(this.port)
				.encoder(new NettyEncoder(Endpoint.SERVER))
				.decoder(new NettyDecoder(Endpoint.SERVER))
				.addHandler("kjdpHandler", new NettyHandler(this.channelHandler))
				.numBossThreads(NettyServer.cpus)
				.numWorkerThreads(NettyServer.cpus*4)
				.build();
	}

	@Override
	public void close() throws IOException {
		// With true, Closeables logs and swallows an IOException and does nothing when start never
		// ran, but the RuntimeException NettyServer.close throws on a second close still
		// propagates.
		Closeables.close(nettyServer,true);
	}

}
