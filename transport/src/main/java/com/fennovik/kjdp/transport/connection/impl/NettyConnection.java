/*
 * Adapts a Netty Channel to Connection, counting it as connected only when both
 * AbstractConnection's state and the channel agree. close() runs startClose, removal from
 * ConnectionManager, clearing of attributes, channel close and endClose in that order. A failure
 * in any middle step is logged and the later steps still run. send() checks liveness, writes and
 * flushes, waits for the write up to the request's timeout, and reports every failure as a
 * RemotingException carrying both addresses.
 */
package com.fennovik.kjdp.transport.connection.impl;

import com.fennovik.kjdp.commons.utils.LogUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.transport.connection.AbstractConnection;
import com.fennovik.kjdp.transport.connection.ConnectionManager;
import com.fennovik.kjdp.transport.exception.RemotingException;
import com.fennovik.kjdp.transport.exchange.Message;
import com.fennovik.kjdp.transport.exchange.Request;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;

import java.net.InetSocketAddress;

public class NettyConnection extends AbstractConnection {

	private Channel channel;

	public NettyConnection(Channel channel) {
		this.channel = channel;
	}

	@Override
	public void close() {
		startClose();
		try {
			// ConnectionManager removes the entry only if isConnected() already returns false at
			// this point.
			ConnectionManager.removeDiscConn(channel);
		} catch (Exception e) {
			LogUtils.warn(e.getMessage(), e);
		}
		try {
			getAttributes().clear();
		} catch (Exception e) {
			LogUtils.warn(e.getMessage(), e);
		}
		try {
			LogUtils.info("关闭 netty 通道：" + channel);
			channel.close();
		} catch (Exception e) {
			LogUtils.warn(e.getMessage(), e);
		}
		endClose();
	}

	@Override
	public void send(Message message) throws RemotingException {
		if (!isConnected()) {
			throw new RemotingException(this,
					StringUtils.format(
							"发送消息失败 {} : {}, 错误原因：通道已经关闭. 通道：: {} -> {}",
							(message == null ? "" : message.getClass().getName()), message,
							getLocalAddress(), getRemoteAddress()));
		}
		try {
			ChannelFuture future = channel.writeAndFlush(message);
			if (message instanceof Request) {
				int timeout = ((Request) message).getTimeout();
				// await takes milliseconds and returns false if the write has not finished in
				// time. Messages that are not a Request are not waited on, so their write may
				// still be pending when cause() is read below.
				if (!future.await(timeout)) {
					throw new RemotingException(this, "Failed to send message " + message
							+ " to " + getRemoteAddress() + " in timeout(" + timeout
							+ "ms) limit");
				}
			}
			// A non-null cause means the write failed; throwing it hands it to the catch below,
			// which wraps it.
			Throwable cause = future.cause();
			if (cause != null) {
				throw cause;
			}
		} catch (Throwable e) {
			throw new RemotingException(this, "Failed to send message " + message
					+ " to " + getRemoteAddress() + ", cause: " + e.getMessage(), e);
		}
	}

	@Override
	public boolean isConnected() {
		if (!super.isConnected()) {
			return false;
		}
		return channel != null && channel.isActive();
	}

	@Override
	public InetSocketAddress getLocalAddress() {
		// The cast assumes the channel is bound to an IP socket address.
		return (InetSocketAddress) channel.localAddress();
	}

	@Override
	public InetSocketAddress getRemoteAddress() {
		return (InetSocketAddress) channel.remoteAddress();
	}

}
