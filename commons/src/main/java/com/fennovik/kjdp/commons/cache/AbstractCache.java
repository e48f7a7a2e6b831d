/*
 * Wraps a Guava LoadingCache behind the Cache interface. Each constructor stores size, expiry and
 * listener settings and then builds the cache. Single-key misses are loaded through fetch(key),
 * and load() refills everything from the subclass's bulk fetch(). Reads that fail in any way come
 * back as null.
 */
package com.fennovik.kjdp.commons.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.fennovik.kjdp.commons.utils.CollectionUtils;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public abstract class AbstractCache<K, V> implements Cache<K, V> {
    private LoadingCache<K, V> cache;

    /**
     * Long.MAX_VALUE here and in expire leaves the cache effectively unbounded and non-expiring
     * unless a constructor supplies other values.
     */
    private long maximumSize = Long.MAX_VALUE;

    private long expire = Long.MAX_VALUE;

    private TimeUnit timeUnit = TimeUnit.MINUTES;

    private RemovalListener<K, V> removalListener;


    protected AbstractCache() {
        buildCache();
    }

    protected AbstractCache(RemovalListener<K, V> removalListener) {
        this.removalListener = removalListener;
        buildCache();
    }

    protected AbstractCache(long maximumSize, long expire, TimeUnit timeUnit) {
        this.maximumSize = maximumSize;
        this.expire = expire;
        this.timeUnit = timeUnit;
        buildCache();
    }

    protected AbstractCache(long maximumSize, long expire, TimeUnit timeUnit, RemovalListener<K, V> removalListener) {
        this.maximumSize = maximumSize;
        this.expire = expire;
        this.timeUnit = timeUnit;
        this.removalListener = removalListener;
        buildCache();
    }

    private void buildCache() {
        CacheBuilder builder = CacheBuilder.newBuilder();

        builder.maximumSize(maximumSize);

        // Expiry counts from the last read or write of an entry, not from its creation.
        builder.expireAfterAccess(expire, timeUnit);

        if (null != removalListener) {
            builder.removalListener(removalListener);
        }

        // On a miss, cache.get calls this loader, which delegates to fetch(key).
        cache = builder.build(new CacheLoader<K, V>() {
            @Override
            public V load(K key) throws Exception {
                return fetch(key);
            }
        });
    }

    @Override
    public void put(K key, V value) {
        cache.put(key, value);
    }

    @Override
    public void putAll(Map<K, V> kvMap) {
        cache.putAll(kvMap);
    }

    @Override
    public V get(K key) {
        return getValue(key);
    }

    @Override
    public Map<K, V> getAll() {
        // Returns Guava's live map view, so changes made through it affect the cache.
        return cache.asMap();
    }

    @Override
    public void removeAll() {
        cache.invalidateAll();
    }

    @Override
    public void remove(K key) {
        cache.invalidate(key);
    }

    @Override
    public void load() {
        // Invalidating first drops keys that the new bulk data no longer contains; until putAll
        // runs, readers find an empty cache.
        cache.invalidateAll();
        Map<K, V> tmpMap = fetch();
        if (!CollectionUtils.isEmpty(tmpMap)) {
            cache.putAll(tmpMap);
        }
    }

    @Override
    public V load(K key) {
        // Discarding the entry forces the following get to go through the loader rather than
        // return the cached value.
        cache.invalidate(key);
        return getValue(key);
    }

    private V getValue(K key) {
        try {
            // Any failure, including a loader that throws or returns null (which Guava rejects),
            // is swallowed and reported as null.
            return cache.get(key);
        } catch (Exception e) {
            return null;
        }
    }

    protected V fetch(K key) {
        return getValue(key);
    }

    protected abstract Map<K, V> fetch();

}
