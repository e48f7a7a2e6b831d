/*
 * Maps a message to and from a wire type T by role: a CLIENT encodes requests and decodes
 * responses, a SERVER encodes responses and decodes requests, and subclasses supply the four
 * conversions.
 */
package com.fennovik.kjdp.transport.support;

import com.fennovik.kjdp.transport.exchange.Message;
import com.fennovik.kjdp.transport.exchange.Request;
import com.fennovik.kjdp.transport.exchange.Response;

import io.netty.handler.codec.CodecException;

public abstract class KjdpMessageTransformer<T> {

	protected static String DEFAULT_CHARSET = "UTF-8";

	public T encode(Endpoint endpoint, Message message) throws Exception {
		switch (endpoint) {
		case CLIENT:
			// A message whose type does not fit the role fails with ClassCastException, and a null
			// endpoint fails at the switch with NullPointerException.
			return serializeRequest((Request) message);
		case SERVER:
			return serializeResponse((Response) message);
		default:
			throw new CodecException("错误的角色:[" + endpoint.name() + "]");
		}
	}
	
	public Message decode(Endpoint endpoint, T buff) throws Exception {
		switch (endpoint) {
		case CLIENT:
			return deserializeResponse(buff);
		case SERVER:
			return deserializeRequest(buff);
		default:
			throw new CodecException("错误的角色:[" + endpoint.name() + "]");
		}
	}

	public abstract T serializeRequest(Request message) throws Exception;

	public abstract Request deserializeRequest(T input) throws Exception;

	public abstract T serializeResponse(Response message) throws Exception;

	public abstract Response deserializeResponse(T input) throws Exception;

}
