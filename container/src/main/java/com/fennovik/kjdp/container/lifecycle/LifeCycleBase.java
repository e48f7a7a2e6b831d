/*
 * Drives a container through a string-valued lifecycle of NEW, INITIALIZED, STARTING, STARTED and
 * STOPPING, and wraps the subclass hooks initInternal, startInternal and stopInternal in state
 * checks. The calls must come in the order init, then start, then stop. A call made from the wrong
 * state logs an error and returns without throwing or running the hook. A successful stop returns
 * the status to INITIALIZED, so start and stop can alternate, while init succeeds only once. A
 * hook failure is logged and rethrown to the caller.
 */
package com.fennovik.kjdp.container.lifecycle;

import com.fennovik.kjdp.commons.utils.LogUtils;

import java.io.IOException;

/**
 * 生命周期基础控制类
 *
 */
public abstract class LifeCycleBase implements LifeCycle {

	private String status = "NEW";

	@Override
	public void init() throws Exception {
		if (!"NEW".equals(status)) {
			LogUtils.error("初始化失败，当前容器状态为 : [{}], 状态必须是: [{}]", status, "NEW");
			return;
		}
		try {
			// If initInternal throws, the status is never changed and stays NEW, so init may be
			// called again.
			initInternal();
		} catch (Throwable t) {
			LogUtils.error(t);
			throw t;
		}
		//初始化完成
		this.changeStatus("INITIALIZED");
	}

	@Override
	public void start() throws Exception {
		if ("STARTING".equals(status) || "STARTED".equals(status)) {
			LogUtils.error("启动失败, 当前状态为正在启动或者已经启动。");
			return;
		}
		//不是初始化状态
		if (!"INITIALIZED".equals(status)) {
			LogUtils.error("启动失败，当前容器状态为 : [{}], 状态必须是:  [{}]", status, "INITIALIZED");
			return;
		}
		this.changeStatus("STARTING");
		try {
			startInternal();
		} catch (Throwable t) {
			LogUtils.error(t);
			// A failed start leaves the container initialized, so start() may be called again.
			this.changeStatus("INITIALIZED");
			throw t;
		}
		this.changeStatus("STARTED");
	}

	@Override
	public void stop() throws Exception {
		if ("STOPPING".equals(status)) {
			LogUtils.error("停止失败， 当前容器状态为正在停止中。");
			return;
		}
		//不是启动状态
		if (!"STARTED".equals(status)) {
			LogUtils.error("停止失败, 当前容器状态为 : [{}], 状态必须是:  [{}]", status, "STARTED");
			return;
		}
		this.changeStatus("STOPPING");
		try {
			stopInternal();
		} catch (Throwable t) {
			LogUtils.error(t);
			// A failed stop leaves the container started, so stop() may be called again.
			this.changeStatus("STARTED");
			throw t;
		}
		this.changeStatus("INITIALIZED");
	}

	@Override
	public void changeStatus(String status) {
		// This does no transition check, so any caller can set any string, and that string then
		// controls the guards in init, start and stop.
		this.status = status;
	}

	@Override
	public String getStatus() {
		return this.status;
	}

	public abstract void initInternal() throws IOException;

	public abstract void startInternal() throws Exception;

	public abstract void stopInternal() throws Exception;
}
