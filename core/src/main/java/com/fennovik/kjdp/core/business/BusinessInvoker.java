package com.fennovik.kjdp.core.business;

import com.fennovik.kjdp.core.business.model.BusinessResult;
import com.fennovik.kjdp.core.config.service.ServiceBusiness;
import com.fennovik.kjdp.core.model.GenericRequest;

/**
 * 服务处理器.
 * 
 */
public interface BusinessInvoker {

    /**
     * 单个-交易处理器.
     * @param request 请求信息抽象
     * @param serviceBusiness business配置信息
     * @return business返回数据
     */
    BusinessResult doBusiness(GenericRequest request, ServiceBusiness serviceBusiness);

}
