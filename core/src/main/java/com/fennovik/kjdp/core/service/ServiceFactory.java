/*
 * Holds the service invoker in a static field that an instance setter assigns, and builds failure
 * results from exceptions.
 */
package com.fennovik.kjdp.core.service;

import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.core.service.model.ServiceResult;

/**
 * 服务处理静态工厂类
 */
public class ServiceFactory {

	// 私有化构造函数
	private ServiceFactory() {
	}

	private static ServiceInvoker serviceInvoker;

	public void setServiceInvoker(ServiceInvoker serviceInvoker) {
		ServiceFactory.serviceInvoker = serviceInvoker;
	}

	public static ServiceInvoker getServiceInvoker() {
		return serviceInvoker;
	}
	
    /**
     * 取得一个服务结果
	 * @param t 
     * @return 失败的服务结果
     */
    public static ServiceResult getServiceResult(Throwable t) {
    	ServiceResult serviceResult = new ServiceResult();
    	String exInfo = t.getMessage();
		// Falls back to the exception's class name when the message is empty or longer than 128
		// characters. For example, a NullPointerException with no message gives
		// java.lang.NullPointerException.
		if(StringUtils.isEmpty(exInfo) || (StringUtils.getCharLength(exInfo) > 128)){
			exInfo = t.getClass().getName();
		}
    	serviceResult.setMessage(ServiceMessages.SERVICE_FAIL_MSG, exInfo);
    	return serviceResult;    	
    }

}
