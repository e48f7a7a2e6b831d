/*
 * Static helpers that pass objects and byte arrays straight to HessianSerialization or
 * KryoSerialization; the transformer picks between the two pairs by protocol code. Each method
 * returns or throws whatever its delegate does.
 */
package com.fennovik.kjdp.transport.utils;

import com.fennovik.kjdp.transport.support.serialization.HessianSerialization;
import com.fennovik.kjdp.transport.support.serialization.KryoSerialization;

import java.io.IOException;

public class SerializeUtils {

	public static final String DEFAULT_ENCODING = "UTF-8";

	public static <T> byte[] hessianSerialize(T message) throws IOException {
		return HessianSerialization.serialize(message);
	}

	/**
	 * The result type T is inferred by the caller, and no check is made that the bytes hold that
	 * type.
	 */
	public static <T> T hessianDeserialize(byte[] byteBuf) throws IOException {
		return HessianSerialization.deserialize(byteBuf);
	}

	public static <T> byte[] kryoSerialize(T message) throws IOException {
		return KryoSerialization.serialize(message);
	}

	public static <T> T kryoDeserialize(byte[] byteBuf) throws IOException {
		return KryoSerialization.deserialize(byteBuf);
	}

}
