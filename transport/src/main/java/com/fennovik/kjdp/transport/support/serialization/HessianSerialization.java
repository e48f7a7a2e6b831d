package com.fennovik.kjdp.transport.support.serialization;

import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;
import com.caucho.hessian.io.SerializerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class HessianSerialization {

	/**
	 * Bytes come from the network: classes other than java.* and the project's own are read as
	 * maps, and Runtime, Process, System and Thread are refused (Hessian's allow list).
	 */
	private static final SerializerFactory SERIALIZER_FACTORY = new SerializerFactory();

	static {
		SERIALIZER_FACTORY.getClassFactory().allow("com.fennovik.kjdp.*");
	}

	public static <T> byte[] serialize(T message) throws IOException {
		ByteArrayOutputStream byteOutArray = new ByteArrayOutputStream();

		Hessian2Output output = new Hessian2Output(byteOutArray);
		output.writeObject(message);
		output.close();

		return byteOutArray.toByteArray();
	}

	public static <T> T deserialize(byte[] byteBuf) throws IOException {
		ByteArrayInputStream byteInArray = new ByteArrayInputStream(byteBuf);
		Hessian2Input input = new Hessian2Input(byteInArray);
		input.setSerializerFactory(SERIALIZER_FACTORY);

		Object resultObject = input.readObject();
		input.close();
		return (T) resultObject;
	}

}
