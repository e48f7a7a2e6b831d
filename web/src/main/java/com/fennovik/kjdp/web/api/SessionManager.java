package com.fennovik.kjdp.web.api;

/**
 * session管理
 */
public interface SessionManager {

    /**
     * 获取session存储
     */
    SessionStore getSessionStore();

    /**
     * 获取sessionId生成器
     */
    SessionIdGenerator getSessionIdGenerator();

    /**
     * 获取sessionId注入器
     */
    SessionIdInjector getSessionIdInjector();

    /**
     * 销毁
     */
    void destroy();
}
