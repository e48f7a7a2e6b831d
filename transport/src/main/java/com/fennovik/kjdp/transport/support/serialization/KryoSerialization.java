/*
 * Static serialize and deserialize delegate to one commons Kryo wrapper, which is built with a
 * supplier of filtering class resolvers. The name check therefore sits in every resolver that
 * wrapper creates.
 */
package com.fennovik.kjdp.transport.support.serialization;

import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.util.DefaultClassResolver;

/**
 * kryo序列化, 使用commons中每线程一个的Kryo实例. 字节来自网络: 只读java.*与本项目的类, 其他类名
 * (数组按其元素类)被拒绝.
 */
public class KryoSerialization {

	private static final com.fennovik.kjdp.commons.serialization.KryoSerialization KRYO =
			new com.fennovik.kjdp.commons.serialization.KryoSerialization(() -> new DefaultClassResolver() {
				@Override
				protected Class getTypeByName(String className) {
					// Strips the array prefix so arrays are checked by element type:
					// "[Ljava.lang.String;" becomes "java.lang.String;" and passes, while "[[I"
					// becomes "I", whose single letter lets primitive arrays through.
					String name = className.replaceFirst("^\\[+L?", "");
					if (name.length() > 1 && !name.startsWith("java.") && !name.startsWith("com.fennovik.kjdp.")) {
						throw new KryoException("不允许反序列化的类:[" + className + "]");
					}
					return super.getTypeByName(className);
				}
			});

	public static <T> byte[] serialize(T message) {
		return KRYO.serializeToByte(message);
	}

	public static <T> T deserialize(byte[] byteBuf) {
		return KRYO.deserializeByte(byteBuf);
	}

}
