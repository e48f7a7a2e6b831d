/*
 * Contract for running one business extension for a request under its configuration and returning
 * a BusinessResult.
 */
package com.fennovik.kjdp.core.bex;

import com.fennovik.kjdp.core.business.model.BusinessResult;
import com.fennovik.kjdp.core.config.bex.BexConfig;
import com.fennovik.kjdp.core.model.GenericRequest;

public interface BexInvoker {

    /**
     * 执行业务扩展逻辑
     */
    BusinessResult doBex(GenericRequest request, BexConfig bexConfig);
}
