package com.fennovik.kjdp.commons.serialization;

/**
 * 序列化接口
 */
public interface ByteSerialization {
    /**
     * 序列化对象
     *
     * @param obj 需要序列化的对象
     * @param <T> 类型
     * @return 序列化后的字节数组
     */
    <T> byte[] serializeToByte(T obj);

    /**
     * 反序列化
     *
     * @param bytes 需要反序列化的字节数组
     * @param <T>   反序列化对象类型
     * @return 反序列化结果对象
     */
    <T> T deserializeByte(byte[] bytes);
}
