/*
 * Moves every connection event off the calling thread. Each callback wraps the event in an
 * EventRunnable and submits it to an executor, which later calls the wrapped handler. Each
 * instance builds its own fixed-size pool from transport.properties when it is created. A static
 * cached pool shared by all instances takes over when that pool is null or shut down. If
 * submitting a task fails, the failure is rethrown as ExecutionException, while failures inside
 * the wrapped handler are only logged. Because events run on several pool threads, events for one
 * connection may overlap or finish out of order.
 */
package com.fennovik.kjdp.transport.handler.impl.dispatcher;

import com.fennovik.kjdp.commons.utils.FileUtils;
import com.fennovik.kjdp.commons.utils.LogUtils;
import com.fennovik.kjdp.commons.utils.PropertiesUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.transport.connection.Connection;
import com.fennovik.kjdp.transport.exception.ExecutionException;
import com.fennovik.kjdp.transport.exception.RemotingException;
import com.fennovik.kjdp.transport.handler.AbstractHandlerDelegate;
import com.fennovik.kjdp.transport.handler.Handler;
import com.fennovik.kjdp.transport.utils.AbortPolicyWithReport;
import com.fennovik.kjdp.transport.utils.DescriptiveThreadFactory;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 线程处理<br/>
 */
public class ThreadHandler<T, K> extends AbstractHandlerDelegate<T, K> {

    /**
     * A shared fallback pool used by getExecutorService. It creates threads on demand instead of
     * queueing tasks.
     */
    protected static final ExecutorService SHARED_EXECUTOR = Executors.newCachedThreadPool(new DescriptiveThreadFactory("KjdpSharedHandler", true));

    /**
     * This field is set during instance initialization, so every new ThreadHandler reads the
     * config file and starts its own pool.
     */
    protected final ExecutorService executor = (ExecutorService) initServiceExecutor();

    public ThreadHandler(Handler handler) {
        super(handler);
    }

    @Override
    public void connected(Connection connection) throws RemotingException {
        ExecutorService cexecutor = getExecutorService();
        try {
            // execute returns without waiting for the wrapped handler, which runs later on a pool
            // thread.
            cexecutor.execute(new EventRunnable(connection, getHandler(), EventRunnable.ConnectionState.CONNECTED));
        } catch (Throwable t) {
            throw new ExecutionException("connect event", connection, getClass() + " error when process connected event .", t);
        }
    }

    @Override
    public void disconnected(Connection connection) throws RemotingException {
        ExecutorService cexecutor = getExecutorService();
        try {
            cexecutor.execute(new EventRunnable(connection, getHandler(), EventRunnable.ConnectionState.DISCONNECTED));
        } catch (Throwable t) {
            throw new ExecutionException("disconnect event", connection, getClass() + " error when process disconnected event .", t);
        }
    }

    @Override
    public void sent(Connection connection, T message) throws RemotingException {
        ExecutorService cexecutor = getExecutorService();
        try {
            cexecutor.execute(new EventRunnable(connection, getHandler(), EventRunnable.ConnectionState.SENT, message));
        } catch (Throwable t) {
            throw new ExecutionException(message, connection, getClass() + " error when process received event .", t);
        }
    }

    @Override
    public void received(Connection connection, K message) throws RemotingException {
        ExecutorService cexecutor = getExecutorService();
        try {
            cexecutor.execute(new EventRunnable(connection, getHandler(), EventRunnable.ConnectionState.RECEIVED, message));
        } catch (Throwable t) {
            throw new ExecutionException(message, connection, getClass() + " error when process received event .", t);
        }
    }

    @Override
    public void caught(Connection connection, Throwable exception) throws RemotingException {
        ExecutorService cexecutor = getExecutorService();
        try {
            cexecutor.execute(new EventRunnable(connection, getHandler(), EventRunnable.ConnectionState.CAUGHT, exception));
        } catch (Throwable t) {
            throw new ExecutionException("caught event", connection, getClass() + " error when process caught event .", t);
        }
    }

    private Executor initServiceExecutor() {
        String name = null;
        int threads = 0;
        int queues = 0;
        try {
            // Looks in the root path first and then in its conf folder. If neither has the file,
            // the IOException falls through to the defaults below.
            String configPath = StringUtils.join(new String[] {FileUtils.getRootPath(), "transport.properties"}, File.separator);
            if (!new File(configPath).exists()) {
                String bakConfigPath = StringUtils.join(new String[] {FileUtils.getRootPath(), "conf", "transport.properties"}, File.separator);
                if (new File(bakConfigPath).exists()) {
                    configPath = bakConfigPath;
                } else {
                    throw new IOException("未找到transport配置文件:" + configPath);
                }
            }
            Properties properties = PropertiesUtils.load(configPath);
            name = properties.getProperty("transport.executor.name", "Executor-Thread");
            // A value that is not a number throws NumberFormatException, which this catch does not
            // handle, so the constructor fails.
            threads = Integer.parseInt(properties.getProperty("transport.executor.threads", "200"));
            queues = Integer.parseInt(properties.getProperty("transport.executor.queues", "0"));
        } catch (IOException e) {
            name = "Executor-Thread";
            threads = 200;
            queues = 0;
            LogUtils.error("加载transport配置信息失败:[{}]", e.getMessage());
        }
        // Core and maximum size are both threads, which makes the pool fixed-size, and a value of
        // 0 or below makes the constructor throw IllegalArgumentException. queues picks the work
        // queue. With 0 it is a SynchronousQueue, so with 200 threads a 201st event, arriving
        // while all 200 threads are busy, goes to AbortPolicyWithReport. A negative value gives an
        // unbounded queue, and a positive value such as 500 allows at most 500 waiting tasks.
        return new ThreadPoolExecutor(threads, threads, 0, TimeUnit.MILLISECONDS, queues == 0 ? new SynchronousQueue<Runnable>()
                : queues < 0 ? new LinkedBlockingQueue<Runnable>() : new LinkedBlockingQueue<Runnable>(queues),
                new DescriptiveThreadFactory(name, true), new AbortPolicyWithReport(name));
    }

    private ExecutorService getExecutorService() {
        ExecutorService cexecutor = executor;
        // The fallback lets events still run on the shared pool after the instance pool has been
        // shut down.
        if (cexecutor == null || cexecutor.isShutdown()) {
            cexecutor = SHARED_EXECUTOR;
        }
        return cexecutor;
    }

}
