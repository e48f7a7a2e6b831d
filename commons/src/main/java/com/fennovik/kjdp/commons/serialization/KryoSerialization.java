/*
 * Turns objects into Kryo bytes and back, and wraps those bytes in Base64 text for the string
 * form. Each thread builds its own Kryo the first time it uses the instance, through a
 * ThreadLocal, with a class resolver taken from the supplier, so one KryoSerialization can be
 * shared by many threads. The string methods only add Base64 and UTF-8 on top of the byte methods.
 */
package com.fennovik.kjdp.commons.serialization;

import com.esotericsoftware.kryo.ClassResolver;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.util.DefaultClassResolver;
import com.esotericsoftware.kryo.util.DefaultInstantiatorStrategy;

import java.io.UnsupportedEncodingException;
import java.util.function.Supplier;

import org.apache.commons.codec.binary.Base64;
import org.objenesis.strategy.StdInstantiatorStrategy;

/**
 * kryo序列化(Kryo非线程安全, 每个线程一个实例)
 */
public class KryoSerialization implements ByteSerialization, StringSerialization {
    /**
     * Shared instance built with Kryo's DefaultClassResolver; a resolver that refuses some names
     * needs its own instance from the constructor.
     */
    private static KryoSerialization instance = new KryoSerialization(DefaultClassResolver::new);

    private final ThreadLocal<Kryo> kryos;

    /**
     * Each thread's Kryo resolves class names with a resolver from classResolvers, e.g. one that
     * refuses some names.
     */
    public KryoSerialization(Supplier<ClassResolver> classResolvers) {
        // The lambda runs once per thread on that thread's first get(), so classResolvers.get() is
        // called once per thread and no resolver is shared between threads.
        kryos = ThreadLocal.withInitial(() -> {
            Kryo kryo = new Kryo(classResolvers.get(), null);
            // Unregistered classes are written by name, references are tracked so shared and
            // cyclic objects keep their identity, and classes without a no-arg constructor fall
            // back to Objenesis instantiation.
            kryo.setRegistrationRequired(false);
            kryo.setReferences(true);
            kryo.setInstantiatorStrategy(new DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
            return kryo;
        });
    }

    /**
     * 获取实例
     *
     * @return 实例
     */
    public static KryoSerialization getInstance() {
        return instance;
    }

    public <T> byte[] serializeToByte(T obj) {
        // The buffer starts at 256 bytes, and a max of -1 lets it grow without limit as the object
        // graph is written.
        Output output = new Output(256, -1);
        kryos.get().writeClassAndObject(output, obj);
        return output.toBytes();
    }

    @SuppressWarnings("unchecked")
    public <T> T deserializeByte(byte[] bytes) {
        // The class is read from the stream, so the cast to T is unchecked and a mismatch shows
        // only where the caller uses the result.
        return (T) kryos.get().readClassAndObject(new Input(bytes));
    }

    public <T> String serializeToStr(T obj) {
        try {
            return new String(Base64.encodeBase64(serializeToByte(obj)), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public <T> T deserializeStr(String text) {
        try {
            return deserializeByte(Base64.decodeBase64(text.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
