/*
 * Request message carrying an id, protocol version, application id, timeout in milliseconds, an
 * event flag, a serialization code and a payload. The no-argument constructor takes ids from a
 * process-wide atomic counter. Event requests keep the event name as their payload, and a
 * heartbeat is an event whose payload is HEARTBEAT_EVENT. NettyConnection.send waits up to
 * getTimeout() milliseconds for a Request's write.
 */
package com.fennovik.kjdp.transport.exchange;

import com.fennovik.kjdp.commons.utils.LogUtils;

import java.util.concurrent.atomic.AtomicLong;

public class Request extends Message {
	/** 消息序列化版本 */
	private static final long serialVersionUID = 1L;
	/**
	 * Because this is null, a heartbeat is an event whose payload is null.
	 */
	public static final String HEARTBEAT_EVENT = null;
	/** 业务超时时间(单位：毫秒) */
	public static final int DEFAULT_TIMEOUT = 5000;
	/** 调用Id(原子类) */
	private static final AtomicLong REQUEST_ID = new AtomicLong(0);

	private final long rId; // 数据包id
	private String rVersion; 	// 协议版本
	private String aId; 	// 服务应用id
	private int timeout; 	// 超时时间
	private boolean rEvent; 	// 消息事件
	private int protocol; 	// 消息序列化方式
	private Object rData; 	// 数据内容

	public Request() {
		rId = newId();
		aId = "";
		timeout = DEFAULT_TIMEOUT;
		rEvent = false;
		protocol = DEFAULT_PROTOCOL_TYPE;
	}

	/**
	 * The id is taken as given and the counter does not move, so it can equal an id from the
	 * no-argument constructor.
	 */
	public Request(long id) {
		rId = id;
		aId = "";
		timeout = DEFAULT_TIMEOUT;
		rEvent = false;
		protocol = DEFAULT_PROTOCOL_TYPE;
	}

	public long getId() {
		return rId;
	}


	public int getProtocol() {
		return protocol;
	}

	public void setProtocol(int protocol) {
		this.protocol = protocol;
	}

	public String getVersion() {
		return rVersion;
	}

	public void setVersion(String version) {
		rVersion = version;
	}

	public String getAId() {
		return aId;
	}

	public void setAId(String appId) {
		this.aId = appId;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public boolean isEvent() {
		return rEvent;
	}

	/**
	 * Marking an event also replaces any payload that was set earlier.
	 */
	public void setEvent(String event) {
		this.rEvent = true;
		rData = event;
	}

	public Object getData() {
		return rData;
	}

	public void setData(Object msg) {
		rData = msg;
	}

	public boolean isHeartbeat() {
		// Example: after setHeartbeat(true), rEvent is true and rData is null, so this returns
		// true; a later setData("x") makes it false.
		return rEvent && HEARTBEAT_EVENT == rData;
	}

	/**
	 * Passing false does nothing; it does not clear an event that was set earlier.
	 */
	public void setHeartbeat(boolean isHeartbeat) {
		if (isHeartbeat) {
			setEvent(HEARTBEAT_EVENT);
		}
	}

	private static long newId() {
		// Ids start at 0 and rise by 1 per Request() call across all threads.
		return REQUEST_ID.getAndIncrement();
	}

	@Override
	public String toString() {
		// A payload that is the request itself prints as "this", so toString does not call itself.
		return "Request [id=" + rId + ", version=" + rVersion + ", appId=" + aId
				+ ", event=" + rEvent + ", protocol=" + protocol + ", data="
				+ (rData == this ? "this" : dataToString(rData)) + "]";
	}

	static String dataToString(Object data) {
		if (data == null) {
			return null;
		}
		String dataStr;
		try {
			dataStr = data.toString();
		} catch (Throwable e) {
			LogUtils.error(e);
			dataStr = "<Fail toString of " + data.getClass() + ", cause: "
					+ e.getMessage() + ">";
		}
		return dataStr;
	}

}
