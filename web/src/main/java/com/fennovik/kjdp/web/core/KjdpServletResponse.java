/*
 * Wraps a servlet response and adds no behavior, leaving every call to the wrapped response.
 */
package com.fennovik.kjdp.web.core;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * 增强servlet response
 */
public class KjdpServletResponse extends HttpServletResponseWrapper {

    public KjdpServletResponse(HttpServletResponse response) {
        super(response);
    }

}
