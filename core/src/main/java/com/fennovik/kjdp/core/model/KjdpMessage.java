/*
 * Contract for messages that expose a code and a text, with a text variant that takes parameters.
 */
package com.fennovik.kjdp.core.model;

public interface KjdpMessage {
	
	/**
	 * 获取消息码.
	 */
	String getMsgCode();

	/**
	 * 获取消息内容.
	 */
	String getMsgText();

	/**
	 * 获取消息内容.
	 */
	String getMsgText(Object... params);

}
