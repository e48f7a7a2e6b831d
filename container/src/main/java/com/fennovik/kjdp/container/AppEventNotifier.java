/*
 * Defines the callbacks a managed application receives: init may throw, start and stop take
 * free-form data, and process gets a request together with the response to fill.
 */
package com.fennovik.kjdp.container;

import com.fennovik.kjdp.transport.exchange.Request;
import com.fennovik.kjdp.transport.exchange.Response;

public interface AppEventNotifier {

	/**
	 * 事件通知：初始化
	 * 
	 * @throws Exception
	 */
	public void notifyInit(Object data) throws Exception;

	/**
	 * 事件通知：启动
	 */
	public void notifyStart(Object data);

	/**
	 * 事件通知：停止
	 */
	public void notifyStop(Object data);

	/**
	 * 事件通知：处理消息
	 */
	public void notifyProcess(final Request request, Response res);

}
