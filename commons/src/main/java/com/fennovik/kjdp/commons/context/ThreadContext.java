/*
 * Singleton facade that stores named values, such as a context id, in the map returned by
 * ThreadMap.getThreadMap(), looking that map up again on every access.
 */
package com.fennovik.kjdp.commons.context;

import com.fennovik.kjdp.commons.utils.ObjectUtils;

public class ThreadContext {
    private static final String CONTEXT_ID = "CONTEXT_ID";

    private static final ThreadContext context = new ThreadContext();

    protected ThreadContext() {

    }

    public static ThreadContext getContext() {
        return context;
    }

    public String getContextId() {
        // With no id stored, falls back to the current Thread object's hash code rendered as text;
        // this fallback string is built on every call, even when an id is present.
        return get(CONTEXT_ID, ObjectUtils.toString(Thread.currentThread().hashCode()));
    }

    public void setContextId(String id) {
        put(CONTEXT_ID, id);
    }


    protected <T> T get(String key) {
        return get(key, null);
    }

    protected <T> T get(String key, T defaultVal) {
        return getThreadMap().get(key, defaultVal);
    }

    protected void put(String key, Object value) {
        getThreadMap().put(key, value);
    }


    protected <T> T remove(String key) {
        return (T) getThreadMap().remove(key);
    }

    private ThreadMap getThreadMap() {
        return ThreadMap.getThreadMap();
    }

}
