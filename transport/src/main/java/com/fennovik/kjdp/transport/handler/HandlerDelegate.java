package com.fennovik.kjdp.transport.handler;

/**
 * 处理器委托接口
 */
public interface HandlerDelegate<T, K> extends Handler<T, K> {

    /**
     * 获取最终处理器
     *
     * @return 被委托的处理器
     */
    Handler<T, K> getHandler();

}
