/*
 * Bridges Netty channel events to a Handler: each event looks up the channel's Connection through
 * ConnectionManager and passes it to the matching Handler callback. Then, in a finally block, it
 * calls ConnectionManager.removeDiscConn for the channel even when the callback throws. The class
 * is @Sharable, so one instance can sit in every connection's pipeline, and it keeps no
 * per-channel state.
 */
package com.fennovik.kjdp.transport.support.netty;

import com.fennovik.kjdp.transport.connection.Connection;
import com.fennovik.kjdp.transport.connection.ConnectionManager;
import com.fennovik.kjdp.transport.exchange.Message;
import com.fennovik.kjdp.transport.handler.Handler;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

/**
 * KJDP netty Handler
 * 
 */
@ChannelHandler.Sharable
public class NettyHandler extends SimpleChannelInboundHandler<Message> {

	// 通道处理器
	private Handler handler;

	public NettyHandler(Handler handler) {
		// Since BaseNettyServer.start creates this handler before binding, a null Handler makes
		// start fail before any port is opened.
		if (handler == null) {
			throw new IllegalArgumentException("handler == null");
		}
		this.handler = handler;
	}

	@Override
	public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
		super.channelRegistered(ctx);
	}

	public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
		Connection connection = ConnectionManager.getConnectionByChannel(ctx
				.channel());
		// Unregistration is forwarded as disconnected only for a connection the manager still
		// knows and reports as connected.
		if (connection == null || !connection.isConnected()) {
			return;
		}
		try {
			this.handler.disconnected(connection);
		} finally {
			ConnectionManager.removeDiscConn(ctx.channel());
		}
	}

	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		Connection connection = ConnectionManager.getConnectionByChannel(ctx
				.channel());
		try {
			this.handler.connected(connection);
		} finally {
			ConnectionManager.removeDiscConn(ctx.channel());
		}
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		super.channelInactive(ctx);
	}

	public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
		// Flushes writes queued while the last batch of reads was handled.
		ctx.flush();
	}

	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause)
			throws Exception {
		Connection connection = ConnectionManager.getConnectionByChannel(ctx
				.channel());
		try {
			this.handler.caught(connection, cause);
		} finally {
			ConnectionManager.removeDiscConn(ctx.channel());
		}
	}

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, Message msg)
			throws Exception {

		// SimpleChannelInboundHandler releases msg after this returns, and inbound objects that
		// are not a Message skip this method and go on to the next handler.
		Connection connection = ConnectionManager.getConnectionByChannel(ctx
				.channel());
		try {
			this.handler.received(connection, msg);
		} finally {
			ConnectionManager.removeDiscConn(ctx.channel());
		}
	}
}
