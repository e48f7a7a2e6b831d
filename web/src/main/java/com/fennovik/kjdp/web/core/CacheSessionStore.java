/*
 * Keeps sessions in memory as a two-level cache, with an outer cache from session id to a
 * per-session cache of attribute names to values. persist writes a KjdpSession's snapshot, either
 * updating the per-session cache in place or building a new one whose expiry is the session's
 * inactive interval. get, getAll and expire read or drop those caches. When an entry in a
 * per-session cache expires, its removal listener drops the whole session id from the outer cache,
 * so later persists of that non-new session return false.
 */
package com.fennovik.kjdp.web.core;

import com.google.common.cache.RemovalCause;
import com.fennovik.kjdp.commons.cache.Cache;
import com.fennovik.kjdp.commons.cache.SimpleCache;
import com.fennovik.kjdp.commons.utils.CollectionUtils;
import com.fennovik.kjdp.commons.utils.LogUtils;
import com.fennovik.kjdp.commons.utils.ObjectUtils;
import com.fennovik.kjdp.web.api.SessionStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * 缓存session持久
 */
public class CacheSessionStore implements SessionStore {

    private Cache<String /*sessionId*/, Cache<String /*sessionKey*/, Object>> cache = new SimpleCache<>();

    @Override
    public boolean persist(final KjdpSession session) {
        String sid = session.getId();
        Map<String, Object> sessionSnapshot = session.snapshot();
        int maxInactiveInterval = session.getMaxInactiveInterval();

        // A session loaded earlier but no longer held here is not re-created; only a new session
        // may add an id.
        if (!session.isNew() && ObjectUtils.isNull(this.cache.get(sid))) {
            LogUtils.debug("update session-ID[{}] failed. because the session is inValid", sid);
            return false;
        }

        Cache<String, Object> tmpCache = this.cache.get(sid);
        if (!ObjectUtils.isNull(tmpCache) && !Objects.equals(tmpCache.getAll().get(KjdpSession.SESSION_MAX_INACTIVE_INTERVAL),
                sessionSnapshot.get(KjdpSession.SESSION_MAX_INACTIVE_INTERVAL))) {
            // The session's interval changed: its attributes go into a cache built with the new one.
            tmpCache.removeAll();
            // Clearing tmpCache sends control to the else branch. For example, a stored 1800
            // against a snapshot 600 yields a new cache expiring after 600 seconds, put under the
            // same id.
            tmpCache = null;
        }
        if (!ObjectUtils.isNull(tmpCache)) {
            // Only snapshot keys that are missing or unequal are written. Keys already cached but
            // absent from the snapshot (removed attributes) are deleted.
            for (String key : new ArrayList<>(tmpCache.getAll().keySet())) {
                if (!sessionSnapshot.containsKey(key)) {
                    tmpCache.remove(key);
                }
            }
            for (String key : sessionSnapshot.keySet()) {
                Object obj = tmpCache.get(key);
                // A missing stored value or an unequal one is written; equal values are left as
                // they are.
                if (ObjectUtils.isNull(obj) || !obj.equals(sessionSnapshot.get(key))) {
                    tmpCache.put(key, sessionSnapshot.get(key));
                }
            }
        } else {
            // A negative interval, for example -1, becomes Long.MAX_VALUE seconds, so the
            // attributes do not expire in practice.
            tmpCache = new SimpleCache<>(Long.MAX_VALUE, (maxInactiveInterval < 0 ? Long.MAX_VALUE
                    : maxInactiveInterval), TimeUnit.SECONDS, (notification) -> {
                        // Only an expiry removes the session, and only while the id still maps to
                        // a cache; removals with any other cause leave the outer entry alone.
                        if (!ObjectUtils.isNull(this.cache.get(sid))
                                && RemovalCause.EXPIRED == notification.getCause()) {
                            this.cache.remove(sid);
                        }
                    });
            tmpCache.putAll(sessionSnapshot);
            // Registering the id here is what lets later non-new persists for it pass the check
            // above.
            this.cache.put(sid, tmpCache);
        }

        return true;
    }

    @Override
    public Map<String, Map<String, Object>> getAll() {
        Map<String, Cache<String, Object>> allMap = this.cache.getAll();
        if (CollectionUtils.isEmpty(allMap)) {
            return new HashMap<>();
        }

        // Each id maps to its per-session cache's getAll map; an empty outer cache yields a new
        // empty HashMap.
        return CollectionUtils.wrap(allMap).map((key, value) -> value.getAll()).value();
    }

    @Override
    public Map<String, Object> get(final String sid) {
        // refreshOrInvalid runs first, so a session cache with no keys is cleared before it is
        // read; an unknown id gives null.
        this.refreshOrInvalid(sid);

        Cache<String, Object> session = this.cache.get(sid);
        if (!ObjectUtils.isNull(session)) {
            return session.getAll();
        }
        return null;
    }

    @Override
    public void expireAll() {
        Map<String, Cache<String, Object>> allMap = this.cache.getAll();
        if (CollectionUtils.isEmpty(allMap)) {
            return;
        }
        // Each per-session cache is cleared before the outer cache, so the attribute caches are
        // emptied as well as unregistered.
        CollectionUtils.each(allMap, (sid, sessionCache) -> {
            sessionCache.removeAll();
        });
        this.cache.removeAll();
    }

    @Override
    public void expire(final String sid) {
        Cache<String, Object> sessionCache = this.cache.get(sid);
        if (!ObjectUtils.isNull(sessionCache)) {
            sessionCache.removeAll();
            this.cache.remove(sid);
        }
    }

    @Override
    public void refresh(final String sid, int maxInactiveInterval) {
        // Only known ids are refreshed; an unknown id is just logged at debug level.
        if (!ObjectUtils.isNull(this.cache.get(sid))) {
            this.refreshOrInvalid(sid);
        } else {
            LogUtils.debug("refresh session-ID[{}] failed. because the session is inValid", sid);
        }
    }

    @Override
    public void destroy() {
        this.expireAll();
        // After destroy the store no longer holds a cache.
        this.cache = null;
    }

    /**
     * Reads every attribute key again through the per-session cache's get. A cache whose getAll
     * returns no keys is cleared with removeAll, while its id stays in the outer cache.
     */
    private void refreshOrInvalid(final String sid) {
        Cache<String, Object> sessionCache = this.cache.get(sid);
        if (ObjectUtils.isNull(sessionCache)) {
            return;
        }
        boolean isValid = false;
        Map<String, Object> snapshot = sessionCache.getAll();
        for (String key : snapshot.keySet()) {
            isValid = true;
            sessionCache.get(key);
        }
        if (!isValid) {
            sessionCache.removeAll();
        }
    }
}
