/*
 * Reply message whose id, version and app id are fixed at construction, while status, error text,
 * serialization type and payload are set afterwards. An event flag together with the payload marks
 * special messages such as heartbeats.
 */
package com.fennovik.kjdp.transport.exchange;

/**
 * 应答消息, 与{@link Request}对应(同一id、版本与服务应用id)
 */
public class Response extends Message {
	/** 消息序列化版本 */
	private static final long serialVersionUID = 1L;
	/**
	 * Null, so a heartbeat is an event whose data is null: setEvent(null) produces one, and
	 * isHeartbeat tests the payload by reference against this constant.
	 */
	public static final String HEARTBEAT_EVENT = null;

	private long rId; // 数据包id
	private String rVersion; // 协议版本
	private String aId; // 服务应用id
	private byte status; // 应答状态
	private String errorMessage; // 错误信息
	private boolean rEvent; // 消息事件
	private int protocol; // 消息序列化方式
	private Object rData; // 数据内容

	public Response(long id, String version) {
		this(id, version, "");
	}

	public Response(long id, String version, String aId) {
		this.rId = id;
		this.rVersion = version;
		this.aId = aId;
		// The serialization type starts at the constant inherited from Message and can be replaced
		// later through setProtocol.
		this.protocol = DEFAULT_PROTOCOL_TYPE;
	}

	public long getId() {
		return rId;
	}

	public String getVersion() {
		return rVersion;
	}

	public String getAId() {
		return aId;
	}

	public byte getStatus() {
		return status;
	}

	public void setStatus(byte status) {
		this.status = status;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public int getProtocol() {
		return protocol;
	}

	public void setProtocol(int protocol) {
		this.protocol = protocol;
	}

	public boolean isEvent() {
		return rEvent;
	}

	/**
	 * Sets the event flag for good, since nothing resets it, and stores the event as the payload;
	 * a later setData replaces that payload but leaves the flag set.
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
		return rEvent && HEARTBEAT_EVENT == rData;
	}

	@Override
	public String toString() {
		// Data that is the response itself prints as "this" instead of being handed back to
		// Request.dataToString.
		return "Response [id=" + rId + ", version=" + rVersion + ", appId=" + aId + ", status=" + status
				+ ", event=" + rEvent + ", error=" + errorMessage + ", data=" + (rData == this ? "this" : Request.dataToString(rData)) + "]";
	}

}
