package com.fennovik.kjdp.biz.atom.frame;

import com.fennovik.kjdp.biz.support.BizAtomMessages;
import com.fennovik.kjdp.commons.utils.ArrayUtils;
import com.fennovik.kjdp.commons.utils.CollectionUtils;
import com.fennovik.kjdp.commons.utils.ObjectUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.core.atom.model.AtomResult;
import com.fennovik.kjdp.core.config.atom.AtomClass;
import com.fennovik.kjdp.core.config.atom.AtomMethod;
import com.fennovik.kjdp.core.config.atom.InputParam;
import com.fennovik.kjdp.core.config.atom.InputParams;
import com.fennovik.kjdp.core.model.GenericRequest;
import com.fennovik.kjdp.register.KjdpRegister;
import com.fennovik.kjdp.register.RegisterData;
import com.fennovik.kjdp.register.RegisterFactory;
import com.fennovik.kjdp.register.UrlRegisterData;
import com.fennovik.kjdp.register.discovery.discoverer.DiscovererManager;
import com.fennovik.kjdp.register.discovery.discoverer.impl.ApplicationDiscoverer;
import com.fennovik.kjdp.register.discovery.discoverer.impl.ClusterDiscoverer;
import com.fennovik.kjdp.register.discovery.discoverer.impl.ServiceConfDiscoverer;
import com.fennovik.kjdp.register.discovery.discoverer.impl.ServiceDiscoverer;
import com.fennovik.kjdp.register.discovery.discoverer.impl.TransportDiscoverer;
import com.fennovik.kjdp.register.discovery.service.MicroService;
import com.fennovik.kjdp.register.discovery.service.Provider;
import com.fennovik.kjdp.register.discovery.service.ServiceType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

/**
 * 说明：服务注册中心原子服务
 */
@AtomClass
public class RegisterAtom {

