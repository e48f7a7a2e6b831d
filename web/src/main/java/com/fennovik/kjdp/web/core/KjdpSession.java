/*
 * Implements HttpSession over a copy of a stored map. The constructor loads the store's attributes
 * for the id into sessionMap, and later changes are only buffered in newAttributes and
 * deleteAttribute. Reads and name listings lay these buffers over sessionMap, and snapshot merges
 * them into the map a SessionStore persists, with isDirty telling whether anything changed.
 * Creation time, last access, expiry time and an explicitly set inactive interval are kept as
 * ordinary attributes, so they travel with the stored map.
 */
package com.fennovik.kjdp.web.core;

import com.fennovik.kjdp.commons.utils.CollectionUtils;
import com.fennovik.kjdp.commons.utils.DateUtils;
import com.fennovik.kjdp.commons.utils.ObjectUtils;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

public class KjdpSession implements HttpSession {

    /** 创建日期 */
    private static final String SESSION_CREATE_KEY = "CREATE_TIME";
    private static final String SESSION_LAST_ACCESS_KEY = "LAST_ACCESS_TIME";
    private static final String SESSION_EXPIRE_TIME = "SESSION_EXPIRE_TIME";
    /** Set by setMaxInactiveInterval, so later requests keep the session's own interval. */
    static final String SESSION_MAX_INACTIVE_INTERVAL = "MAX_INACTIVE_INTERVAL";

    /** session 管理类 */
    private KjdpSessionManager kjdpSessionManager;

    /** 1 sessionId */
    private final String id;

    /** 2 创建时间 */
    private final long createdAt;

    /** 3 上次访问应用的时间 */
    private volatile long lastAccessedAt;

    /** 4 session过期时间 */
    private int maxInactiveInterval;

    /** 5 服务内容 */
    private final ServletContext servletContext;

    /** 6 本次新增属性 */
    private final Map<String, Object> newAttributes = new HashMap<>();

    /** 7 本次删除属性 */
    private final Set<String> deleteAttribute = new HashSet<>();

    /** 8 map */
    private final Map<String, Object> sessionMap;

    /** session是否有效 */
    private volatile boolean invalid;

    /** session是否新的 */
    private boolean isNew;

    public KjdpSession(String id, ServletContext servletContext) {
        // One clock reading serves as the last-access time and, for new sessions, the creation
        // time.
        Long current = System.currentTimeMillis();
        this.kjdpSessionManager = KjdpSessionManager.getInstance();

        this.id = id;
        this.servletContext = servletContext;
        this.isNew = false;
        this.invalid = false;
        this.lastAccessedAt = current;
        this.maxInactiveInterval = this.kjdpSessionManager.getMaxInactiveInterval();

        this.sessionMap = new HashMap<>();
        // A null result leaves sessionMap empty, which marks the session new below.
        Map cacheMap = this.kjdpSessionManager.getSessionStore().get(id);
        if (null != cacheMap) {
            this.sessionMap.putAll(cacheMap);
        }
        if (!ObjectUtils.isNull(this.sessionMap.get(SESSION_MAX_INACTIVE_INTERVAL))) {
            // A stored interval is parsed from its string form; for example, 600 overrides a
            // manager default of 1800.
            this.maxInactiveInterval = Integer.parseInt(this.sessionMap.get(SESSION_MAX_INACTIVE_INTERVAL).toString());
        }

        // isNew is true exactly when the store had no attributes for this id.
        if (CollectionUtils.isEmpty(this.sessionMap)) {
            this.isNew = true;
        }
        // An existing session keeps its stored CREATE_TIME, parsed as a long; if that value is
        // missing, the current time is used.
        this.createdAt = this.isNew || ObjectUtils.isNull(this.sessionMap.get(SESSION_CREATE_KEY)) ? current
                : Long.valueOf(this.sessionMap.get(SESSION_CREATE_KEY).toString());

        if (this.isNew) {
            // Only new sessions record the creation time, so it is written once and carried
            // forward by later snapshots.
            this.setAttribute(SESSION_CREATE_KEY, this.createdAt);
        }

        // Set on every construction, so each request leaves the session dirty. Expire time is now
        // plus the session's interval (the manager's unless one was set), e.g. 1800 seconds ahead.
        this.setAttribute(SESSION_LAST_ACCESS_KEY, DateUtils.currentDateTime());
        this.setAttribute(SESSION_EXPIRE_TIME,
                          DateUtils.plusDateTime(this.getMaxInactiveInterval(), TimeUnit.SECONDS));
    }

