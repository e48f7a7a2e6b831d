/*
 * Static helpers shared by the web layer for cookies, session id delivery, response writing,
 * upload paths and client request headers. The cookie helpers build on CookieConfig: failureCookie
 * expresses expiry as a config and passes it through addCookie. handleSessionId delegates to the
 * session manager's id injector, choosing between injecting and flushing from the session's state.
 * The class has only static members and a private constructor.
 */
package com.fennovik.kjdp.web.utils;

import com.fennovik.kjdp.commons.utils.FileUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.web.core.KjdpSession;
import com.fennovik.kjdp.web.core.KjdpSessionManager;
import com.fennovik.kjdp.web.support.CookieConfig;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * web工具类
 */
public class WebUtils {

    private static final String DEFAULT_ENCODING = "UTF-8";

    private WebUtils() {
    }

    /**
     * 获取请求中指定名称的cookie值, 没有时为null
     */
    public static String findCookieValue(HttpServletRequest request, String name) {
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                // Names are compared case-sensitively and the first match wins, so with two
                // cookies of the same name only the earlier value is returned.
                if (cookie.getName().equals(name)) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    /**
     * 按配置向响应中写入cookie
     */
    public static void addCookie(HttpServletResponse response, CookieConfig config) {
        Cookie cookie = new Cookie(config.getName(), config.getValue());
        cookie.setMaxAge(config.getMaxAge());
        cookie.setHttpOnly(config.isHttpOnly());
        // Path and domain are only set when non-empty, leaving the container's defaults otherwise.
        if (!StringUtils.isEmpty(config.getContextPath())) {
            cookie.setPath(config.getContextPath());
        }
        if (!StringUtils.isEmpty(config.getDomain())) {
            cookie.setDomain(config.getDomain());
        }
        response.addCookie(cookie);
    }

    /**
     * 使客户端的cookie(路径"/")立即失效
     */
    public static void failureCookie(HttpServletResponse response, String name) {
        // A browser only drops the old cookie if name, path and domain match, so this removes only
        // a cookie set with path "/" and no domain.
        addCookie(response, CookieConfig.builder().withName(name).withValue("").withContextPath("/").withMaxAge(0).build());
    }

    /**
     * 把session的id交给客户端: 新session注入id, 失效的session清除id
     */
    public static void handleSessionId(KjdpSession session, HttpServletResponse response) {
        if (session == null) {
            return;
        }
        // A new session is checked first, so its id is injected even before validity is looked at;
        // an existing valid session needs nothing sent.
        if (session.isNew()) {
            KjdpSessionManager.getInstance().getSessionIdInjector().inject(response, session.getId());
        } else if (!session.isValid()) {
            KjdpSessionManager.getInstance().getSessionIdInjector().flush(response);
        }
    }

    /**
     * 输出响应内容(UTF-8)
     */
    public static void writeResponse(HttpServletResponse response, String content) throws IOException {
        // The encoding must be set before getWriter(), because the servlet API fixes the writer's
        // charset when the writer is obtained.
        response.setCharacterEncoding(DEFAULT_ENCODING);
        PrintWriter writer = response.getWriter();
        writer.write(content);
        writer.flush();
    }

    /**
     * 获取上传文件目录: 根目录下的upload/dir
     */
    public static String getUploadPath(String dir) {
        return FileUtils.joinFilePath(FileUtils.getRootPath(), "upload", dir);
    }

    /**
     * 获取客户端ip, 经过代理时取X-Forwarded-For的第一个地址
     */
    public static String getClientIpAddr(HttpServletRequest request) {
        String forwarded = request.getHeader("X-Forwarded-For");
        if (!StringUtils.isEmpty(forwarded)) {
            // Only the first comma-separated entry is kept and trimmed; later entries are the
            // proxies the request passed through.
            return StringUtils.trim(forwarded.split(",")[0]);
        }
        return request.getRemoteAddr();
    }

    /**
     * 获取客户端的User-Agent, 没有时为""
     */
    public static String getUserAgent(HttpServletRequest request) {
        String userAgent = request.getHeader("User-Agent");
        return userAgent == null ? "" : userAgent;
    }
}
