package com.fennovik.kjdp.web.api;

import javax.servlet.http.HttpServletRequest;

/**
 * sessionId生成器
 */
public interface SessionIdGenerator {

    /**
     * 为请求生成新的sessionId
     *
     * @param request 请求
     * @return sessionId
     */
    String generate(HttpServletRequest request);

    /**
     * 销毁
     */
    void destroy();
}
