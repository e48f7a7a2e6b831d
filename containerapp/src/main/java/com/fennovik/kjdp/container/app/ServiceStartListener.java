/*
 * When register.type is set, builds registry entries for each configured service, then one node
 * entry for this application, registers them all, and keeps them in a static list. The application
 * id comes from the init listener, so that listener must have run first. unregister, called by the
 * close listener, withdraws the same entries and empties the list.
 */
package com.fennovik.kjdp.container.app;

import com.fennovik.kjdp.commons.utils.CollectionUtils;
import com.fennovik.kjdp.commons.utils.LogUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.commons.utils.SystemUtils;
import com.fennovik.kjdp.container.listener.StartEventListener;
import com.fennovik.kjdp.core.config.PropertyConfigurer;
import com.fennovik.kjdp.core.config.ResourcesConfigurer;
import com.fennovik.kjdp.core.config.service.ServiceConfig;
import com.fennovik.kjdp.register.RegisterFactory;
import com.fennovik.kjdp.register.UrlRegisterData;
import com.fennovik.kjdp.register.discovery.discoverer.impl.ApplicationDiscoverer;
import com.fennovik.kjdp.register.discovery.service.MicroService;
import com.fennovik.kjdp.register.discovery.service.Provider;
import com.fennovik.kjdp.register.discovery.service.ServiceType;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用启动(容器已监听端口): 配置了注册中心(register.type, 客户端由kjdp-biz的BizInitializingBean创建)时,
 * 把本节点注册到 applications, 把应用的服务注册到 services(活动地址, 会话结束即消失); 停止时由 ServiceCloseListener 注销.
 */
public class ServiceStartListener extends StartEventListener {

    /** 已注册的活动地址 */
    private static final List<UrlRegisterData> registered = new ArrayList<>();

    @Override
    public void onStart() {
        // Without a registry type nothing is registered and the list stays empty, so unregister
        // then does nothing.
        if (StringUtils.isEmpty(PropertyConfigurer.getString("register.type"))) {
            return;
        }
        // 节点与服务的地址: 集群(缺省为应用id), 本机地址, 容器端口, 路径为应用id, 协议为容器类型
        String appId = ServiceInitListener.application.getAppId();
        // The cluster falls back to the app id, e.g. app good with no register.cluster setting
        // gives cluster good.
        String cluster = PropertyConfigurer.getString("register.cluster", appId);
        String host = SystemUtils.getServerIp();
        // Port and protocol are read from configuration, with netty as the default type, instead
        // of from the bound server.
        String port = PropertyConfigurer.getString("container.port");
        String protocol = PropertyConfigurer.getString("container.type", "netty");
        Provider provider = Provider.urlBuilder().withHost(host).withPort(port).withPath(appId).build();
        for (ServiceConfig config : ResourcesConfigurer.getServiceConfigs()) {
            // addAll takes every entry that toUrlData returns, so one service config may add more
            // than one entry.
            registered.addAll(MicroService.urlBuilder().withServiceCode(config.getServiceCode()).withName(config.getServiceName())
                    .withVersion(PropertyConfigurer.getString("register.version", "1.0")).withProtocol(protocol)
                    .withType(ServiceType.INNER).withCluster(cluster).withProvider(provider).build().toUrlData());
        }
        // 服务之后注册节点: 节点列出时其服务均已注册
        registered.add(UrlRegisterData.urlBuilder().withCategory(ApplicationDiscoverer.APPLICATION_CATEGORY)
                .withClassifier(ApplicationDiscoverer.buildClassifier(cluster, host, port, appId)).withProtocol(protocol)
                .withHost(host).withPort(port).withPath(appId).withMetaInfo(CollectionUtils.toStringMap(MicroService.URL_SERVICE_CLUSTER_KEY,
                        cluster, ApplicationDiscoverer.URL_PARAMETER_TYPE_KEY, ApplicationDiscoverer.MIDDLETIER_APPLICATION)).build());
        // Registration follows list order, so all service entries go in before the node entry,
        // which is last.
        registered.forEach(RegisterFactory.getKjdpRegister()::register);
        // The count subtracts only the node entry, e.g. two services giving one entry each log 2;
        // it counts entries, not service configs.
        LogUtils.info("应用[{}]已注册到注册中心: 节点[{}], [{}]项服务.", appId, host + ":" + port, registered.size() - 1);
    }

    /**
     * 注销本节点与服务的活动地址(永久节点保留, 列为未运行)
     */
    static void unregister() {
        // The register is fetched for each entry, and the list is cleared afterwards so that a
        // later start begins from an empty list.
        registered.forEach(data -> RegisterFactory.getKjdpRegister().unregister(data));
        registered.clear();
    }
}