	/**
	 * 功能：查询已注册服务信息
	 * 
	 * <pre>
	 * 逻辑说明：
	 * 1、从微服务发现器中获取所有服务 -> services
	 * 2、定义列表变量[retList]用于存放查询到服务实例信息
	 * 3、遍历所有服务，若某服务编号下没有任何版本的服务实例，则为其构造一个未运行的服务实例
	 * 4、遍历服务所有的生产者，跳过未运行的生产者，将运行中的生产者信息(版本、IP、端口)加入结果集中
	 * 5、根据服务编号[SERVICE_CODE]、服务名称[SERVICE_NAME]、服务类型[SERVICE_TYPE]、
	 * 　 服务版本[VERSION]对结果集进行过滤
	 * </pre>
	 * 
	 * @param request 入参对象
	 * 
	 * <pre>
	 * <table>
	 *  <tr><th> 参数名 </th><th> 说明 </th><th> 验证条件</th></tr>
	 *  <tr><td> SERVICE_CODE </td><td> 服务编号 </td><td> 字符串，可为空 </td></tr>
	 *  <tr><td> SERVICE_NAME </td><td> 服务名称 </td><td> 字符串，可为空  </td></tr>
	 *  <tr><td> SERVICE_TYPE </td><td> 服务类型 </td><td> 字符串，可为空 </td></tr>
	 *  <tr><td> VERSION </td><td> 服务版本 </td><td> 字符串，可为空 </td></tr>
	 * </table>
	 * </pre>
	 * 
	 * @return 出参对象 result
	 * 
	 * <pre>
	 * <table>
	 *  <tr><th> 参数名 </th><th> 说明 </th><th> 验证条件</th></tr>
	 *  <tr><td> SERVICE_CODE </td><td> 服务编号 </td><td> 非空字符串 </td></tr>
	 *  <tr><td> SERVICE_NAME </td><td> 服务名称 </td><td> 可为空字符串  </td></tr>
	 *  <tr><td> SERVICE_TYPE </td><td> 服务类型 </td><td> 字符串 </td></tr>
	 *  <tr><td> PROTOCOL </td><td> 协议 </td><td> 非空字符串 </td></tr>
	 *  <tr><td> CLUSTER </td><td> 集群标识 </td><td> 非空字符串 </td></tr>
	 *  <tr><td> VERSION </td><td> 服务版本 </td><td> 字符串，可为空 </td></tr>
	 *  <tr><td> IP </td><td> IP地址 </td><td> 字符串，可为空 </td></tr>
	 *  <tr><td> PORT </td><td> 端口号 </td><td> 字符串，可为空 </td></tr>
	 * </table>
	 * </pre>
	 * 
	 */
	@AtomMethod("kjdp_getRegistServicesAtom")
	@InputParams({
		@InputParam(para_code = "SERVICE_CODE", para_name = "服务编号", length = 32),
		@InputParam(para_code = "SERVICE_NAME", para_name = "服务名称", length = 256),
		@InputParam(para_code = "SERVICE_TYPE", para_name = "服务类型", length = 256),
		@InputParam(para_code = "VERSION", para_name = "服务版本", length = 32)
	})
	public AtomResult getRegistServices(GenericRequest request) {
		// The "services" discoverer holds service codes, and under each code its versions. The
		// cast assumes this category is always registered with a ServiceDiscoverer.
		ServiceDiscoverer serviceDiscoverer = (ServiceDiscoverer)DiscovererManager.getDiscoverer("services");
		List<MicroService> microServices = new ArrayList<MicroService>();
		// 返回 Map<String, Map<String, MicroService>>，key为服务编号，Map<String, MicroService> 的 key 为版本号
		ConcurrentMap<String, ConcurrentMap<String, MicroService>> services = serviceDiscoverer.getServices();
		for(String key : services.keySet()) {
			// 获取模块的所有版本服务
			ConcurrentMap<String, MicroService> versionedServices = services.get(key);
			// A code with no version left still gets an entry: a placeholder service named after
			// the code, with one provider whose host, port and path are all "/", listed as one row.
			if(CollectionUtils.isEmpty(versionedServices)) {
				Provider provider = Provider.urlBuilder()
									.withHost("/")
									.withPort("/")
									.withPath("/")
									.withActive(true)
									.build();
				microServices.add(MicroService.urlBuilder().withServiceCode(key)
												.withName(key).withProvider(provider)
												.build());
				continue;
			}
			// Each version of a code is a separate MicroService, so a code with versions 1.0 and
			// 2.0 adds two entries.
			microServices.addAll(versionedServices.values());
		}
		List<Map> retList = new ArrayList<Map>();
		for(MicroService microService : microServices) {
			ServiceType type = microService.getType();
			// Base row shared by every provider of this service. A null type becomes "", so the
			// exact-match type filter below compares against "". VERSION, IP and PORT start empty
			// and are filled in per provider.
			Map serviceMap = CollectionUtils.toMap(
										"SERVICE_CODE", microService.getServiceCode(),
										"SERVICE_NAME", microService.getName(),
										"SERVICE_DESCRPTION", microService.getDescrption(),
										"SERVICE_TYPE", ObjectUtils.isNull(type)
																   ? ""
																   : type.getTypeCode(),
										"PROTOCOL", microService.getProtocol(),
										"CLUSTER", microService.getCluster(),
										"VERSION", "", "IP", "", "PORT", "");
			List<Provider> serviceProviders = microService.listProvider();
			// Inactive providers add no row. So a versioned service with no active provider adds no
			// row, and one with three active providers adds three rows.
			for(Provider serviceProvider : serviceProviders) {
				if(!serviceProvider.isActive()) {
					continue;
				}
				// 每个运行中的生产者单独一行
				Map providerMap = new LinkedHashMap(serviceMap);
				providerMap.putAll(CollectionUtils.toMap(
						"VERSION", microService.getVersion(),
						"IP", serviceProvider.getHost(),
						"PORT", serviceProvider.getPort()));
				retList.add(providerMap);
			}
		}
		// 过滤
		retList = CollectionUtils.wrap(retList)
								 .filter((index, map) -> {
									String serviceCode = ObjectUtils.toString(map.get("SERVICE_CODE"));
									String serviceName = ObjectUtils.toString(map.get("SERVICE_NAME"));
									String serviceType = ObjectUtils.toString(map.get("SERVICE_TYPE"));
									String version = ObjectUtils.toString(map.get("VERSION"));
									// Query values are read from the request again for every row.
									// An empty or null value switches its condition off.
									String queryServiceCode = request.getParam("SERVICE_CODE");
									String queryServiceName = request.getParam("SERVICE_NAME");
									String queryServiceType = request.getParam("SERVICE_TYPE");
									String queryVersion = request.getParam("VERSION");
									// Service code must match exactly, and the match is
									// case-sensitive.
									if(!StringUtils.isEmpty(queryServiceCode) && !serviceCode.equals(queryServiceCode)) {
										return false;
									}
									// Name matches when it contains the query as a substring. For
									// example, a query of "Order" matches "QueryOrderList".
									if(!StringUtils.isEmpty(queryServiceName) && -1 == serviceName.indexOf(queryServiceName)) { // 为包含关系
										return false;
									}
									if(!StringUtils.isEmpty(queryServiceType) && !serviceType.equals(queryServiceType)) {
										return false;
									}
									// A row with an empty version passes any version query. Only
									// rows that carry a version are compared.
									if(!StringUtils.isEmpty(queryVersion) && !StringUtils.isEmpty(version) 
										&& !version.equals(queryVersion)) {
										return false;
									}
									return true;
								 }).value();
		AtomResult result = new AtomResult();
		result.setDataList(retList);
		return result;
	}
	
