package com.fennovik.kjdp.container.listener;

/**
 * The event type constants are the keys listeners are grouped under, so a listener's type must
 * equal one of them exactly.
 */
public interface BaseEventListener<T> {

	//初始化事件类型
	String INIT_EVENT_TYPE = "INIT";
	//启动事件类型
	String START_EVENT_TYPE = "START";
	//停止事件类型
	String STOP_EVENT_TYPE = "STOP";
	//请求处理事件类型
	String PROCESS_EVENT_TYPE = "PROCESS";


	/**
	 * 设置监听的事件源
	 *
	 * @param t 事件源
	 */
	void setSource(T t);

	/**
	 * 获取当前事件源
	 * @return 当前事件源
	 */
	T getSource();

	/**
	 * 当事件发生时回调
	 */
	void onEvent();

	/**
	 * 获取事件的类型
	 *
	 * @return 事件的类型
	 */
	String getEventType();
}
