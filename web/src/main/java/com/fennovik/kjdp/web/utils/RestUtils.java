/*
 * Static helpers that send service requests through one shared KjdpRestClient and always hand
 * callers a non-empty result batch, plus a helper that lists the service codes of a batch.
 */
package com.fennovik.kjdp.web.utils;

import com.fennovik.kjdp.commons.utils.CollectionUtils;
import com.fennovik.kjdp.commons.utils.ObjectUtils;
import com.fennovik.kjdp.core.service.ServiceMessages;
import com.fennovik.kjdp.core.service.model.ServiceRequest;
import com.fennovik.kjdp.core.service.model.ServiceRequests;
import com.fennovik.kjdp.core.service.model.ServiceResult;
import com.fennovik.kjdp.core.service.model.ServiceResults;
import com.fennovik.kjdp.web.http.KjdpRestClient;

/**
 * RestUtils
 * rest请求的工具类
 */
public class RestUtils {
	public static final String KJDP_REST_URL = "{}/kjdp_rest?services={}&channel=1";
	/**
	 * Created once when the class loads, so all calls share one client and its connection pool.
	 */
	private static KjdpRestClient client = new KjdpRestClient();

	/**
	 * 构造方法
	 */
	private RestUtils() {
	}

	/**
	 * 从请求中获取serviceCodes
	 */
	public static String[] getServices(ServiceRequest request) {
		return getServices(new ServiceRequests(request));
	}

	/**
	 * 从请求中获取serviceCodes
	 */
	public static String[] getServices(ServiceRequests requests) {
		// Keeps request order: the array holds each request's service code at the same index and
		// is sized to requests.size().
		return CollectionUtils.wrap(requests.getRequests()).map((i, request) -> request.getServiceCode())
				.value().toArray(new String[requests.size()]);
	}

	/**
	 * 发送单个请求，并返回第一个结果
	 */
	public static ServiceResult doRestInvoke(String url, ServiceRequest request) {
		// get(0) cannot fail on an empty batch, because the other overload always returns at least
		// one result.
		return doRestInvoke(url, new ServiceRequests(request)).get(0);
	}

	/**
	 * 发送http请求，并获取到数据
	 */
	public static ServiceResults doRestInvoke(String url, ServiceRequests requests) {
		ServiceResults results = client.post(url, requests);
		// A null or empty reply, for example a 200 whose body parses to no results, is replaced by
		// one failure result so that index 0 always exists.
		if (ObjectUtils.isNull(results) || results.isEmpty()) {
			ServiceResult tmpResult = new ServiceResult();
			tmpResult.setMessage(ServiceMessages.SERVICE_FAIL_MSG, "返回结果为空");
			ServiceResults tmpResults = new ServiceResults();
			tmpResults.add(tmpResult);
			return tmpResults;
		}
		return results;
	}
}
