/*
 * Contract for a coded message whose text may take formatting arguments.
 */
package com.fennovik.kjdp.core.model;

public interface ResultMessage {

	/**
	 * 消息码
	 */
	String getMsgCode();

	/**
	 * 消息内容
	 */
	String getMsgText();

	/**
	 * 消息内容，带参数
	 */
	String getMsgText(Object... args);

}
