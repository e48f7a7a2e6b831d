/*
 * Process-wide catalog of discoverers keyed by name. discover validates the name, starts the
 * discoverer's subscription and records it. getDiscoverer looks a discoverer up by that name.
 */
package com.fennovik.kjdp.register.discovery.discoverer;

import com.fennovik.kjdp.commons.utils.StringUtils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 类名：[ DiscovererManager ]
 * 路径：[ com.fennovik.kjdp.register.discovery.discoverer ]
 * 描述：[ 发现者管理器 ]
 */
public class DiscovererManager {

    private static ConcurrentMap<String, Discoverer> discoverCatalog = new ConcurrentHashMap<>();

    public static void discover(Discoverer discoverer) throws RuntimeException {
        String discoveryName = discoverer.getDiscoverName();
        if (StringUtils.isEmpty(discoveryName)) {
            throw new IllegalArgumentException("发现者名称不可为空！");
        }

        // A name already in the catalog is refused with a RuntimeException before any subscription
        // starts.
        if (discoverCatalog.get(discoveryName) != null) {
            throw new RuntimeException(discoveryName + "注册失败,请检查是否重复注册！");
        }

        // The subscription starts before the entry is stored, so if discover() throws, nothing is
        // recorded and the name stays free.
        discoverer.discover();

        discoverCatalog.putIfAbsent(discoveryName, discoverer);
    }

    public static <T extends Discoverer> T getDiscoverer(String discoveryName) {
        Discoverer discoverer = discoverCatalog.get(discoveryName);

        // Unchecked cast: a type mismatch surfaces as ClassCastException where the caller assigns
        // the result. An unknown name gives null.
        return discoverer == null ? null : (T) discoverer;
    }

}
