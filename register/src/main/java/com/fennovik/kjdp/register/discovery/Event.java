package com.fennovik.kjdp.register.discovery;

import java.util.Date;

/**
 * Notification with a topic, a creation time and a payload of type T.
 */
public interface Event<T> {

    /**
     * 描述：主题
     * @return
     */
    String getTopic();

    /**
     * 描述：产生时间
     * @return
     */
    Date getTime();

    /**
     * 描述：消息内容
     *
     * @return
     */
    T getMessage();
}
