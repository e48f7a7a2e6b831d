package com.fennovik.kjdp.register.discovery;

/**
 * 描述：订阅通知-处理接口
 */
public interface NotifyListener<T,R> {

    /**
     * 描述：订阅通知数据处理
     *
     * @param event 通知数据,非空
     */
    void notify(Event<T> event);

    /**
     * 描述：扩展通知数据处理
     *
     * @param event
     */
    void extNotify(Event<R> event);
}
