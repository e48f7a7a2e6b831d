/*
 * Creates threads named after a fixed prefix plus a running number, all with the same daemon
 * setting.
 */
package com.fennovik.kjdp.transport.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 带名称前缀的线程工厂, 线程名为"前缀-序号"
 */
public class DescriptiveThreadFactory implements ThreadFactory {

	/**
	 * Starts at 1 and is read with getAndIncrement, so the first thread is prefix-1 and concurrent
	 * calls still get distinct numbers.
	 */
	private final AtomicInteger threadNum = new AtomicInteger(1);

	private final String prefix;

	private final boolean daemon;

	public DescriptiveThreadFactory(String prefix, boolean daemon) {
		this.prefix = prefix;
		this.daemon = daemon;
	}

	@Override
	public Thread newThread(Runnable runnable) {
		Thread thread = new Thread(runnable, prefix + "-" + threadNum.getAndIncrement());
		thread.setDaemon(daemon);
		return thread;
	}
}
