/*
 * Packs one connection event together with its handler so that it can run later on an executor
 * thread. run picks the Handler callback that matches the stored state and passes along the stored
 * message or exception. If a callback throws an Exception, it is logged as a warning and is not
 * passed up to the executing thread. The dispatching handlers in this package create one instance
 * per event.
 */
package com.fennovik.kjdp.transport.handler.impl.dispatcher;

import com.fennovik.kjdp.commons.utils.LogUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.transport.connection.Connection;
import com.fennovik.kjdp.transport.handler.Handler;

/**
 * 对应于连接创建、断开、收发消息及异常时的事件触发者<br/>
 */
public class EventRunnable implements Runnable {

    /**
     * There is one value per Handler callback, and run uses it to choose which callback to invoke.
     */
    public enum ConnectionState {
        CONNECTED,
        DISCONNECTED,
        SENT,
        RECEIVED,
        CAUGHT
    }

    private final Handler handler;

    private final Connection connection;

    private final ConnectionState state;

    private final Throwable exception;

    /**
     * Left untyped so that one class can carry a payload in either direction, since the raw
     * handler's sent or received takes it unchecked.
     */
    private final Object message;

    /**
     * Used for CONNECTED and DISCONNECTED events, which need neither a message nor an exception.
     */
    public EventRunnable(Connection connection, Handler handler, ConnectionState state) {
        this(connection, handler, state, null);
    }

    public EventRunnable(Connection connection, Handler handler, ConnectionState state, Object message) {
        this(connection, handler, state, message, null);
    }

    /**
     * For an argument whose static type is Throwable, Java picks this overload over the Object
     * one, so CAUGHT events store it as the exception and not as a message.
     */
    public EventRunnable(Connection connection, Handler handler, ConnectionState state, Throwable exception) {
        this(connection, handler, state, null, exception);
    }

    public EventRunnable(Connection connection, Handler handler, ConnectionState state, Object message, Throwable exception) {
        this.connection = connection;
        this.handler = handler;
        this.state = state;
        this.message = message;
        this.exception = exception;
    }

    @Override
    public void run() {
        switch (state) {
            case CONNECTED:
                try {
                    handler.connected(connection);
                } catch (Exception e) {
                    LogUtils.warn(StringUtils.format("EventRunnable handle {} operation error, connection is {}", state, connection), e);
                }
                break;
            case DISCONNECTED:
                try {
                    handler.disconnected(connection);
                } catch (Exception e) {
                    LogUtils.warn(StringUtils.format("EventRunnable handle {} operation error, connection is {}", state, connection), e);
                }
                break;
            case SENT:
                try {
                    // The raw Handler type lets the Object message reach a typed callback. A
                    // payload of the wrong type fails inside the call and is logged below.
                    handler.sent(connection, message);
                } catch (Exception e) {
                    LogUtils.warn(StringUtils.format("EventRunnable handle {} operation error, connection is {}, message is {}", state, connection,
                            message), e);
                }
                break;
            case RECEIVED:
                try {
                    handler.received(connection, message);
                } catch (Exception e) {
                    LogUtils.warn(StringUtils.format("EventRunnable handle {} operation error, connection is {}, message is {}", state, connection,
                            message), e);
                }
                break;
            case CAUGHT:
                try {
                    handler.caught(connection, exception);
                } catch (Exception e) {
                    LogUtils.warn(StringUtils.format("EventRunnable handle {} operation error, channel is {}, message is {}, exception is {}", state,
                            connection, message, exception), e);
                }
                break;
            // Reached only for an enum value that has no case above; the event is logged and
            // dropped.
            default:
                LogUtils.warn(StringUtils.format("EventRunnable handle {} operation error, message is {}", state, message));
        }
    }
}
