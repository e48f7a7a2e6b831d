package com.fennovik.kjdp.core.service.model;

import com.fennovik.kjdp.commons.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * <p>
 * 服务调用请求集合.
 */
public class ServiceRequests implements Iterable<ServiceRequest> {

	// 请求集合
	private List<ServiceRequest> requests = new ArrayList<>();

	public ServiceRequests() {
		super();
	}

	/**
	 * A single request becomes a one-element collection. The stringify overloads rely on this.
	 */
	public ServiceRequests(ServiceRequest... requests) {
		this.requests.addAll(CollectionUtils.toList(requests));
	}

	/**
	 * Requests are kept in the collection's iteration order.
	 */
	public ServiceRequests(Collection<ServiceRequest> collection) {
		this.addAll(collection);
	}

	/**
	 * <p>
	 * 返回集合迭代器.
	 * 
	 * @return 集合迭代器(Iterator<ServiceRequest>)
	 */
	public Iterator<ServiceRequest> iterator() {
		// This iterates the backing list, so a removal through the iterator changes this
		// collection.
		return requests.iterator();
	}

	/**
	 * <p>
	 * 返回服务请求列表.
	 * 
	 * @return 集合(List<ServiceRequest>)
	 */
	public List<ServiceRequest> getRequests() {
		// This is the backing list itself, not a copy. Changes made through it show up here.
		return requests;
	}

	/**
	 * <p>
	 * 根据index获取请求服务 .
	 * 
	 * @param index
	 * @return 请求服务(ServiceRequest)
	 */
	public ServiceRequest get(int index) {
		return requests.get(index);
	}

	/**
	 * <p>
	 * 增加服务请求.
	 * 
	 * @param request
	 * @return 添加结果(boolean)
	 */
	public boolean add(ServiceRequest request) {
		return requests.add(request);
	}

	/**
	 * <p>
	 * 批量添加服务请求.
	 * 
	 * @param collection
	 * @return 添加结果(boolean)
	 */
	public boolean addAll(Collection<ServiceRequest> collection) {
		return requests.addAll(collection);
	}

	/**
	 * <p>
	 * 集合是否为空.
	 * 
	 * @return 为空结果(boolean)
	 */
	public boolean isEmpty() {
		return CollectionUtils.isEmpty(requests);
	}

	/**
	 * <p>
	 * 返回集合数量.
	 * 
	 * @return 集合数量(int)
	 */
	public int size() {
		return requests.size();
	}
}
