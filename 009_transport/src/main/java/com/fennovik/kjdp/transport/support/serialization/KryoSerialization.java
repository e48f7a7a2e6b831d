package com.fennovik.kjdp.transport.support.serialization;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.util.DefaultClassResolver;
import com.esotericsoftware.kryo.util.DefaultInstantiatorStrategy;
import com.esotericsoftware.kryo.util.MapReferenceResolver;

import org.objenesis.strategy.StdInstantiatorStrategy;

/**
 * kryo序列化, 每线程一个Kryo实例, 设置与commons中的相同. 字节来自网络: 只读java.*与本项目的类,
 * 其他类名(数组按其元素类)被拒绝.
 */
public class KryoSerialization {

	private static final ThreadLocal<Kryo> KRYO = ThreadLocal.withInitial(() -> {
		Kryo kryo = new Kryo(new DefaultClassResolver() {
			@Override
			protected Class getTypeByName(String className) {
				String name = className.replaceFirst("^\\[+L?", "");
				if (name.length() > 1 && !name.startsWith("java.") && !name.startsWith("com.fennovik.kjdp.")) {
					throw new KryoException("不允许反序列化的类:[" + className + "]");
				}
				return super.getTypeByName(className);
			}
		}, new MapReferenceResolver());
		kryo.setRegistrationRequired(false);
		kryo.setInstantiatorStrategy(new DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
		return kryo;
	});

	public static <T> byte[] serialize(T message) {
		Output output = new Output(256, -1);
		KRYO.get().writeClassAndObject(output, message);
		return output.toBytes();
	}

	@SuppressWarnings("unchecked")
	public static <T> T deserialize(byte[] byteBuf) {
		return (T) KRYO.get().readClassAndObject(new Input(byteBuf));
	}

}
