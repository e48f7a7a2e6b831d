/*
 * Sends a batch of service requests to a URL as one HTTP POST and turns the reply into service
 * results, sharing one pooled Apache HttpClient across all calls on the instance. Each post
 * serializes the batch with the parser from ServiceParserFactory, applies the per-call HttpConfig
 * for encoding, content type and timeout, and parses the body of a 200 reply with the same parser.
 * Non-200 replies and thrown exceptions are not rethrown but reported as a failure result inside
 * the returned batch. Both get overloads delegate to post, so every call goes out as a POST.
 */
package com.fennovik.kjdp.web.http;

import com.fennovik.kjdp.commons.utils.LogUtils;
import com.fennovik.kjdp.commons.utils.ObjectUtils;
import com.fennovik.kjdp.core.service.ServiceFactory;
import com.fennovik.kjdp.core.service.ServiceMessages;
import com.fennovik.kjdp.core.service.model.ServiceRequests;
import com.fennovik.kjdp.core.service.model.ServiceResult;
import com.fennovik.kjdp.core.service.model.ServiceResults;
import com.fennovik.kjdp.core.service.parser.ServiceParser;
import com.fennovik.kjdp.core.service.parser.ServiceParserFactory;
import com.fennovik.kjdp.web.http.model.ClientConfig;
import com.fennovik.kjdp.web.http.model.HttpConfig;

import java.nio.charset.Charset;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

/**
 * kjdpRestClient
 * rest client的实现类
 */
public class KjdpRestClient implements HttpConnection<ServiceRequests, ServiceResults> {
	/**
	 * Built once in the constructor and reused by every request, so its connection pool is shared
	 * by all calls on this instance.
	 */
	private HttpClient client;

	public KjdpRestClient() {
		this(new ClientConfig());
	}

	public KjdpRestClient(ClientConfig config) {
		// The pool's total connection cap comes from config.getMaxConnections(), for example 20
		// with a default ClientConfig.
		PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
		connectionManager.setMaxTotal(config.getMaxConnections());
		HttpClientBuilder httpBuilder = HttpClients.custom().setConnectionManager(connectionManager);
		client = httpBuilder.build();
	}

	@Override
	public ServiceResults post(String url, ServiceRequests requests) {
		return post(url, requests, new HttpConfig());
	}

	@Override
	public ServiceResults post(String url, ServiceRequests requests, HttpConfig config) {
		// A null config falls back to default HttpConfig values instead of failing.
		if (ObjectUtils.isNull(config)) {
			config = new HttpConfig();
		}
		// 解析ServiceRequests成String
		ServiceParser parser = ServiceParserFactory.getServiceParser();
		String reqStr = parser.stringify(requests);
		StringEntity requestEntity = new StringEntity(reqStr, Charset.forName(config.getRequestEncoding()));
		requestEntity.setContentType(config.getContentType().getMimeType());
		requestEntity.setContentEncoding(config.getRequestEncoding());

		// 构建req
		HttpPost post = new HttpPost(url);
		// The one timeout value is used for all three limits: reading from the socket, opening the
		// connection and waiting for a pooled connection.
		RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(config.getTimeout())
				.setConnectTimeout(config.getTimeout()).setConnectionRequestTimeout(config.getTimeout()).build();
		post.setConfig(requestConfig);
		post.setEntity(requestEntity);

		// 发送请求
		ServiceResults results = new ServiceResults();
		try {
			LogUtils.info("webservice调用开始,请求字符串:{}", reqStr);
			HttpResponse response = client.execute(post);
			ServiceResult result = new ServiceResult();
			StatusLine statusLine = response.getStatusLine();
			HttpEntity entity = response.getEntity();
			String message = EntityUtils.toString(entity, config.getResponseEncoding());
			// Only a 200 status is parsed, and the parsed batch replaces the empty one; any other
			// status keeps the empty batch and appends one failure result carrying the status
			// code.
			if (HttpStatus.SC_OK == statusLine.getStatusCode()) {
				// 解析返回数据
				results = parser.parseResult(message);
			} else {
				LogUtils.error("webservice请求失败,错误代码:[{}],错误信息:[{}]", statusLine.getStatusCode(), message);
				result.setMessage(ServiceMessages.SERVICE_FAIL_MSG, statusLine.getStatusCode());
				results.add(result);
			}
			LogUtils.info("webservice调用结束,应答字符串:{}", message);
		} catch (Exception ex) {
			LogUtils.error(ex);
			// Any exception, whether from execute or from reading the body, becomes a result built
			// from it, so callers get a batch rather than an exception.
			results.add(ServiceFactory.getServiceResult(ex));
		}

		return results;
	}

	/**
	 * get方法
	 */
	@Override
	public ServiceResults get(String url, ServiceRequests requests) {
		return post(url, requests);
	}

	/**
	 * get方法
	 */
	@Override
	public ServiceResults get(String url, ServiceRequests requests, HttpConfig config) {
		return post(url, requests, config);
	}
}
