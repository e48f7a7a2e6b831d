/*
 * Process-wide registry that maps Netty channels to their Connection wrappers in a concurrent map.
 * getConnectionByChannel looks up a wrapper or creates one, registering only active channels.
 * removeDiscConn drops an entry once its connection reports that it is no longer connected.
 */
package com.fennovik.kjdp.transport.connection;

import com.fennovik.kjdp.transport.connection.impl.NettyConnection;

import io.netty.channel.Channel;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ConnectionManager {
	/** 连接map集合 */
	private static final ConcurrentMap<Object, Connection> connectionMap = new ConcurrentHashMap<Object, Connection>();

	/**
	 * 获取Connection
	 * 
	 * @param channel
	 * @return
	 */
	public static Connection getConnectionByChannel(Channel channel) {
		if (channel == null)
			return null;
		Connection connection = connectionMap.get(channel);

		if (connection == null) {
			Connection cn = new NettyConnection(channel);
			// For an inactive channel each call returns a new wrapper that is never stored.
			// putIfAbsent returns the wrapper another thread stored first, or null when ours was
			// stored.
			if (channel.isActive())
				connection = connectionMap.putIfAbsent(channel, cn);
			if (connection == null)
				connection = cn;
		}
		return connection;
	}

	/**
	 * 移除死连接
	 * 
	 * @param key
	 * @return
	 */
	public static boolean removeDiscConn(Object key) {
		Connection connection = connectionMap.get(key);

		// A connection that still reports connected stays registered, and false is returned.
		if (null != connection && !connection.isConnected()) {
			return connectionMap.remove(key) != null;
		}
		return false;
	}
	

}
