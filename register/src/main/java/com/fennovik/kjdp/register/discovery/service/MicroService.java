/*
 * Models a registered service and its providers, converting to and from UrlRegisterData records.
 * UrlServiceBuilder.withUrlData reads the service fields from a record's meta keys and builds one
 * Provider from the same record. toUrlData does the reverse, emitting one record per provider with
 * the service fields written into its meta info. Providers are keyed by host, port and path.
 */
package com.fennovik.kjdp.register.discovery.service;

import com.fennovik.kjdp.commons.utils.CollectionUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.register.UrlRegisterData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class MicroService {

	public static final String SERVICE_CHOREOGRAPHY_PROTOCOL = "choreography";
	/**
	 * Meta-info keys under which the service fields are stored in each UrlRegisterData;
	 * withUrlData reads them and toUrlData writes them.
	 */
	public static final String URL_SERVICE_CODE_KEY = "service";
	public static final String URL_SERVICE_TYPE_KEY = "type";
	public static final String URL_SERVICE_NAME_KEY = "name";
	public static final String URL_SERVICE_VERSION_KEY = "version";
	public static final String URL_SERVICE_DESC_KEY = "desc";
	public static final String URL_SERVICE_CLUSTER_KEY = "cluster";

	private String serviceCode;
	private String name;
	private String version;
	private String protocol;
	private ServiceType type;
	private String descrption;
	private String cluster;
	/**
	 * Keyed by the host$port$path flag from buildProviderFlag; a concurrent map so adds and
	 * listings from different threads do not corrupt it.
	 */
	private ConcurrentMap<String, Provider> providerMap;
	
	/**
	 * 初始化
	 */
	private MicroService() {
		super();
		providerMap = new ConcurrentHashMap<>();
	}
	
	public static UrlServiceBuilder urlBuilder() {
		return new UrlServiceBuilder();
	}

	/**
	 * Calls equals on this service's own type, so the type must be set before this is called.
	 */
	public boolean isTypeService(ServiceType type) {
		return this.type.equals(type);
	}
	
	/**
	 * 获取 serviceCode
	 * 
	 * @return serviceCode
	 */
	public String getServiceCode() {
		return serviceCode;
	}

	/**
	 * 设置 serviceCode
	 * 
	 * @param serviceCode
	 */
	public void setServiceCode(String serviceCode) {
		this.serviceCode = serviceCode;
	}

	/**
	 * 获取 name
	 * 
	 * @return name
	 */
	public String getName() {
		return name;
	}

	/**
	 * 设置 name
	 * 
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * 获取 version
	 * 
	 * @return version
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * 设置 version
	 * 
	 * @param version
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * 获取 protocol
	 * 
	 * @return protocol
	 */
	public String getProtocol() {
		return protocol;
	}

	/**
	 * 设置 protocol
	 * 
	 * @param protocol
	 */
	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	/**
	 * 获取 type
	 * 
	 * @return type
	 */
	public ServiceType getType() {
		return type;
	}

	/**
	 * 设置 type
	 * 
	 * @param type
	 */
	public void setType(ServiceType type) {
		this.type = type;
	}

	/**
	 * 获取 descrption
	 * 
	 * @return descrption
	 */
	public String getDescrption() {
		return descrption;
	}

	/**
	 * 设置 descrption
	 * 
	 * @param descrption
	 */
	public void setDescrption(String descrption) {
		this.descrption = descrption;
	}

	/**
	 * 获取 cluster
	 * 
	 * @return cluster
	 */
	public String getCluster() {
		return cluster;
	}

	/**
	 * 设置 cluster
	 * 
	 * @param cluster
	 */
	public void setCluster(String cluster) {
		this.cluster = cluster;
	}

	/**
	 * 获取 providerList
	 * 
	 * @return providerList
	 */
	public List<Provider> listProvider() {
		// Builds a list from the map's current values, so the order comes from the map, not from
		// when providers were added.
		return CollectionUtils.toList(providerMap.values());
	}

	public void addProvider(Provider provider) {
		// A provider with the same host, port and path as an existing one overwrites it instead of
		// adding a second entry.
		providerMap.put(buildProviderFlag(provider.getHost(),provider.getPort(),provider.getPath()), provider);
	}

	private String buildProviderFlag(String host, String port, String path) {
		return StringUtils.format("{}${}${}", host, port, path);
	}

	public List<UrlRegisterData> toUrlData() {
		List<UrlRegisterData> urlList = new ArrayList<>();

		for (Provider provider : listProvider()) {
			// Copies the provider's meta info so the service keys added next do not change the
			// provider's own map.
			Map metaInfo = new HashMap<>(provider.getMetaInfo());
			// Service fields are put after the copy, so they override provider keys of the same
			// name; the type must be non-null because its code is read.
			metaInfo.putAll(CollectionUtils.toMap(URL_SERVICE_NAME_KEY, getName(), URL_SERVICE_DESC_KEY, getDescrption(), URL_SERVICE_VERSION_KEY, getVersion(), URL_SERVICE_TYPE_KEY, getType().getTypeCode(), URL_SERVICE_CLUSTER_KEY, getCluster()));
			// Each record goes under category services, with the service code as classifier and
			// the provider's own address.
			UrlRegisterData urlData = UrlRegisterData.urlBuilder().withCategory("services").withClassifier(getServiceCode()).withProtocol(getProtocol()).withHost(provider.getHost()).withPort(provider.getPort()).withPath(provider.getPath()).withMetaInfo(metaInfo).build();
			urlList.add(urlData);
		}

		return urlList;
	}

	public static class UrlServiceBuilder {
		private String serviceCode;
		private String name;
		private String version;
		private String protocol;
		private ServiceType type;
		private String descrption;
		private String cluster;
		private Provider provider;

		private UrlServiceBuilder() {
			super();
		}

		public UrlServiceBuilder withUrlData(UrlRegisterData urlData) {
			this.serviceCode = urlData.getClassifier();
			this.protocol = urlData.getProtocol();
			this.name = urlData.getKey(URL_SERVICE_NAME_KEY);
			this.version = urlData.getKey(URL_SERVICE_VERSION_KEY);
			// A record without a type key is treated as INNER; a code that matches no ServiceType
			// gives a null type.
			this.type = ServiceType.fromTypeValue(urlData.getKey(URL_SERVICE_TYPE_KEY, ServiceType.INNER.getTypeCode()));
			this.descrption = urlData.getKey(URL_SERVICE_DESC_KEY);
			this.cluster = urlData.getKey(URL_SERVICE_CLUSTER_KEY);
			// The provider is built from the same record, so its meta info also holds the service
			// keys read above.
			this.provider = Provider.urlBuilder().withUrlData(urlData).build();
			return this;
		}

		public UrlServiceBuilder withServiceCode(String serviceCode) {
			this.serviceCode = serviceCode;
			return this;
		}

		public UrlServiceBuilder withName(String name) {
			this.name = name;
			return this;
		}

		public UrlServiceBuilder withVersion(String version) {
			this.version = version;
			return this;
		}

		public UrlServiceBuilder withProtocol(String protocol) {
			this.protocol = protocol;
			return this;
		}

		public UrlServiceBuilder withType(ServiceType type) {
			this.type = type;
			return this;
		}

		public UrlServiceBuilder withDescrption(String descrption) {
			this.descrption = descrption;
			return this;
		}

		public UrlServiceBuilder withCluster(String cluster) {
			this.cluster = cluster;
			return this;
		}

		public UrlServiceBuilder withProvider(Provider provider) {
			this.provider = provider;
			return this;
		}

		public MicroService build() {
			MicroService microService = new MicroService();
			microService.setServiceCode(this.serviceCode);
			microService.setProtocol(this.protocol);
			microService.setName(this.name);
			microService.setVersion(this.version);
			microService.setType(this.type);
			microService.setDescrption(this.descrption);
			microService.setCluster(this.cluster);
			// Adds only the one provider held by the builder; a provider must have been set,
			// because addProvider reads its host, port and path.
			microService.addProvider(this.provider);
			return microService;
		}
	}
}
