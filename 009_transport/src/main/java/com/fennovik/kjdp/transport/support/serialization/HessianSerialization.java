package com.fennovik.kjdp.transport.support.serialization;

import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class HessianSerialization {

	public static <T> byte[] serialize(T message) throws IOException {
		ByteArrayOutputStream byteOutArray = new ByteArrayOutputStream();

		Hessian2Output output = new Hessian2Output(byteOutArray);
		output.writeObject(message);
		output.close();

		byte[] bytes = byteOutArray.toByteArray();
		return bytes;
	}

	public static <T> T deserialize(byte[] byteBuf) throws IOException {
		ByteArrayInputStream byteInArray = new ByteArrayInputStream(byteBuf);
		Hessian2Input input = new Hessian2Input(byteInArray);

		Object resultObject = input.readObject();
		input.close();
		return (T) resultObject;
	}

}
