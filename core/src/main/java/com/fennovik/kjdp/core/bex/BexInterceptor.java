/*
 * Declares a pair of callbacks for business extensions: one receives the request with its bex
 * configuration, the other the resulting BusinessResult.
 */
package com.fennovik.kjdp.core.bex;

import com.fennovik.kjdp.core.business.model.BusinessResult;
import com.fennovik.kjdp.core.config.bex.BexConfig;
import com.fennovik.kjdp.core.model.GenericRequest;

/**
 * 业务扩展的拦截器
 */

public interface BexInterceptor {

    void beforeInvoke(GenericRequest request, BexConfig bexConfig);

    void afterInvoke(BusinessResult result);
}