	/**
	 * 功能：删除服务信息
	 * 
	 * <pre>
	 * 逻辑说明：
	 * 1、从微服务发现器中获取服务对象，由服务编号[SERVICE_CODE]获取该编号下的微服务模块 -> versionedService
	 * 2、若注册中心中不存在该服务编号，则表示该服务未在注册中心注册，此时应该返回错误提示信息
	 * 3、若微服务模块不为空，则表示有节点正在提供该服务，返回错误提示
	 * 4、若可以删除服务，则创建注册器，从注册表中删除该服务
	 * </pre>
	 * 
	 * @param request 入参对象
	 * 
	 * <pre>
	 * <table>
	 *  <tr><th> 参数名 </th><th> 说明 </th><th> 验证条件</th></tr>
	 *  <tr><td> SERVICE_CODE </td><td> 服务编号 </td><td> 字符串，非空 </td></tr>
	 * </table>
	 * </pre>
	 * 
	 * @return 出参对象 result
	 * 
	 * <pre>
	 * <table>
	 *  <tr><th> 参数名 </th><th> 说明 </th><th> 验证条件</th></tr>
	 *  <tr><td> 无 </td><td> 无 </td><td> 无 </td></tr>
	 * </table>
	 * </pre>
	 * 
	 */
	@AtomMethod("kjdp_unregisterServiceAtom")
	@InputParam(para_code = "SERVICE_CODE", para_name = "服务编号", nullable = false, length = 32)
	public AtomResult unregisterService(GenericRequest request) {
		AtomResult result = new AtomResult();
		String serviceCode = request.getParam("SERVICE_CODE");
		ServiceDiscoverer serviceDiscoverer = (ServiceDiscoverer)DiscovererManager.getDiscoverer("services");
		ConcurrentMap<String, ConcurrentMap<String, MicroService>> services = serviceDiscoverer.getServices();
		// An unknown code returns a failure message and never reaches unregister.
		if(!services.containsKey(serviceCode)) {
			result.setMessage(BizAtomMessages.BIZ_ATOM_FAIL_MSG, StringUtils.format("服务号[{}]在注册中心没有找到", serviceCode));
			return result;
		}
		ConcurrentMap<String, MicroService> versionedService = services.get(serviceCode);
		// 删除前，判断是否有节点在提供服务
		if(!CollectionUtils.isEmpty(versionedService)) {
			result.setMessage(BizAtomMessages.BIZ_ATOM_FAIL_MSG, StringUtils.format("有节点正在提供该服务[{}],服务不允许删除", serviceCode));
			return result;
		}
		KjdpRegister register = RegisterFactory.getKjdpRegister();
		// Removes the whole "services" entry for this code. The code is read from the request
		// again and is the same value as serviceCode.
		register.unregister(new RegisterData("services", request.getParam("SERVICE_CODE")));
		return result;
	}
	
