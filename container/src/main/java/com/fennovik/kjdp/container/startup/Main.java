/*
 * Entry point. It starts a container, registers a shutdown hook that stops the container when the
 * JVM exits, and then keeps the main thread in a wait loop on Main.class.
 */
package com.fennovik.kjdp.container.startup;

import com.fennovik.kjdp.commons.utils.DateUtils;
import com.fennovik.kjdp.commons.utils.LogUtils;
import com.fennovik.kjdp.container.core.KjdpContainer;

/**
 * 系统启动主类,主要的作用为:
 * 1. 该main方法为程序入口。
 * 2. 在控制台启动时，始终阻塞main线程，保证main线程永远不停止。
 *
 */
public class Main {
	private static volatile boolean running = true;

	public static void main(String[] args) throws Exception {
		LogUtils.info("容器开始启动....");
		long startTime = DateUtils.now();

		KjdpContainer container = new KjdpContainer();
		container.start();
		// 进程退出时停止容器, 通知各应用STOP事件
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				container.stop();
			} catch (Exception e) {
				LogUtils.error(e);
			}
		}));
		LogUtils.info("容器启动完成,耗时:{}ms", DateUtils.now() - startTime);

		//始终保持主线程未被销毁
		synchronized (Main.class) {
			// Nothing in this class sets running to false, so the main thread waits here until the
			// JVM exits.
			while (running) {
				try {
					//忽略中断等异常,继续等待
					Main.class.wait();
				} catch (Throwable e) {
				}
			}
		}
	}
}
