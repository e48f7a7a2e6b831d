/*
 * Base for servlet filters: it supplies empty init and destroy and leaves doFilter abstract.
 * doResponse lets a subclass answer a request directly, using the request held in RequestContext
 * instead of the servlet arguments.
 */
package com.fennovik.kjdp.web.filter;

import com.fennovik.kjdp.web.core.KjdpServletRequest;
import com.fennovik.kjdp.web.support.RequestContext;
import com.fennovik.kjdp.web.utils.WebUtils;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

public abstract class BaseFilter implements Filter {

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
	}

	@Override
	public abstract void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
			throws IOException, ServletException;

	@Override
	public void destroy() {
	}
	
	protected void doResponse(HttpServletResponse response, String content) throws IOException, ServletException {
		// This requires that RequestContextFilter has already stored a KjdpServletRequest for this
		// thread, otherwise the lookup or cast fails.
		KjdpServletRequest request = (KjdpServletRequest) RequestContext.getRequestContext().getRequest();
		// first hand the session ID to client
		WebUtils.handleSessionId(request.getKjdpSession(false), response);
		WebUtils.writeResponse(response, content);
	}
}
