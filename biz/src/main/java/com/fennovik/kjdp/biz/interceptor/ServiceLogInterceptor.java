/*
 * Records finished service calls to the database through the ServiceInterceptor hooks, acting only
 * after the call. The after hook reads the service's cached info by code, stops unless its
 * LOG_FLAG is "1", then builds a log row from the result, the request parameters and the current
 * ServiceContext and passes it to a named Bex operation.
 */
package com.fennovik.kjdp.biz.interceptor;

import com.fennovik.kjdp.biz.utils.CacheUtils;
import com.fennovik.kjdp.commons.utils.CollectionUtils;
import com.fennovik.kjdp.commons.utils.JsonUtils;
import com.fennovik.kjdp.commons.utils.LogUtils;
import com.fennovik.kjdp.core.config.service.ServiceConfig;
import com.fennovik.kjdp.core.context.ServiceContext;
import com.fennovik.kjdp.core.service.ServiceInterceptor;
import com.fennovik.kjdp.core.service.model.ServiceRequest;
import com.fennovik.kjdp.core.service.model.ServiceResult;
import com.fennovik.kjdp.core.utils.DaoUtils;

import java.util.Map;

/**
 * Service服务监听处理类,在Service执行后,记录Service的信息到数据库中.
 */
public class ServiceLogInterceptor implements ServiceInterceptor {
	/**
	 * Left empty: nothing is recorded before the call.
	 */
	public void beforeInvoke(ServiceRequest request, ServiceConfig serviceConfig) {
	}

	@SuppressWarnings("unchecked")
	public void afterInvoke(ServiceRequest request, ServiceResult result, ServiceConfig serviceConfig) {
		String serviceCode = serviceConfig.getServiceCode();
		
		Map<String, String> serviceInfo = CacheUtils.getServiceInfo(serviceCode);
		// Without cached info the flag cannot be read, so no log row is written.
		if (CollectionUtils.isEmpty(serviceInfo)) {
			LogUtils.info("没有获取到服务[{}]配置,不记录服务日志.", serviceCode);
			return;
		}
		
		// 判断服务是否需要记录日志
		if (!"1".equals(serviceInfo.get("LOG_FLAG"))) {
			// Reached when LOG_FLAG is missing or holds any value other than "1".
			LogUtils.debug("服务[{}]无需记录日志.", serviceCode);
			return;
		}
		
		ServiceContext serviceContext = ServiceContext.getServiceContext();
		// Arguments alternate as column name then value; parameters are stored as JSON of their
		// string map.
		Map<String, Object> serviceLog = CollectionUtils.toMap(
				
				"SERVICE_CODE" , serviceCode,
				
				"ERROR_CODE"   , result.getMsgCode(),
				"ERROR_MSG"    , result.getMsgText(),
				
				"RUN_TIMES"    , result.getRunTimes(),
				
				"REQ_ID"       , serviceContext.getContextId(),
				"PARAM_DATA"   , JsonUtils.stringify(request.getParams().getStringMap()),
				"CHANNEL"      , serviceContext.getChannel(),
				"IDENTITY"     , serviceContext.getIdentity()
				
			);
		
		// 记录服务信息到服务日志表中
		DaoUtils.doBexInvoke("kjdp_serviceLogInsertBex", serviceLog);
	}
	
}
