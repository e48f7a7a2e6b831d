package com.fennovik.kjdp.container.lifecycle;

/**
 * 生命周期接口
 */
public interface LifeCycle {

	/**
	 * 初始化
	 */
	void init() throws Exception;

	/**
	 * 启动
	 */
	void start() throws Exception;

	/**
	 * 停止
	 */
	void stop() throws Exception;

	/**
	 * 修改状态
	 */
	void changeStatus(String status);

	/**
	 * 获取当前状态
	 */
	String getStatus();
}
