/*
 * Declares a pair of callbacks: one receives the request with its atom configuration, the other
 * the resulting BusinessResult.
 */
package com.fennovik.kjdp.core.atom;

import com.fennovik.kjdp.core.business.model.BusinessResult;
import com.fennovik.kjdp.core.config.atom.AtomConfig;
import com.fennovik.kjdp.core.model.GenericRequest;

public interface AtomInterceptor {

    void beforeInvoke(GenericRequest request, AtomConfig atomConfig);

    void afterInvoke(BusinessResult result);
}
