/*
 * Carries the session id in an HTTP cookie: parse reads it from the request, inject writes it to
 * the response, and flush asks WebUtils to expire the cookie. The name, domain and path are read
 * once per instance from configuration. The name defaults to "JSESSION" and the path to "/", and
 * there is no default domain.
 */
package com.fennovik.kjdp.web.core;

import com.fennovik.kjdp.commons.utils.LogUtils;
import com.fennovik.kjdp.core.config.PropertyConfigurer;
import com.fennovik.kjdp.web.api.SessionIdInjector;
import com.fennovik.kjdp.web.support.CookieConfig;
import com.fennovik.kjdp.web.support.RequestContext;
import com.fennovik.kjdp.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 默认实现Cookie注入
 */
public class CookieInjector implements SessionIdInjector {
    private static final String DEFAULT_COOKIE_SESSION_NAME = "JSESSION";

    /**
     * cookie-name 应该保证唯一性!!
     */
    private String cookieName = PropertyConfigurer.getString("web.session.cookie.name", DEFAULT_COOKIE_SESSION_NAME);

    /**
     * No default is given, so the domain may be absent from configuration.
     */
    private String cookieDomain = PropertyConfigurer.getString("web.session.cookie.domain");

    private String cookieContextPath = PropertyConfigurer.getString("web.session.cookie.path", "/");

    @Override
    public String parse(final HttpServletRequest request) {
        return WebUtils.findCookieValue(request, this.cookieName);
    }

    @Override
    public void inject(final HttpServletResponse response, final String sessionId) {
        // Built with a max age of -1, so the cookie sets no lifetime of its own here; the session
        // store decides how long the id stays usable.
        CookieConfig config = CookieConfig.builder()
                                          .withName(this.cookieName)
                                          .withValue(sessionId)
                                          .withDomain(this.cookieDomain)
                                          .withContextPath(this.cookieContextPath)
                                          .withMaxAge(-1)
                                          .build();
        WebUtils.addCookie(response, config);
        LogUtils.debug("Cookie update the sessionID.[name={},value={},maxAge={},httpOnly={},path={},domain={}]",
                       config.getName(), config.getValue(), config.getMaxAge(), config.isHttpOnly(),
                       config.getContextPath(), config.getDomain());
    }

    @Override
    public void flush(HttpServletResponse response) {
        // Uses the same cookie name as inject, so the cookie being expired is the one that carries
        // the session id.
        WebUtils.failureCookie(response, this.cookieName);
        LogUtils.debug("cookie fulsh the sessionID in response[{}].",
                       RequestContext.getRequestContext().getContextId());
    }
}
