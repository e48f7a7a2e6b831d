/*
 * Builds a Netty TCP client whose pipeline puts a 4-byte length in front of each outgoing frame,
 * splits incoming frames by that length, and runs the chosen encoder, decoder and optional
 * handler. The order of use is builder() setters, then build(), then connect(), then send().
 * connect() wraps the new channel in the Connection that ConnectionManager keeps for it, and
 * send() forwards to that Connection. close() closes the connection if it is live and shuts down
 * the event loop group made by build().
 */
package com.fennovik.kjdp.transport.client.impl;

import com.fennovik.kjdp.commons.utils.LogUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.transport.client.KjdpClient;
import com.fennovik.kjdp.transport.connection.Connection;
import com.fennovik.kjdp.transport.connection.ConnectionManager;
import com.fennovik.kjdp.transport.exception.RemotingException;
import com.fennovik.kjdp.transport.exchange.Request;
import com.fennovik.kjdp.transport.handler.impl.ClientHandler;
import com.fennovik.kjdp.transport.support.Endpoint;
import com.fennovik.kjdp.transport.support.netty.NettyHandler;
import com.fennovik.kjdp.transport.support.netty.codec.NettyDecoder;
import com.fennovik.kjdp.transport.support.netty.codec.NettyEncoder;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;

public class NettyClient  implements KjdpClient{

	private String host;
	
	private int port;
	
	private EventLoopGroup group;

	/** 核心bootstrap **/
	private Bootstrap bootstrap;
	
	private Channel channel;
	
	private Connection connection;

	private NettyClient(String host, int port, Bootstrap bootstrap, EventLoopGroup group) {
		this.host = host;
		this.port = port;
		this.bootstrap = bootstrap;
		this.group = group;
	}

	@Override
	public void close() {
		// Only a live connection is closed here; the group shutdown below runs either way.
		if(connection!=null && connection.isConnected()){
			connection.close();
		}
		// The client's event loop threads end with it.
		group.shutdownGracefully();
	}

	@Override
	public void send(Request request) throws RemotingException {
		// Until connect() has succeeded there is no connection, so the request is dropped without
		// an error.
		if(connection==null){
			return;
		}
		connection.send(request);
	}

	@Override
	public Connection connect() throws RemotingException {
		try {
			// sync() blocks until the TCP connect finishes and rethrows its failure, which the
			// catch turns into a RemotingException that names the host.
			channel = bootstrap.connect(host, port).sync().channel();
			// ConnectionManager hands back the Connection already registered for this channel, or
			// a new one that it registers if the channel is active.
			connection = ConnectionManager.getConnectionByChannel(channel);
		} catch (Exception e) {
			String msg = StringUtils.format("连接到{}失败:", host);
			LogUtils.error(msg, e);
			throw new RemotingException(msg, e);
		}
		return connection;
	}

	public static Builder builder() {
		return new Builder();
	}

	public static class Builder {
		/**
		 * The defaults are the codecs for the CLIENT endpoint; encoder() and decoder() replace
		 * them before build().
		 */
		private ChannelHandler encoder = new NettyEncoder(Endpoint.CLIENT);
		private ChannelHandler decoder = new NettyDecoder(Endpoint.CLIENT);
		private NettyHandler nettyHandler;
		private String host;
		private int port;

		public Builder host(String host) {
			this.host = host;
			return this;
		}

		public Builder port(int port) {
			this.port = port;
			return this;
		}

		public Builder encoder(ChannelHandler encoder) {
			this.encoder = encoder;
			return this;
		}

		public Builder decoder(ChannelHandler decoder) {
			this.decoder = decoder;
			return this;
		}

		/**
		 * Without this call the pipeline ends at the decoder and no handler sees decoded messages.
		 */
		public Builder setHandler(ClientHandler clientHandler) {
			this.nettyHandler = new NettyHandler(clientHandler);
			return this;
		}

		public NettyClient build() {
			// Each build creates its own event loop group; close() shuts it down with the connection.
			EventLoopGroup group = new NioEventLoopGroup();

			// 实例化Bootstrap
			Bootstrap bootstrap = new Bootstrap();
			bootstrap.group(group).channel(NioSocketChannel.class).handler(new ChannelInitializer<SocketChannel>() {
				@Override
				protected void initChannel(SocketChannel ch) throws Exception {
					// Outbound, the encoder's bytes pass through LengthFieldPrepender, so a
					// 100-byte body goes out as 104 bytes. Inbound, LengthFieldBasedFrameDecoder
					// reads the 4-byte length, strips it (initialBytesToStrip 4) and passes the
					// body to the decoder. Frames longer than 16384 bytes are rejected.
					ch.pipeline().addLast(new LengthFieldPrepender(4)).addLast(new LengthFieldBasedFrameDecoder(16384, 0, 4, 0, 4)).addLast(encoder)
							.addLast(decoder);
					if (nettyHandler != null) {
						ch.pipeline().addLast(nettyHandler);
					}
				}
			});

			return new NettyClient(host, port, bootstrap, group);
		}
	}

	private NettyClient() {

	}

}
