/*
 * Tracks microservices in a two-level static map: service classifier, then version, then
 * MicroService. Each MicroService collects the providers registered for that version. update
 * treats each batch as one service and replaces or removes that service's whole version map.
 * getService and getServices read the map after checkNotified, and getActionData flattens every
 * version of every service into one new list for subscribers.
 */
package com.fennovik.kjdp.register.discovery.discoverer.impl;

import com.fennovik.kjdp.commons.utils.CollectionUtils;
import com.fennovik.kjdp.commons.utils.LogUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.register.RegisterData;
import com.fennovik.kjdp.register.UrlRegisterData;
import com.fennovik.kjdp.register.discovery.discoverer.AbstractDiscoverer;
import com.fennovik.kjdp.register.discovery.service.MicroService;
import com.fennovik.kjdp.register.discovery.service.Provider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 服务提供者发现器
 */
public class ServiceDiscoverer extends AbstractDiscoverer<List<MicroService>> {

	/** 服务分类名称 **/
	public static final String SERVICES_CATEGORY = "services";

	/** 服务信息数据：key为classifier **/
	private static final ConcurrentMap<String, ConcurrentMap<String, MicroService>> ALL_SERVICES = new ConcurrentHashMap<>();

	/**
	 * 获取所有的微服务信息
	 * 
	 * @return 所有的微服务信息
	 */
	public ConcurrentMap<String, ConcurrentMap<String, MicroService>> getServices() {
		this.checkNotified();
		return ALL_SERVICES;
	}

	/**
	 * 根据指定的service_code、version获取微服务信息
	 * 
	 * @param serviceCode 服务编码
	 * @param version     服务版本号
	 * @return 微服务信息
	 */
	public MicroService getService(String serviceCode, String version) {
		this.checkNotified();
		ConcurrentMap<String, MicroService> serviceMap = ALL_SERVICES.get(serviceCode);
		// Returns null both when the service is unknown and when its version map is empty, as
		// after an empty-protocol record.
		return CollectionUtils.isEmpty(serviceMap) ? null : serviceMap.get(version);
	}

	@Override
	protected String getCategory() {
		return SERVICES_CATEGORY;
	}

	@Override
	public String getDiscoverName() {
		return SERVICES_CATEGORY;
	}

	@Override
	protected List<MicroService> getActionData() {
		List<MicroService> serviceList = new ArrayList<>();
		for (ConcurrentMap<String, MicroService> serviceMap : CollectionUtils.toList(ALL_SERVICES.values())) {
			serviceList.addAll(CollectionUtils.toList(serviceMap.values()));
		}
		return serviceList;
	}

	@Override
	protected void update(List<RegisterData> dataList) {
		List<UrlRegisterData> urlList = this.toUrlRegisterData(dataList);
		ConcurrentMap<String, MicroService> tempService = new ConcurrentHashMap<>();
		String serviceCode="";
		boolean isNull = false;
		for (UrlRegisterData urlData : urlList) {
			// Overwritten on each pass, so the key written at the end is the classifier of the
			// last record read. When the list is empty it is the empty string.
			serviceCode = urlData.getClassifier();
			String version = urlData.getKey("version");
			String cluster = urlData.getKey("cluster");

			if (urlData.isNullProtocol()) {// 过滤掉null，表示该动态节点已删除
				isNull = true;
				break;
			} else if (urlData.isEmptyProtocol()) {// 过滤掉empty，表示是永久节点，清空该服务维护的所有provider
				tempService.clear();
				break;
			}

			if (StringUtils.isEmpty(version) || StringUtils.isEmpty(cluster)) {
				LogUtils.warn("Skip include, must contains param--version&cluster in urlData: {}", urlData.toString());
				continue;
			}

			// Example: two records for version 1.0 give one MicroService built from the first
			// record, with a provider added from the second. A record lacking version or cluster
			// is logged and skipped.
			MicroService service = tempService.get(version);
			if (service == null) {
				tempService.put(version, MicroService.urlBuilder().withUrlData(urlData).build());
			} else {
				service.addProvider(Provider.urlBuilder().withUrlData(urlData).build());
			}
		}
		
		// A null-protocol record deletes the whole service. Otherwise the batch's version map
		// replaces the old one entirely rather than merging with it.
		if(isNull) {
			ALL_SERVICES.remove(serviceCode);
		}else {
			ALL_SERVICES.put(serviceCode,tempService);
		}
	}

}
