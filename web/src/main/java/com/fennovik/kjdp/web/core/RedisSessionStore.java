/*
 * Keeps each session as one Redis value: the snapshot map is stored under a configured prefix plus
 * the session id. Its time-to-live equals the session's inactive interval in seconds. Listing and
 * clearing find sessions by matching the prefix with a keys pattern. persist refuses ids that are
 * not new and no longer stored, and refresh likewise skips ids that are no longer stored.
 */
package com.fennovik.kjdp.web.core;

import com.fennovik.kjdp.commons.utils.LogUtils;
import com.fennovik.kjdp.commons.utils.ObjectUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.core.config.PropertyConfigurer;
import com.fennovik.kjdp.core.utils.RedisUtils;
import com.fennovik.kjdp.web.api.SessionStore;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * redis 存储Session
 */
public class RedisSessionStore implements SessionStore {

    /**
     * Read once at class initialization and defaulting to "sid_", so session "abc" is stored under
     * "sid_abc".
     */
    private static String REDIS_SESSION_PREFIX_KEY = PropertyConfigurer.getString("web.session.redisPrefix", "sid_");

    @Override
    public boolean persist(final KjdpSession session) {
        String sid = session.getId();
        Map<String, Object> sessionSnapshot = session.snapshot();
        int maxInactiveInterval = session.getMaxInactiveInterval();

        // A non-new session whose key has already expired or been removed is not written back.
        if (!session.isNew() && ObjectUtils.isNull(this.get(sid))) {
            LogUtils.debug("update session-ID[{}] failed. because the session is inValid", sid);
            return false;
        }
        // The whole snapshot replaces the stored map. A negative interval maps to Integer.MAX_VALUE
        // seconds, a lifetime Redis accepts.
        RedisUtils.set(REDIS_SESSION_PREFIX_KEY + sid, sessionSnapshot,
                       maxInactiveInterval < 0 ? Integer.MAX_VALUE : maxInactiveInterval);
        return true;
    }

    @Override
    public Map<String, Map<String, Object>> getAll() {
        Set<String> sets = RedisUtils.keys(REDIS_SESSION_PREFIX_KEY + "*");
        Map<String, Map<String, Object>> sessions = new HashMap<>();
        Iterator<String> it = sets.iterator();
        while (it.hasNext()) {
            String sidKey = it.next();
            // A key that expires between the keys call and this read returns null and is skipped.
            Map session = (Map) RedisUtils.get(sidKey);
            if (!ObjectUtils.isNull(session)) {
                // Strips the prefix to recover the id, so "sid_abc" gives "abc".
                String sid = StringUtils.substringAfterLast(sidKey, REDIS_SESSION_PREFIX_KEY);
                sessions.put(sid, session);
            }
        }

        return sessions;
    }

    @Override
    public Map<String, Object> get(final String sid) {
        return (Map) RedisUtils.get(REDIS_SESSION_PREFIX_KEY + sid);
    }

    @Override
    public void expireAll() {
        Set<String> sets = RedisUtils.keys(REDIS_SESSION_PREFIX_KEY + "*");
        Iterator<String> it = sets.iterator();
        while (it.hasNext()) {
            String sidKey = it.next();
            // Deletes every key that matches the prefix pattern, including any other keys that
            // share it.
            RedisUtils.remove(sidKey);
        }
    }

    @Override
    public void expire(final String sid) {
        RedisUtils.remove(REDIS_SESSION_PREFIX_KEY + sid);
    }

    @Override
    public void refresh(final String sid, int maxInactiveInterval) {
        if (!ObjectUtils.isNull(this.get(sid))) {
            // Only the lifetime is reset, as persist sets it; the stored map is unchanged.
            RedisUtils.expire(REDIS_SESSION_PREFIX_KEY + sid,
                              maxInactiveInterval < 0 ? Integer.MAX_VALUE : maxInactiveInterval);
        } else {
            LogUtils.debug("refresh session-ID[{}] failed. because the session is inValid", sid);
        }
    }

    @Override
    public void destroy() {
        // Destroying the store deletes all of its stored sessions in Redis.
        this.expireAll();
    }
}
