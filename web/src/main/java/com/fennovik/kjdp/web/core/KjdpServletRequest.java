/*
 * Wraps a servlet request so that getSession returns a KjdpSession backed by the configured
 * session manager. The id comes from the manager's injector and is reused when the store holds a
 * non-empty map for it. Otherwise a new id is generated, if creation is allowed. The resolved
 * session is kept on the wrapper, and the helpers add integer parameter reading and a typed
 * KjdpSession result.
 */
package com.fennovik.kjdp.web.core;

import com.fennovik.kjdp.commons.utils.CollectionUtils;
import com.fennovik.kjdp.commons.utils.LogUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.web.api.SessionManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

/**
 * 包装servlet request, 提供 {@link KjdpSession}<br>
 * 1:  从请求中解析session的id, 从SessionStore中获取session<br>
 * 2:  没有session的id时由sessionIdGenerator生成<br>
 */
public class KjdpServletRequest extends HttpServletRequestWrapper {

    private final HttpServletRequest request;
    private final SessionManager sessionManager;

    public KjdpServletRequest(HttpServletRequest request) {
        super(request);
        this.request = request;
        // The manager is the process-wide singleton, so every wrapped request shares one store,
        // generator and injector.
        this.sessionManager = KjdpSessionManager.getInstance();
    }

    /** 如果有session-id,从Cache获取,否则生成一个session-id */
    private KjdpSession session;

    /** 获取session */
    @Override
    public HttpSession getSession(boolean create) {
        // The session is resolved once per wrapped request and then reused. getSession(false)
        // returns a stored session, and null when there is none.
        if (this.session == null) {
            // 1 获取session-id
            String sessionId = this.sessionManager.getSessionIdInjector().parse(this.request);
            // An id whose stored map is null or empty counts as unknown; with create true it is
            // replaced by a newly generated id rather than reused.
            if (!StringUtils.isEmpty(sessionId)
                    && !CollectionUtils.isEmpty(this.sessionManager.getSessionStore().get(sessionId))) {
                // 2 存在-->从缓存SessionStore获取
                LogUtils.debug("find session id from request: {}", sessionId);
                // The KjdpSession constructor reads the store again to load the attributes.
                this.session = new KjdpSession(sessionId, this.request.getServletContext());
            } else if (create) {
                // 3 不存在用sessionIdGenerator生成
                this.session = new KjdpSession(this.sessionManager.getSessionIdGenerator().generate(this.request),
                                               this.request.getServletContext());
                LogUtils.debug("create a session, sessionId:{}.", this.session.getId());
            }
        }
        return this.session;
    }

    @Override
    public HttpSession getSession() {
        return this.getSession(true);
    }

    public Integer getIntPatameter(String name) {
        return getIntPatameter(name, null);
    }

    public Integer getIntPatameter(String name, Integer defVal) {
        String value = super.getParameter(name);
        // A missing or empty value gives defVal; non-numeric text such as "12a" makes
        // Integer.valueOf throw NumberFormatException.
        return StringUtils.isEmpty(value) ? defVal : Integer.valueOf(value);
    }

    /**
     * 获取session
     */
    public KjdpSession getKjdpSession(boolean create) {
        HttpSession session = getSession(create);
        return session == null ? null : (KjdpSession) session;
    }

    /**
     * 获取session
     */
    public KjdpSession getKjdpSession() {
        return getKjdpSession(true);
    }

}
