/*
 * Checked exception for transport failures that records the connection's local and remote
 * addresses when it is built.
 */
package com.fennovik.kjdp.transport.exception;

import com.fennovik.kjdp.transport.connection.Connection;

import java.net.InetSocketAddress;

public class RemotingException extends Exception {
	private static final long serialVersionUID = -3160452149606778709L;

	private InetSocketAddress localAddress;

	private InetSocketAddress remoteAddress;

	/**
	 * The connection must be non-null, because its addresses are read immediately.
	 */
	public RemotingException(Connection connection, String msg) {
		super(msg);
		this.localAddress = connection.getLocalAddress();
		this.remoteAddress = connection.getRemoteAddress();
	}

	/**
	 * Both addresses stay null here; NettyClient.connect uses this form because no connection
	 * exists yet when a connect fails.
	 */
	public RemotingException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public RemotingException(Connection connection, String msg, Throwable cause) {
		super(msg, cause);
		this.localAddress = connection.getLocalAddress();
		this.remoteAddress = connection.getRemoteAddress();
	}

	public RemotingException(Connection connection, Throwable cause) {
		super(cause);
		this.localAddress = connection.getLocalAddress();
		this.remoteAddress = connection.getRemoteAddress();
	}

	public InetSocketAddress getLocalAddress() {
		return localAddress;
	}

	public InetSocketAddress getRemoteAddress() {
		return remoteAddress;
	}
}
