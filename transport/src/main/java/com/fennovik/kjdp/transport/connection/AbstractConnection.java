/*
 * Base for connections that stores per-connection attributes in a concurrent map next to a
 * volatile closing flag. isConnected reports the inverse of that flag, and once startClose or
 * endClose has run it stays false, since nothing clears the flag.
 */
package com.fennovik.kjdp.transport.connection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 连接基类: 持有业务数据(attribute)与关闭状态
 */
public abstract class AbstractConnection implements Connection {

	private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();

	/** 正在关闭或已关闭 */
	private volatile boolean closing;

	@Override
	public boolean isConnected() {
		return !closing;
	}

	/** 开始关闭, 此后连接不再可用 */
	public void startClose() {
		closing = true;
	}

	/** 关闭完成 */
	public void endClose() {
		closing = true;
	}

	@Override
	public boolean hasAttribute(String key) {
		return attributes.containsKey(key);
	}

	@Override
	public Object getAttribute(String key) {
		return attributes.get(key);
	}

	@Override
	public void setAttribute(String key, Object value) {
		// ConcurrentHashMap rejects null values, so a null value removes the key instead, and
		// getAttribute then yields null either way.
		if (value == null) {
			attributes.remove(key);
		} else {
			attributes.put(key, value);
		}
	}

	@Override
	public void removeAttribute(String key) {
		attributes.remove(key);
	}

	@Override
	public Map getAttributes() {
		// Returns the live backing map, so callers' changes act directly on this connection's
		// attributes.
		return attributes;
	}
}