	/**
	 * 功能：查询已注册的服务节点
	 * 
	 * @param request 入参对象
	 * 
	 * <pre>
	 * <table>
	 *  <tr><th> 参数名 </th><th> 说明 </th><th> 验证条件</th></tr>
	 *  <tr><td> CLUSTER_ID </td><td> 集群标识 </td><td> 字符串，可为空 </td></tr>
	 *  <tr><td> STATUS </td><td> 状态 </td><td> 字符类型，可为空，范围为[0,1]  </td></tr>
	 * </table>
	 * </pre>
	 * 
	 * @return 出参对象 result
	 * 
	 * <pre>
	 * <table>
	 *  <tr><th> 参数名 </th><th> 说明 </th><th> 验证条件</th></tr>
	 *  <tr><td> CLUSTER_ID </td><td> 集群标识 </td><td> 非空字符串 </td></tr>
	 *  <tr><td> IP </td><td> IP地址 </td><td> 可为空字符串  </td></tr>
	 *  <tr><td> PORT </td><td> 端口号 </td><td> 字符串 </td></tr>
	 *  <tr><td> PATH </td><td> 路径 </td><td> 非空字符串 </td></tr>
	 *  <tr><td> STATUS </td><td> 节点状态 </td><td> 字符串，可为空 </td></tr>
	 * </table>
	 * </pre>
	 * 
	 */
	@AtomMethod("kjdp_applicationQueryAtom")
	@InputParams({
		@InputParam(para_code = "CLUSTER_ID", para_name = "集群标识", nullable = true, length = 32),
		@InputParam(para_code = "STATUS", para_name = "状态", nullable = true, length = 1)
	})
	public AtomResult getApplications(GenericRequest request) {
		AtomResult result = new AtomResult();
		List<Map> appList = new ArrayList<Map>();
		// Keys of this map identify nodes. An active provider is described by its own fields,
		// while an inactive one is described only by its encoded key.
		ApplicationDiscoverer applicationDiscoverer = (ApplicationDiscoverer)DiscovererManager.getDiscoverer("applications");
		Map<String, Provider> providers = applicationDiscoverer.getProviders();
		for(String key : providers.keySet()) {
			Provider provider = providers.get(key);
			// Active node: the cluster comes from the provider's meta info under "cluster", and
			// the status is "1".
			if(provider.isActive()) {
				Map metaInfo = provider.getMetaInfo();
				appList.add(CollectionUtils.toMap(
										"CLUSTER_ID", metaInfo.get("cluster"),
										"IP", provider.getHost(),
										"PORT", provider.getPort(),
										"PATH", provider.getPath(),
										"STATUS", "1"));
				continue;
			}
			// 将key解码
			String[] applicationKeys = StringUtils.decode(key).split("\\$");
			// One malformed key fails the whole query. Rows already collected are discarded, and
			// no data list is set.
			if(ArrayUtils.isEmpty(applicationKeys) || applicationKeys.length < 4) {
				result.setMessage(BizAtomMessages.BIZ_ATOM_FAIL_MSG, "applications节点数据异常");
				return result;
			}
			// Inactive node: the fields come from key positions 0 to 3, and the status is "0".
			// Parts beyond the fourth are ignored.
			appList.add(CollectionUtils.toMap(
					"CLUSTER_ID", applicationKeys[0],
					"IP", applicationKeys[1],
					"PORT", applicationKeys[2],
					"PATH", applicationKeys[3],
					"STATUS", "0"));
		}
		// 过滤数据
		appList = CollectionUtils.wrap(appList)
								 .filter((index, map) -> {
									String clusterId = ObjectUtils.toString(map.get("CLUSTER_ID"));
									String status = ObjectUtils.toString(map.get("STATUS"));
									String queryClusterId = request.getParam("CLUSTER_ID");
									String queryStatus = request.getParam("STATUS");
									if(!StringUtils.isEmpty(queryClusterId) && !clusterId.equals(queryClusterId)) {
										return false;
									}
									// Status is always "0" or "1" here, so a non-empty query keeps
									// only nodes in that state.
									if(!StringUtils.isEmpty(queryStatus) && !StringUtils.isEmpty(status) && !status.equals(queryStatus)) {
										return false;
									}
									return true;
								 }).value();
		result.setDataList(appList);
		return result;
	}
	
