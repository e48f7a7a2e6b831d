/*
 * Converts objects to Hessian 2 bytes and back, with Base64 string forms built on top of the byte
 * methods; one shared instance is used. I/O failures become IllegalArgumentException. The UTF-8
 * encoding lookups, which never fail on a standard JVM, are wrapped in IllegalStateException.
 */
package com.fennovik.kjdp.commons.serialization;

import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Base64;

/**
 * hessian2序列化
 */
public class HessianSerialization implements ByteSerialization, StringSerialization {
    private HessianSerialization() {
    }

    private static HessianSerialization instance = new HessianSerialization();

    /**
     * 获取实例
     *
     * @return 实例
     */
    public static HessianSerialization getInstance() {
        return instance;
    }

    /**
     * 序列化对象
     *
     * @param obj 需要序列化的对象
     * @return 序列化后的字节数组
     */
    public <T> byte[] serializeToByte(T obj) {
        ByteArrayOutputStream byteOutArray = new ByteArrayOutputStream();
        Hessian2Output output = new Hessian2Output(byteOutArray);
        try {
            output.writeObject(obj);
            // close flushes the Hessian output buffer into the byte array; without it toByteArray
            // could miss the tail of the data.
            output.close();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to serialize object", e);
        }

        return byteOutArray.toByteArray();
    }

    /**
     * 反序列化
     *
     * @param bytes 需要反序列化的字节数组
     * @return 反序列化结果对象
     */
    public <T> T deserializeByte(byte[] bytes) {
        // bytes must hold one complete Hessian 2 value; only the first object is read.
        ByteArrayInputStream byteInArray = new ByteArrayInputStream(bytes);

        Hessian2Input input = new Hessian2Input(byteInArray);

        try {
            Object resultObject = input.readObject();
            input.close();
            // The cast is unchecked, so a type mismatch surfaces as a ClassCastException where the
            // caller assigns the result.
            return (T) resultObject;
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to deserialize object", e);
        }
    }

    /**
     * 序列化对象为Base64字符串
     *
     * @param obj 需要序列化的对象
     * @param <T> 类型
     * @return 序列化后的Base64字符串
     */
    public <T> String serializeToStr(T obj) {
        try {
            // Base64 output is pure ASCII, so decoding it as UTF-8 is exact.
            return new String(Base64.encodeBase64(serializeToByte(obj)), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 反序列化
     *
     * @param text 需要反序列化的Base64字符串
     * @param <T>  反序列化对象类型
     * @return 反序列化结果对象
     */
    public <T> T deserializeStr(String text) {
        try {
            // Reverses serializeToStr: the Base64 text is decoded to bytes, then read as Hessian.
            return deserializeByte(Base64.decodeBase64(text.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

}
