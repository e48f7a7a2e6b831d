/*
 * Serializable base of transport messages, holding serialization type codes; the default code is
 * KRYO_PROTOCOL_TYPE.
 */
package com.fennovik.kjdp.transport.exchange;

import java.io.Serializable;

public class Message implements Serializable{
	/** 消息序列化版本 */
	private static final long serialVersionUID = 1L;
	/** 序列化方式 */
	public static final int HESSIAN_PROTOCOL_TYPE = 1;
	public static final int KRYO_PROTOCOL_TYPE = 2;
	public static final int DEFAULT_PROTOCOL_TYPE = KRYO_PROTOCOL_TYPE;
}
