package com.fennovik.kjdp.container.listener;

import java.util.List;

/**
 * Listeners are grouped by the string from getEventType(). notify reaches only listeners whose
 * type equals the given one.
 */
public interface EventListenerManager {

	/**
	 * 注册监听器
	 *
	 * @param baseEventListener 要注册的监听器
	 */
	void register(BaseEventListener baseEventListener);

	/**
	 * 返回所有监听器
	 *
	 * @return 所有监听器
	 */
	List<BaseEventListener> getAllEvents();

	/**
	 * 获取某种类型的监听器
	 *
	 * @param type 类型
	 * @return 对应类型的监听器
	 */
	List<BaseEventListener> getEvents(String type);

	/**
	 * 当type的监听器发生时, 通知回调
	 *
	 * @param type     监听器类型
	 * @param contaxt 传递的参数
	 */
	void notify(String type, Object contaxt);

	/**
	 * 移除所有监听器
	 */
	void removeAllListeners();
}
