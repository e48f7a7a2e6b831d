/*
 * Rejection handler for a ThreadPoolExecutor: when a task is refused, it logs a warning with the
 * pool name and counters, then throws RejectedExecutionException just as the plain abort policy
 * does.
 */
package com.fennovik.kjdp.transport.utils;

import com.fennovik.kjdp.commons.utils.LogUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 线程池满时拒绝任务, 并记录线程池状态
 */
public class AbortPolicyWithReport extends ThreadPoolExecutor.AbortPolicy {

	private final String threadName;

	public AbortPolicyWithReport(String threadName) {
		this.threadName = threadName;
	}

	@Override
	public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
		// The counters are read one by one from a live pool, so they are approximate and may not
		// agree exactly with each other.
		String msg = StringUtils.format("线程池已满! 线程名: {}, 线程数: {} (活动: {}, 核心: {}, 最大: {}, 最多: {}), 任务: {} (完成: {})",
				threadName, e.getPoolSize(), e.getActiveCount(), e.getCorePoolSize(), e.getMaximumPoolSize(),
				e.getLargestPoolSize(), e.getTaskCount(), e.getCompletedTaskCount());
		LogUtils.warn(msg);
		throw new RejectedExecutionException(msg);
	}
}
