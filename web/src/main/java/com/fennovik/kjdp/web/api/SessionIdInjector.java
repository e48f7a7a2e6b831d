package com.fennovik.kjdp.web.api;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * sessionId在客户端的读取与写入
 */
public interface SessionIdInjector {

    /**
     * 从请求中解析sessionId
     *
     * @param request 请求
     * @return sessionId, 没有时为null
     */
    String parse(HttpServletRequest request);

    /**
     * 把sessionId交给客户端
     *
     * @param response  响应
     * @param sessionId sessionId
     */
    void inject(HttpServletResponse response, String sessionId);

    /**
     * 清除客户端的sessionId
     *
     * @param response 响应
     */
    void flush(HttpServletResponse response);
}