	/**
	 * 功能：注销服务提供节点
	 * 
	 * @param request 入参对象
	 * 
	 * <pre>
	 * <table>
	 *  <tr><th> 参数名 </th><th> 说明 </th><th> 验证条件</th></tr>
	 *  <tr><td> CLUSTER_ID </td><td> 集群标识 </td><td> 字符串，非空字符串，长度[0,32] </td></tr>
	 *  <tr><td> IP </td><td> 服务地址 </td><td> 字符串，非空字符串，长度[0,64] </td></tr>
	 *  <tr><td> PORT </td><td> 端口号 </td><td> 字符类型，非空字符串，长度[0,32] </td></tr>
	 *  <tr><td> PATH </td><td> 路径 </td><td> 字符串，非空字符串，长度[0,32]  </td></tr>
	 * </table>
	 * </pre>
	 * 
	 * @return 出参对象 result
	 * 
	 * <pre>
	 * <table>
	 *  <tr><th> 参数名 </th><th> 说明 </th><th> 验证条件</th></tr>
	 *  <tr><td> 无 </td><td> 无 </td><td> 无 </td></tr>
	 * </table>
	 * </pre>
	 * 
	 */
	@AtomMethod("kjdp_unregisterApplicationnAtom")
	@InputParams({
		@InputParam(para_code = "CLUSTER_ID", para_name = "集群标识", nullable = false, length = 32),
		@InputParam(para_code = "IP", para_name = "IP地址", nullable = false, length = 64),
		@InputParam(para_code = "PORT", para_name = "端口", nullable = false, length = 32),
		@InputParam(para_code = "PATH", para_name = "路径", nullable = false, length = 32)
	})
	public AtomResult unregisterApplication(GenericRequest request) {
		AtomResult result = new AtomResult();
		String clusterId = request.getParam("CLUSTER_ID");
		String ip = request.getParam("IP");
		String port = request.getParam("PORT");
		String path = request.getParam("PATH");
		ApplicationDiscoverer applicationDiscoverer = (ApplicationDiscoverer)DiscovererManager.getDiscoverer("applications");
		// Lookup uses the same four values that later build the classifier for removal.
		Provider provider = applicationDiscoverer.getProvider(clusterId, ip, port, path);
		if(ObjectUtils.isNull(provider)) {
			result.setMessage(BizAtomMessages.BIZ_ATOM_FAIL_MSG, "服务节点在注册中心没有找到");
			return result;
		}
		// Only an inactive node may be removed. A live node fails with a message and stays
		// registered.
		if(provider.isActive()) {
			result.setMessage(BizAtomMessages.BIZ_ATOM_FAIL_MSG, "不允许删除正在提供服务的节点");
			return result;
		}
		KjdpRegister register = RegisterFactory.getKjdpRegister();
		// The classifier built from cluster, IP, port and path selects exactly this node under
		// "applications".
		register.unregister(UrlRegisterData.urlBuilder()
							.withCategory("applications")
							.withClassifier(ApplicationDiscoverer.buildClassifier(clusterId, ip, port, path))
							.build());
		return result;
	}
	
