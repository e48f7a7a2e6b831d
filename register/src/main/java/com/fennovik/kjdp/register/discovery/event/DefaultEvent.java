/*
 * Event that passes its key and payload straight to AbstractEvent as topic and message.
 */
package com.fennovik.kjdp.register.discovery.event;

/**
 * 事件的简单实现
 */
public class DefaultEvent<T> extends AbstractEvent {

	/**
	 * 初始化
	 * 
	 */
	public DefaultEvent(String eventKey, Object message) {
		super(eventKey, message);
	}

}
