/*
 * Ignores the request and returns 32 lowercase hex characters, which is a random UUID's
 * 36-character text with its four hyphens removed.
 */
package com.fennovik.kjdp.web.core;

import com.fennovik.kjdp.web.api.SessionIdGenerator;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

/**
 * 默认sessionId生成器: 随机UUID(去掉"-")
 */
public class DefaultSessionIdGenerator implements SessionIdGenerator {

    @Override
    public String generate(final HttpServletRequest request) {
        return UUID.randomUUID().toString().replace("-", "");
    }

    @Override
    public void destroy() {
        // 无状态, 没有需要释放的资源
    }
}
