package com.fennovik.kjdp.web.api;

import com.fennovik.kjdp.web.core.KjdpSession;

import java.util.Map;

/**
 * session持久化存储
 */
public interface SessionStore {

    /**
     * 保存session(新增或更新)
     *
     * @param session session
     * @return 是否保存成功
     */
    boolean persist(KjdpSession session);

    /**
     * 获取所有session, key为sessionId
     *
     * @return 所有session的属性
     */
    Map<String, Map<String, Object>> getAll();

    /**
     * 获取session的属性
     *
     * @param sid sessionId
     * @return session的属性, 不存在时为null
     */
    Map<String, Object> get(String sid);

    /**
     * 使所有session失效
     */
    void expireAll();

    /**
     * 使session失效
     *
     * @param sid sessionId
     */
    void expire(String sid);

    /**
     * 刷新session的有效期
     *
     * @param sid                 sessionId
     * @param maxInactiveInterval 有效期(s)
     */
    void refresh(String sid, int maxInactiveInterval);

    /**
     * 销毁
     */
    void destroy();
}