	/**
	 * 功能：注册集群信息
	 * 
	 * @param request 入参对象
	 * 
	 * <pre>
	 * <table>
	 *  <tr><th> 参数名 </th><th> 说明 </th><th> 验证条件</th></tr>
	 *  <tr><td> CLUSTER_ID </td><td> 集群标识 </td><td> 字符串，非空字符串，长度[0,32] </td></tr>
	 *  <tr><td> CLUSTER_NAME </td><td> 集群名称 </td><td> 字符串，非空字符串，长度[0,128] </td></tr>
	 *  <tr><td> PROTOCOL </td><td> 协议 </td><td> 字符类型，非空字符串，长度[0,32] </td></tr>
	 *  <tr><td> CLIENT </td><td> 客户端 </td><td> 字符串，非空字符串，长度[0,256]  </td></tr>
	 *  <tr><td> RULE </td><td> 路由规则 </td><td> 字符类型，非空字符串，长度[0,256] </td></tr>
	 * </table>
	 * </pre>
	 * 
	 * @return 出参对象 result
	 * 
	 * <pre>
	 * <table>
	 *  <tr><th> 参数名 </th><th> 说明 </th><th> 验证条件</th></tr>
	 *  <tr><td> 无 </td><td> 无 </td><td> 无 </td></tr>
	 * </table>
	 * </pre>
	 * 
	 */
	@AtomMethod("kjdp_registerClusterAtom")
	@InputParams({
		@InputParam(para_code = "CLUSTER_ID", para_name = "集群标识", nullable = false, length = 32),
		@InputParam(para_code = "CLUSTER_NAME", para_name = "集群名称", nullable = false, length = 128),
		@InputParam(para_code = "PROTOCOL", para_name = "协议标识", nullable = false, length = 32),
		@InputParam(para_code = "CLIENT", para_name = "客户端", nullable = false, length = 256),
		@InputParam(para_code = "RULE", para_name = "路由规则", nullable = false, length = 256)
	})
	public AtomResult registerCluster(GenericRequest request) {
		KjdpRegister register = RegisterFactory.getKjdpRegister();
		// Cluster entries are keyed by CLUSTER_ID under the "cluster" category. The stored map
		// holds id, name, protocol (read by ClusterDiscoverer.getClusterProtocol), client and rule.
		RegisterData registerData = new RegisterData("cluster", request.getParam("CLUSTER_ID"));
		registerData.setDataMap(CollectionUtils.toMap(
				"id", request.getString("CLUSTER_ID"),
				"name",request.getString("CLUSTER_NAME"),
				"protocol", request.getString("PROTOCOL"),
				"client", request.getString("CLIENT"),
				"rule", request.getString("RULE")));
		register.register(registerData);
		return new AtomResult();
	}
	
	/**
	 * 功能：注销集群信息
	 * 
	 * @param request 入参对象
	 * 
	 * <pre>
	 * <table>
	 *  <tr><th> 参数名 </th><th> 说明 </th><th> 验证条件</th></tr>
	 *  <tr><td> CLUSTER_ID </td><td> 集群标识 </td><td> 字符串，非空字符串，长度[0,32] </td></tr>
	 * </table>
	 * </pre>
	 * 
	 * @return 出参对象 result
	 * 
	 * <pre>
	 * <table>
	 *  <tr><th> 参数名 </th><th> 说明 </th><th> 验证条件</th></tr>
	 *  <tr><td> 无 </td><td> 无 </td><td> 无 </td></tr>
	 * </table>
	 * </pre>
	 * 
	 */
	@AtomMethod("kjdp_unregisterClusterAtom")
	@InputParam(para_code = "CLUSTER_ID", para_name = "集群标识", nullable = false, length = 32)
	public AtomResult unregisterCluster(GenericRequest request) {
		AtomResult result = new AtomResult();
		String clusterId = request.getParam("CLUSTER_ID");
		ClusterDiscoverer clusterDiscoverer = (ClusterDiscoverer)DiscovererManager.getDiscoverer("cluster");
		RegisterData data = clusterDiscoverer.get(clusterId);
		// Removing a cluster that was never registered returns a failure message instead of
		// calling unregister.
		if(ObjectUtils.isNull(data)) {
			result.setMessage(BizAtomMessages.BIZ_ATOM_FAIL_MSG, "集群在注册中心没有找到");
			return result;
		}
		KjdpRegister register = RegisterFactory.getKjdpRegister();
		register.unregister(new RegisterData("cluster", clusterId));
		return result;
	}
	
