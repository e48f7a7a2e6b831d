package com.fennovik.kjdp.commons.serialization;

import java.io.IOException;

/**
 * 序列化和反序列化为字符串
 */
public interface StringSerialization {
    /**
     * 序列化
     *
     * @param obj 需要将象序列化的对象
     * @param <T> 泛型类型
     * @return 序列化结果
     * @throws IOException IO异常
     */
    public <T> String serializeToStr(T obj) throws IOException;


    /**
     * 反序列化
     *
     * @param str 字符串类型
     * @param <T> 泛型类型
     * @return 结果对象
     * @throws IOException IO异常
     */
    public <T> T deserializeStr(String str) throws IOException;
}
