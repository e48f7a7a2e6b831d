/*
 * Keeps the handler that a delegating handler forwards events to; subclasses implement each event
 * and reach that target through getHandler.
 */
package com.fennovik.kjdp.transport.handler;

/**
 * 处理器委托基类
 */
public abstract class AbstractHandlerDelegate<T, K> implements HandlerDelegate<T, K> {

    private Handler<T, K> handler;

    public AbstractHandlerDelegate(Handler handler) {
        this.handler = handler;
    }

    @Override
    public Handler<T, K> getHandler() {
        return handler;
    }

}