    @Override
    public long getCreationTime() {
        return this.createdAt;
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public long getLastAccessedTime() {
        // Returns the time this object was constructed, not a value read from the store.
        return this.lastAccessedAt;
    }

    @Override
    public ServletContext getServletContext() {
        return this.servletContext;
    }

    @Override
    public void setMaxInactiveInterval(int interval) {
        // Stored with the session, which recomputes SESSION_EXPIRE_TIME.
        this.maxInactiveInterval = interval;
        this.setAttribute(SESSION_MAX_INACTIVE_INTERVAL, interval);
        this.setAttribute(SESSION_EXPIRE_TIME, DateUtils.plusDateTime(interval, TimeUnit.SECONDS));
    }

    @Override
    public int getMaxInactiveInterval() {
        return this.maxInactiveInterval;
    }

    /**
     * @see javax.servlet.http.HttpSessionContext
     */
    @Deprecated
    @Override
    public HttpSessionContext getSessionContext() {
        return null;
    }

    @Override
    public Object getAttribute(final String name) {
        // Buffered writes are checked first, then buffered deletions, then the loaded map, so a
        // value set during this request shadows the stored one.
        if (this.newAttributes.containsKey(name)) {
            return this.newAttributes.get(name);
        } else if (this.deleteAttribute.contains(name)) {
            return null;
        }
        return this.sessionMap.get(name);
    }

    public <T> T getAttributeWithType(final String name) {
        Object obj = this.getAttribute(name);
        // The cast is unchecked; a wrong type shows up as a ClassCastException where the caller
        // assigns the result.
        return null == obj ? null : (T) obj;
    }

    @Override
    public Object getValue(final String name) {
        return this.getAttribute(name);
    }

    @Override
    public Enumeration<String> getAttributeNames() {
        // Uses the same overlay as getAttribute: loaded names plus new names, minus deleted ones.
        Set<String> names = new HashSet<>(this.sessionMap.keySet());
        names.addAll(this.newAttributes.keySet());
        names.removeAll(this.deleteAttribute);
        return Collections.enumeration(names);
    }

    @Override
    public String[] getValueNames() {
        Set<String> names = new HashSet<>(this.sessionMap.keySet());
        names.addAll(this.newAttributes.keySet());
        names.removeAll(this.deleteAttribute);
        return names.toArray(new String[0]);
    }

    @Override
    public void setAttribute(final String name, final Object value) {
        // A null value is treated as a removal. A non-null value also clears the invalid flag, so
        // a session invalidated earlier becomes valid again.
        if (value != null) {
            this.newAttributes.put(name, value);
            this.deleteAttribute.remove(name);
            invalid = false;
        } else {
            this.deleteAttribute.add(name);
            this.newAttributes.remove(name);
        }
    }

    @Override
    public void removeAttribute(final String name) {
        this.deleteAttribute.add(name);
        this.newAttributes.remove(name);
    }

    @Override
    public void putValue(final String name, final Object value) {
        this.setAttribute(name, value);
    }

    @Override
    public void removeValue(final String name) {
        this.removeAttribute(name);
    }

    @Override
    public void invalidate() {
        // Only flags the session; the buffered attributes and the store are not touched here.
        invalid = true;
    }

    @Override
    public boolean isNew() {
        return isNew;
    }

    public boolean isValid() {
        return !invalid;
    }

    public boolean isDirty() {
        // Checks only whether the buffers hold entries, not whether their values differ from
        // sessionMap.
        return !this.newAttributes.isEmpty() || !this.deleteAttribute.isEmpty();
    }

    public Map<String, Object> snapshot() {
        // For example, stored {a=1, b=2} followed by setAttribute("a", 3) and removeAttribute("b")
        // gives {a=3}, plus the metadata keys.
        Map<String, Object> snap = new HashMap<>();
        snap.putAll(this.sessionMap);
        snap.putAll(this.newAttributes);
        for (String name : this.deleteAttribute) {
            snap.remove(name);
        }
        return snap;
    }
}