	/**
	 * 功能：注册协议信息
	 * 
	 * @param request 入参对象
	 * 
	 * <pre>
	 * <table>
	 *  <tr><th> 参数名 </th><th> 说明 </th><th> 验证条件</th></tr>
	 *  <tr><td> PROTOCOL </td><td> 协议标识 </td><td> 字符串，非空字符串，长度[0,32] </td></tr>
	 *  <tr><td> PARSER </td><td> 解析器 </td><td> 字符串，非空字符串，长度[0,256] </td></tr>
	 * </table>
	 * </pre>
	 * 
	 * @return 出参对象 result
	 * 
	 * <pre>
	 * <table>
	 *  <tr><th> 参数名 </th><th> 说明 </th><th> 验证条件</th></tr>
	 *  <tr><td> 无 </td><td> 无 </td><td> 无 </td></tr>
	 * </table>
	 * </pre>
	 * 
	 */
	@AtomMethod("kjdp_registerProtocolAtom")
	@InputParams({
		@InputParam(para_code = "PROTOCOL", para_name = "协议标识", nullable = false, length = 32),
		@InputParam(para_code = "PARSER", para_name = "协议解析器", nullable = false, length = 256),
	})
	public AtomResult registerProtocol(GenericRequest request) {
		KjdpRegister register = RegisterFactory.getKjdpRegister();
		// Protocol entries are keyed by the protocol id under the "transport" category. Unregister
		// uses the same category and key.
		RegisterData registerData = new RegisterData("transport", request.getParam("PROTOCOL"));
		registerData.setDataMap(CollectionUtils.toMap(
				"protocol", request.getString("PROTOCOL"),
				"parser",request.getString("PARSER")));
		register.register(registerData);
		return new AtomResult();
	}
	
	/**
	 * 功能：注销协议信息
	 * 
	 * @param request 入参对象
	 * 
	 * <pre>
	 * <table>
	 *  <tr><th> 参数名 </th><th> 说明 </th><th> 验证条件</th></tr>
	 *  <tr><td> PROTOCOL </td><td> 协议标识 </td><td> 字符串，非空字符串，长度[0,32] </td></tr>
	 * </table>
	 * </pre>
	 * 
	 * @return 出参对象 result
	 * 
	 * <pre>
	 * <table>
	 *  <tr><th> 参数名 </th><th> 说明 </th><th> 验证条件</th></tr>
	 *  <tr><td> 无 </td><td> 无 </td><td> 无 </td></tr>
	 * </table>
	 * </pre>
	 * 
	 */
	@AtomMethod("kjdp_unregisterProtocolAtom")
	@InputParam(para_code = "PROTOCOL", para_name = "协议标识", nullable = false, length = 32)
	public AtomResult unregisterProtocol(GenericRequest request) {
		AtomResult result = new AtomResult();
		String protocol = request.getParam("PROTOCOL");
		TransportDiscoverer transportDiscoverer = (TransportDiscoverer)DiscovererManager.getDiscoverer("transport");
		RegisterData data = transportDiscoverer.get(protocol);
		// Removing an unknown protocol fails with a message and leaves the registry untouched.
		if(ObjectUtils.isNull(data)) {
			result.setMessage(BizAtomMessages.BIZ_ATOM_FAIL_MSG, "协议在注册中心没有找到");
			return result;
		}
		KjdpRegister register = RegisterFactory.getKjdpRegister();
		register.unregister(new RegisterData("transport", protocol));
		return result;
	}
	
