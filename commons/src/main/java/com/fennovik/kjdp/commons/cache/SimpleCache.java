/*
 * String-keyed cache whose bulk fetch() supplies nothing; each constructor only forwards its
 * settings, and the no-argument one also runs load() once.
 */
package com.fennovik.kjdp.commons.cache;

import com.google.common.cache.RemovalListener;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class SimpleCache<T> extends AbstractCache<String, T> {

    public SimpleCache() {
        // Runs after the implicit super() has built the cache; load() clears it and asks fetch()
        // for bulk entries.
        super.load();
    }

    public SimpleCache(RemovalListener<String, T> removalListener) {
        super(removalListener);
    }

    public SimpleCache(long maximumSize, long expire, TimeUnit timeUnit) {
        super(maximumSize, expire, timeUnit);
    }

    public SimpleCache(long maximumSize, long expire, TimeUnit timeUnit, RemovalListener<String, T> removalListener) {
        super(maximumSize, expire, timeUnit, removalListener);
    }

    @Override
    protected Map<String, T> fetch() {
        return null;
    }
}
