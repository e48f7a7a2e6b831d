/*
 * Wraps the shared RedisClient with typed helpers. Objects stored with set are serialized to text
 * with Kryo, or with a given StringSerialization, and are read back with get using the same
 * serialization. setString and getString pass text through unchanged. Time arguments in any
 * TimeUnit are converted to milliseconds before they reach the client, and values and valuesString
 * fan a key pattern out into one read per matching key.
 */
package com.fennovik.kjdp.core.utils;

import com.fennovik.kjdp.commons.serialization.KryoSerialization;
import com.fennovik.kjdp.commons.serialization.StringSerialization;
import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.core.redis.RedisClient;
import com.fennovik.kjdp.core.redis.RedisClientFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class RedisUtils {

    private RedisUtils() {
    }

    /**
     * Both fields are resolved once when the class loads and are shared by all callers.
     */
    private static RedisClient redisClient = RedisClientFactory.getRedisClient();

    private static StringSerialization serialization = KryoSerialization.getInstance();

    public static String set(String key, Object value) {
        try {
            return redisClient.set(key, serialization.serializeToStr(value));
        } catch (IOException e) {
            throw new RuntimeException("对象序列化异常!", e);
        }
    }

    /**
     * 设置值以及过期时间
     *
     * @param key
     * @param value
     * @param second
     * @return
     */
    public static String set(String key, Object value, long second) {
        return set(key, value, second, TimeUnit.SECONDS);
    }

    /**
     * 设置值以及过期时间
     *
     * @param key
     * @param value
     * @param time
     * @param timeUnit
     * @return
     */
    public static String set(String key, Object value, long time, TimeUnit timeUnit) {
        try {
            // TimeUnit conversion truncates toward zero: 2 MINUTES becomes 120000 ms, 1500
            // MICROSECONDS becomes 1 ms, and anything under 1 ms becomes 0. Overflow saturates at
            // Long.MAX_VALUE.
            return redisClient.set(key, serialization.serializeToStr(value), TimeUnit.MILLISECONDS.convert(time, timeUnit));
        } catch (IOException e) {
            throw new RuntimeException("对象序列化异常!", e);
        }
    }

    public static String setString(String key, String value) {
        return redisClient.set(key, value);
    }

    /**
     * 设置值以及过期时间
     *
     * @param key
     * @param value
     * @param second
     * @return
     */
    public static String setString(String key, String value, long second) {
        return setString(key, value, second, TimeUnit.SECONDS);
    }

    /**
     * 设置值以及过期时间
     *
     * @param key
     * @param value
     * @param time
     * @param timeUnit
     * @return
     */
    public static String setString(String key, String value, long time, TimeUnit timeUnit) {
        return redisClient.set(key, value, TimeUnit.MILLISECONDS.convert(time, timeUnit));
    }

    /**
     * Uses the shared Kryo serialization; pass another StringSerialization to read values written
     * with it.
     */
    public static <T> T get(String key) {
        return get(key, serialization);
    }

    public static <T> T get(String key, StringSerialization serialization) {
        String value = redisClient.get(key);
        // A blank stored text yields null without attempting deserialization.
        if (StringUtils.isEmpty(value)) {
            return null;
        }
        try {
            // T is unchecked, so a wrong T fails with ClassCastException where the caller
            // uses the result, not here.
            return serialization.deserializeStr(value);
        } catch (IOException e) {
            throw new RuntimeException("对象反序列化异常!", e);
        }
    }

    public static String getString(String key) {
        String value = redisClient.get(key);
        // As in get, an empty string is reported as null rather than as an empty value.
        if (StringUtils.isEmpty(value)) {
            return null;
        }
        return value;
    }

    public static Boolean exists(String key) {
        return redisClient.exists(key);
    }

    /**
     * 设置key的过期时间，超过时间后，将会自动删除该key
     *
     * @param key
     * @param seconds
     * @return
     */
    public static Long expire(String key, long seconds) {
        return expire(key, seconds, TimeUnit.SECONDS);
    }

    /**
     * 设置key的过期时间，超过时间后，将会自动删除该key
     *
     * @param key
     * @param time
     * @param timeUnit
     * @return
     */
    public static Long expire(String key, long time, TimeUnit timeUnit) {
        // Expiry is passed to the client in milliseconds, so a seconds value of 30 arrives as
        // 30000.
        return redisClient.expire(key, TimeUnit.MILLISECONDS.convert(time, timeUnit));
    }

    /**
     * 查询key的过期时间
     *
     * @param key
     * @return
     */
    public static Long ttl(String key) {
        return redisClient.ttl(key);
    }

    public static Long remove(String key) {
        return redisClient.remove(key);
    }

    /**
     * 列出满足匹配条件的key
     *
     * @param pattern
     * @return
     */
    public static Set<String> keys(String pattern) {
        return redisClient.keys(pattern);
    }

    /**
     * 列出满足条件的key列表，并返回获取key的value值
     *
     * @param pattern
     * @param <T>
     * @return
     */
    public static <T> Map<String, T> values(String pattern) {
        return values(pattern, serialization);
    }

    public static <T> Map<String, T> values(String pattern, StringSerialization serialization) {
        // Keys are listed once and each value is then fetched with its own get, so the map is not
        // a single snapshot. Every matching key gets an entry, possibly null.
        Set<String> keySet = redisClient.keys(pattern);
        Map<String, T> values = new HashMap<>();
        for (String key : keySet) {
            values.put(key, get(key, serialization));
        }
        return values;
    }

    /**
     * 以字符串返回列出满足条件的key的value值
     *
     * @param pattern
     * @return
     */
    public static Map<String, String> valuesString(String pattern) {
        // Uses the same per-key reading as values, but returns the raw text through getString.
        Set<String> keySet = redisClient.keys(pattern);
        Map<String, String> values = new HashMap<>();
        for (String key : keySet) {
            values.put(key, getString(key));
        }
        return values;
    }

    public static List<String> lRange(String key, long start, long end) {
        return redisClient.lRange(key, start, end);
    }
}