	/**
	 * 功能：注册服务配置信息
	 * 
	 * @param request 入参对象
	 * 
	 * <pre>
	 * <table>
	 *  <tr><th> 参数名 </th><th> 说明 </th><th> 验证条件</th></tr>
	 *  <tr><td> SERVICE_CODE </td><td> 服务编号 </td><td> 字符串，非空字符串，长度[0,32] </td></tr>
	 *  <tr><td> TOKEN_LEVEL </td><td> 权限级别 </td><td> charType，非空字符串，长度[0,1] </td></tr>
	 *  <tr><td> MAX_CONCURRENCY </td><td> 最大并发数 </td><td> intType，可为空  </td></tr>
	 *  <tr><td> TIMEOUT </td><td> 请求超时 </td><td> intType </td></tr>
	 *  <tr><td> LOG_ENABLE </td><td> 日志标识 </td><td> charType </td></tr>
	 * </table>
	 * </pre>
	 * 
	 * @return 出参对象 result
	 * 
	 * <pre>
	 * <table>
	 *  <tr><th> 参数名 </th><th> 说明 </th><th> 验证条件</th></tr>
	 *  <tr><td> 无 </td><td> 无 </td><td> 无 </td></tr>
	 * </table>
	 * </pre>
	 * 
	 */
	@AtomMethod("kjdp_registerServiceConfAtom")
	@InputParams({
		@InputParam(para_code = "SERVICE_CODE", para_name = "服务编号", nullable = false, length = 32),
		@InputParam(para_code = "TOKEN_LEVEL", para_name = "权限级别", nullable = false, length = 1),
		@InputParam(para_code = "MAX_CONCURRENCY", para_name = "最大并发数", nullable = true, data_type = "int"),
		@InputParam(para_code = "TIMEOUT", para_name = "超时时间", nullable = true, data_type = "int"),
		@InputParam(para_code = "LOG_ENABLE", para_name = "日志标识", nullable = true, length = 1)
	})
	public AtomResult registerServiceConf(GenericRequest request) {
		KjdpRegister register = RegisterFactory.getKjdpRegister();
		// Service configuration is keyed by service code under "serviceConf". Optional inputs are
		// stored as given, so an omitted TIMEOUT is stored under "timeout" as whatever getParam
		// returns.
		RegisterData registerData = new RegisterData("serviceConf", request.getString("SERVICE_CODE"));
		registerData.setDataMap(CollectionUtils.toMap(
				"tokenLvl", request.getParam("TOKEN_LEVEL"),
				"maxCapacity", request.getParam("MAX_CONCURRENCY"),
				"timeout", request.getParam("TIMEOUT"),
				"logEnable", request.getParam("LOG_ENABLE")));
		register.register(registerData);
		return new AtomResult();
	}
	
	/**
	 * 功能：注销服务配置信息
	 * 
	 * @param request 入参对象
	 * 
	 * <pre>
	 * <table>
	 *  <tr><th> 参数名 </th><th> 说明 </th><th> 验证条件</th></tr>
	 *  <tr><td> SERVICE_CODE </td><td> 服务编号 </td><td> 字符串，非空字符串，长度[0,32] </td></tr>
	 * </table>
	 * </pre>
	 * 
	 * @return 出参对象 result
	 * 
	 * <pre>
	 * <table>
	 *  <tr><th> 参数名 </th><th> 说明 </th><th> 验证条件</th></tr>
	 *  <tr><td> 无 </td><td> 无 </td><td> 无 </td></tr>
	 * </table>
	 * </pre>
	 * 
	 */
	@AtomMethod("kjdp_unregisterServiceConfAtom")
	@InputParam(para_code = "SERVICE_CODE", para_name = "服务编号", nullable = false, length = 32)
	public AtomResult unregisterServiceConf(GenericRequest request) {
		AtomResult result = new AtomResult();
		String serviceCode = request.getString("SERVICE_CODE");
		ServiceConfDiscoverer serviceConfDiscoverer = (ServiceConfDiscoverer)DiscovererManager.getDiscoverer("serviceConf");
		RegisterData data = serviceConfDiscoverer.get(serviceCode);
		// Removing configuration that was never registered fails with a message before unregister
		// is called.
		if(ObjectUtils.isNull(data)) {
			result.setMessage(BizAtomMessages.BIZ_ATOM_FAIL_MSG, "服务配置信息在注册中心没有找到");
			return result;
		}
		KjdpRegister register = RegisterFactory.getKjdpRegister();
		register.unregister(new RegisterData("serviceConf", serviceCode));
		return result;
	}
	
}
