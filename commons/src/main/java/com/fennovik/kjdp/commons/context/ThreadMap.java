/*
 * Keeps a key/value map for each thread, created on the first getThreadMap call in that thread.
 * Values stay on the thread until they are removed.
 */
package com.fennovik.kjdp.commons.context;

import java.util.HashMap;
import java.util.Map;

/**
 * 线程变量Map, 每个线程一份
 */
public class ThreadMap {
	private static final ThreadLocal<ThreadMap> THREAD_MAP = ThreadLocal.withInitial(ThreadMap::new);

	private final Map<String, Object> map = new HashMap<String, Object>();

	private ThreadMap() {
	}

	public static ThreadMap getThreadMap() {
		return THREAD_MAP.get();
	}

	@SuppressWarnings("unchecked")
	public <T> T get(String key, T defaultVal) {
		Object value = map.get(key);
		// A stored null and an absent key both yield defaultVal; the cast is unchecked, so a wrong
		// T fails at the caller.
		return null == value ? defaultVal : (T) value;
	}

	public void put(String key, Object value) {
		map.put(key, value);
	}

	public Object remove(String key) {
		return map.remove(key);
	}

	public Map<String, Object> getAll() {
		// Returns a copy, so changes by the caller don't touch the thread's map.
		return new HashMap<String, Object>(map);
	}

	public void putAll(Map<String, Object> values) {
		map.putAll(values);
	}
}
