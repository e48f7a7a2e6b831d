package com.fennovik.kjdp.core.service.model;

import com.fennovik.kjdp.commons.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * <p>
 * 服务调用处理结果集合.
 */
public class ServiceResults implements Iterable<ServiceResult> {

	// 服务调用结果
	private List<ServiceResult> results = new ArrayList<>();

	public ServiceResults() {
		super();
	}

	/**
	 * A single result becomes a one-element collection. The stringify(ServiceResult) overload
	 * relies on this.
	 */
	public ServiceResults(ServiceResult... results) {
		this.results.addAll(CollectionUtils.toList(results));
	}

	public ServiceResults(Collection<ServiceResult> collection) {
		this.addAll(collection);
	}

	/**
	 * <p>
	 * 返回集合迭代器.
	 * 
	 * @return 集合迭代器(Iterator<ServiceResult>)
	 */
	public Iterator<ServiceResult> iterator() {
		return results.iterator();
	}

	/**
	 * <p>
	 * 返回服务结果列表.
	 * 
	 * @return 服务结果列表(List<ServiceResult>)
	 */
	public List<ServiceResult> getResults() {
		// Returns the live list, not a copy.
		return results;
	}

	/**
	 * <p>
	 * 所有服务是否都成功.
	 * 
	 * @return true/false
	 */
	public boolean isSuccess() {
		// True only if every result reports success. One failed service marks the whole batch as
		// failed.
		return CollectionUtils.every(results, (index, result) -> {
			return result.isSuccess();
		});
	}

	/**
	 * <p>
	 * 根据索引返回请求服务结果.
	 * 
	 * @param index
	 * @return 获取服务请求结果(ServiceResult)
	 */
	public ServiceResult get(int index) {
		return results.get(index);
	}

	/**
	 * <p>
	 * 添加服务结果.
	 * 
	 * @param result
	 * @return 添加结果(boolean)
	 */
	public boolean add(ServiceResult result) {
		return results.add(result);
	}

	/**
	 * <p>
	 * 批量添加服务结果.
	 * 
	 * @param collection
	 * @return 添加结果(boolean)
	 */
	public boolean addAll(Collection<ServiceResult> collection) {
		return results.addAll(collection);
	}

	/**
	 * <p>
	 * 集合是否为空.
	 * 
	 * @return 结果(boolean)
	 */
	public boolean isEmpty() {
		return CollectionUtils.isEmpty(results);
	}

	/**
	 * <p>
	 * 返回集合数量.
	 * 
	 * @return 数量(int)
	 */
	public int size() {
		return results.size();
	}

	/**
	 * <p>
	 * 按索引进行排序.
	 */
	public void sort() {
		// The field is replaced with the list CollectionUtils.sort returns, so fetch getResults
		// after sorting. Results with indexes 2, 0, 1 come out as 0, 1, 2.
		this.results = CollectionUtils.sort(results, ServiceResult::getIndex);
	}
}
