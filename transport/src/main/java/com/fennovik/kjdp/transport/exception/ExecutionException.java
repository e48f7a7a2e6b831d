/*
 * A RemotingException that also keeps the message object whose handling failed, which
 * getMessages() returns. Each constructor passes the Connection to the parent, which reads the
 * local and remote addresses from it.
 */
package com.fennovik.kjdp.transport.exception;

import com.fennovik.kjdp.transport.connection.Connection;

public class ExecutionException extends RemotingException {

	private static final long serialVersionUID = -2531085236111056860L;
	
	private final Object message;

	public ExecutionException(Object message, Connection connection, String msg, Throwable cause) {
		super(connection, msg, cause);
		this.message = message;
	}

	public ExecutionException(Object message, Connection connection, String msg) {
		super(connection, msg);
		this.message = message;
	}

	public ExecutionException(Object message, Connection connection, Throwable cause) {
		super(connection, cause);
		this.message = message;
	}

	public Object getMessages() {
		return message;
	}

}
