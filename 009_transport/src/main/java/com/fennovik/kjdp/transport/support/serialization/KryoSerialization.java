package com.fennovik.kjdp.transport.support.serialization;

/**
 * kryo序列化, 使用commons中每线程一个的Kryo实例
 */
public class KryoSerialization {

	public static <T> byte[] serialize(T message) {
		return com.fennovik.kjdp.commons.serialization.KryoSerialization.getInstance().serializeToByte(message);
	}

	public static <T> T deserialize(byte[] byteBuf) {
		return com.fennovik.kjdp.commons.serialization.KryoSerialization.getInstance().deserializeByte(byteBuf);
	}

}
