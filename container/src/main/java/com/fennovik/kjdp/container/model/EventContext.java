/*
 * Immutable wrapper that hands listeners the application an event belongs to.
 */
package com.fennovik.kjdp.container.model;

/**
 * 事件上下文, 传递给应用的监听器
 */
public class EventContext {
	//事件所属应用
	private final Application application;

	public EventContext(Application application) {
		this.application = application;
	}

	public Application getApplication() {
		return application;
	}
}
