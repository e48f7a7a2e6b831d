/*
 * Hooks around each service call: beforeInvoke gets the live request before normalization, and
 * afterInvoke gets a copied request together with the finished result.
 */
package com.fennovik.kjdp.core.service;

import com.fennovik.kjdp.core.config.service.ServiceConfig;
import com.fennovik.kjdp.core.service.model.ServiceRequest;
import com.fennovik.kjdp.core.service.model.ServiceResult;

/**
 * 服务拦截器 
 */
public interface ServiceInterceptor {

	void beforeInvoke(ServiceRequest serviceRequest, ServiceConfig serviceConfig);

	void afterInvoke(ServiceRequest serviceRequest, ServiceResult serviceResult, ServiceConfig serviceConfig);

}
