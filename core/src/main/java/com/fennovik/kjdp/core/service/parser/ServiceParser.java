package com.fennovik.kjdp.core.service.parser;

import com.fennovik.kjdp.core.service.model.ServiceRequest;
import com.fennovik.kjdp.core.service.model.ServiceRequests;
import com.fennovik.kjdp.core.service.model.ServiceResult;
import com.fennovik.kjdp.core.service.model.ServiceResults;

/**
 * <p>
 * 定义解析器接口.
 */
public interface ServiceParser {

	/**
	 * <p>
	 * 解析对象字符串表示，转为对象请求.
	 * 
	 * @param req
	 * @return 服务请求对象(ServiceRequests)
	 */
	ServiceRequests parse(String req);

	/**
	 * <p>
	 * 解析服务调用结果，转为结果对象.
	 * 
	 * @param ans
	 * @return 服务结果集合(ServiceResults)
	 */
	ServiceResults parseResult(String ans);

	/**
	 * <p>
	 * 将对象结果转换为json字符串.
	 * 
	 * @param serviceResult
	 * @return json字符串(String)
	 */
	String stringify(ServiceResult serviceResult);

	/**
	 * <p>
	 * 将结果转换为json字符串.
	 * 
	 * @param serviceResults
	 * @return json字符串(String)
	 */
	String stringify(ServiceResults serviceResults);

	/**
	 * <p>
	 * 将请求转换为json字符串.
	 * 
	 * @param serviceRequest
	 * @return json字符串(String)
	 */
	String stringify(ServiceRequest serviceRequest);

	/**
	 * <p>
	 * 将请求集合转换为json字符串.
	 * 
	 * @param serviceRequests
	 * @return json字符串(String)
	 */
	String stringify(ServiceRequests serviceRequests);
}
