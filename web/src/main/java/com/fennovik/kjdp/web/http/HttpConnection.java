package com.fennovik.kjdp.web.http;

import com.fennovik.kjdp.web.http.model.HttpConfig;

/**
 * httpConnection
 * http的connection定义
 * @param <T> 请求对象
 * @param <R> 响应对象
 */
public interface HttpConnection<T,R> {
	/**
	 * post请求
	 */
	public R post(String url, T request);
	/**
	 * post请求
	 */
	public R post(String url, T request, HttpConfig config);
	/**
	 * get请求
	 */
	public R get(String url, T request);
	/**
	 * get请求
	 */
	public R get(String url, T request, HttpConfig config);
}
