/*
 * Wraps plain servlet requests and responses in the Kjdp types before passing them down the chain.
 * After the chain returns, it syncs the request's session with the session store. Sync happens
 * only for requests this filter wrapped itself, and only when the chain completes without
 * throwing, since the sync code is not in a finally block.
 */
package com.fennovik.kjdp.web.filter;

import com.fennovik.kjdp.commons.utils.LogUtils;
import com.fennovik.kjdp.web.api.SessionManager;
import com.fennovik.kjdp.web.core.KjdpServletRequest;
import com.fennovik.kjdp.web.core.KjdpServletResponse;
import com.fennovik.kjdp.web.core.KjdpSession;
import com.fennovik.kjdp.web.core.KjdpSessionManager;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RequestTransformFilter extends BaseFilter {

	/**
	 * This is set from the shared singleton in init and destroyed with the filter, so init must
	 * run before doFilter.
	 */
	protected SessionManager sessionManager;
	
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		this.sessionManager = KjdpSessionManager.getInstance();
		LogUtils.debug("init RequestTransformFilter success.");
	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
			throws IOException, ServletException {
		
		boolean isKjdpRequest = false;
		KjdpServletRequest kjdpRequest = null;
		KjdpServletResponse kjdpResponse = null;
		
		// Already-wrapped requests pass through unchanged and their session is not synced here.
		if (servletRequest instanceof KjdpServletRequest) {
			kjdpRequest = (KjdpServletRequest)servletRequest;
			kjdpResponse =(KjdpServletResponse)servletResponse;
			isKjdpRequest = true;
		} else {
			// The casts assume an HTTP request and response.
			kjdpRequest = new KjdpServletRequest((HttpServletRequest)servletRequest);
			kjdpResponse = new KjdpServletResponse((HttpServletResponse)servletResponse);
		}

		LogUtils.debug("RequestTransformFilter doFilter the request[{}].", kjdpRequest.hashCode());
		filterChain.doFilter(kjdpRequest, kjdpResponse);
		
		// doFilter之后，判断session状态，如果处于new状态，就把它作为新的持久化session保存
		KjdpSession kjdpSession = kjdpRequest.getKjdpSession(false);
		// 只有内部NEW出来的请求，才在filter中处理session
		if(!isKjdpRequest && kjdpSession != null) {
			// Branch order sets priority. A new session is always persisted. An invalidated
			// session is expired before the dirty check so it is never re-persisted. A dirty
			// session is saved. Otherwise only its timeout is refreshed with the current max
			// inactive interval.
			if (kjdpSession.isNew()) {
				LogUtils.debug("try to persist session-ID[{}].", kjdpSession.getId());
				this.sessionManager.getSessionStore().persist(kjdpSession);
			} else if (!kjdpSession.isValid()) {
				LogUtils.debug("try to expire session-ID[{}].", kjdpSession.getId());
				this.sessionManager.getSessionStore().expire(kjdpSession.getId());
			} else if (kjdpSession.isDirty()) {
				LogUtils.debug("try to update session-ID[{}].", kjdpSession.getId());
				this.sessionManager.getSessionStore().persist(kjdpSession);
			} else {
				LogUtils.debug("try to refresh session-ID[{}].", kjdpSession.getId());
				this.sessionManager.getSessionStore().refresh(kjdpSession.getId(), kjdpSession.getMaxInactiveInterval());
			}
		}
	}
	
	@Override
	public void destroy() {
		// This shuts down the shared manager instance, not a copy owned by this filter.
		this.sessionManager.destroy();
		LogUtils.debug("destroy RequestTransformFilter success.");
	}
}
