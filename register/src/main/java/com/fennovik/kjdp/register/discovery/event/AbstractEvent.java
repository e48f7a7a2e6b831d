/*
 * Base for events holding a topic, a typed payload and their creation time, all fixed once the
 * constructor returns.
 */
package com.fennovik.kjdp.register.discovery.event;

import com.fennovik.kjdp.commons.utils.DateUtils;
import com.fennovik.kjdp.register.discovery.Event;

import java.util.Date;

/**
 * 内部事件基类
 */
public abstract class AbstractEvent<T> implements Event {

	/** 事件类型 **/
	protected final String topic;
	/** 事件时间 **/
	protected final Date time;
	/** 事件消息 **/
	protected final T message;

	/**
	 * 初始化
	 * 
	 * @param topic event topic
	 * @param message  event data

	 */
	public AbstractEvent(String topic, T message) {
		super();
		this.topic = topic;
		// Stamped at construction, so it records when the event was made, not when a subscriber
		// receives it.
		this.time = DateUtils.newDate();
		this.message = message;
	}

	@Override
	public String getTopic() {
		return topic;
	}

	@Override
	public Date getTime() {
		return time;
	}

	@Override
	public T getMessage() {
		return message;
	}

}
