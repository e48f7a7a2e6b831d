/*
 * Publishes the current request to the thread's RequestContext for the rest of the filter chain,
 * with the request's hash code as the context ID. The request is removed once the chain returns.
 */
package com.fennovik.kjdp.web.filter;

import com.fennovik.kjdp.commons.utils.ObjectUtils;
import com.fennovik.kjdp.web.core.KjdpServletRequest;
import com.fennovik.kjdp.web.support.RequestContext;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class RequestContextFilter extends BaseFilter {
	
	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
			throws IOException, ServletException {
		// The cast requires the request to be already wrapped, so RequestTransformFilter must run
		// earlier in the chain.
		KjdpServletRequest kjdpRequest = (KjdpServletRequest)servletRequest;
		
		RequestContext requestContext = RequestContext.getRequestContext();
		requestContext.setContextId(ObjectUtils.toString(kjdpRequest.hashCode()));
		requestContext.setRequest(kjdpRequest);
		try {
			// The finally block clears the request even when a later filter or servlet throws.
			filterChain.doFilter(kjdpRequest, servletResponse);
		} finally {
			// 线程会被复用, 请求结束后清除
			requestContext.setRequest(null);
		}
	}

}
