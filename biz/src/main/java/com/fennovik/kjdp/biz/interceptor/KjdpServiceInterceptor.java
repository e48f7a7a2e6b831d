/*
 * Both hooks read the service's settings from CacheUtils by service code, and a service with no
 * cached settings is neither blocked nor logged. The log row takes the request id, channel and
 * identity from the current ServiceContext and stores the request parameters as a JSON string.
 */
package com.fennovik.kjdp.biz.interceptor;

import com.fennovik.kjdp.biz.utils.CacheUtils;
import com.fennovik.kjdp.commons.utils.CollectionUtils;
import com.fennovik.kjdp.commons.utils.JsonUtils;
import com.fennovik.kjdp.commons.utils.LogUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.core.config.service.ServiceConfig;
import com.fennovik.kjdp.core.context.ServiceContext;
import com.fennovik.kjdp.core.service.ServiceInterceptor;
import com.fennovik.kjdp.core.service.model.ServiceRequest;
import com.fennovik.kjdp.core.service.model.ServiceResult;
import com.fennovik.kjdp.core.utils.DaoUtils;

import java.util.Map;

/**
 * 
 * @description kjdp提供方服务拦截器
 * <pre>
 * 1、校验服务的状态，服务配置的STATUS为0（未启用）时不允许调用此服务。
 * 2、服务日志记录，服务配置的LOG_FLAG为1时记录服务日志，涉及到SERVICE_CODE/ERROR_CODE/ERROR_MSG/
 * RUN_TIMES/REQ_ID/PARAM_DATA/CHANNEL/IDENTITY。
 * </pre>
 *
 */
public class KjdpServiceInterceptor implements ServiceInterceptor{
	
	public KjdpServiceInterceptor(){

	}
	
	@Override
	public void beforeInvoke(ServiceRequest request, ServiceConfig serviceConfig) {
		String serviceCode =  serviceConfig.getServiceCode();
		Map<String, String> serviceInfo = CacheUtils.getServiceInfo(serviceCode);
		if(CollectionUtils.isEmpty(serviceInfo)){
			return;
		}
		
		String status = serviceInfo.get("STATUS");
		// Any status other than the exact string "0", including a missing one, allows the call.
		// The exception propagates out of beforeInvoke.
		if("0".equals(status)){
			throw new RuntimeException(StringUtils.format("服务[{}]未启用,不允许调用", serviceCode));
		}
	}

	@Override
	public void afterInvoke(ServiceRequest request, ServiceResult result, ServiceConfig serviceConfig) {
		
		String serviceCode =  serviceConfig.getServiceCode();
		Map<String, String> serviceInfo = CacheUtils.getServiceInfo(serviceCode);
		if(CollectionUtils.isEmpty(serviceInfo)){
			LogUtils.debug("没有获取到服务[{}]配置,不记录服务日志.", serviceCode);
			return;
		}
		
		String logFlag = serviceInfo.get("LOG_FLAG");
		// Only the exact string "1" enables logging; an absent or different value skips the
		// insert.
		if(!"1".equals(logFlag)){
			LogUtils.debug("服务[{}]无需记录日志.", serviceCode);
			return;
		}
		
        // The context is read on the thread running afterInvoke, so it belongs to the call that
        // just finished.
        ServiceContext context = ServiceContext.getServiceContext();
		
		//服务日志插入
		DaoUtils.doBexInvoke("kjdp_serviceLogInsertBex", CollectionUtils.toMap("SERVICE_CODE", serviceCode,
				"ERROR_CODE", result.getMsgCode(),
				"ERROR_MSG", result.getMsgText(),
				"RUN_TIMES", result.getRunTimes(),
				"REQ_ID", context.getContextId(),
				"PARAM_DATA", JsonUtils.stringify(request.getParams().getStringMap()),
				"CHANNEL", context.getChannel(),
				"IDENTITY", context.getIdentity()
				));
	}
}
