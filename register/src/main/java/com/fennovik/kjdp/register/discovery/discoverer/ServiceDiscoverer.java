/*
 * Keeps a process-wide map of registered microservices keyed by service code and version, kept
 * current by registry callbacks. discover() subscribes the singleton to the services category,
 * after which the registry calls notify with batches of entries. Each entry adds a service, adds a
 * provider to an existing one, or removes the service when its protocol is empty; afterwards a
 * snapshot of all services goes out on the event bus.
 */
package com.fennovik.kjdp.register.discovery.discoverer;

import com.fennovik.kjdp.commons.utils.LogUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.register.RegisterData;
import com.fennovik.kjdp.register.RegisterFactory;
import com.fennovik.kjdp.register.UrlRegisterData;
import com.fennovik.kjdp.register.discovery.Event;
import com.fennovik.kjdp.register.discovery.event.EventBus;
import com.fennovik.kjdp.register.discovery.service.MicroService;
import com.fennovik.kjdp.register.discovery.service.Provider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 服务发现
 */
public class ServiceDiscoverer implements Discoverer<RegisterData, List<MicroService>> {
    public static final String SERVICE_DISCOVERY = "SERVICE_DISCOVERY";
    public static final String SERVICES_CATEGORY = "services";
    /**
     * Static and shared by every caller of the singleton; keys come from buildServiceFlag, so
     * lookups and updates agree.
     */
    private static final ConcurrentMap<String, MicroService> ALL_SERVICES = new ConcurrentHashMap<>();
    private final static ServiceDiscoverer s_instance = new ServiceDiscoverer();

    private ServiceDiscoverer() {
    }

    public static ServiceDiscoverer getInstance() {
        return s_instance;
    }

    /**
     * Returns null when this code and version was never registered or has been removed.
     */
    public MicroService getService(String serviceCode, String version) {
        return ALL_SERVICES.get(buildServiceFlag(serviceCode, version));
    }

    @Override
    public String getDiscoverName() {
        return SERVICE_DISCOVERY;
    }

    @Override
    public void discover() {
        RegisterFactory.getKjdpRegister().subscribe(SERVICES_CATEGORY, this);
    }

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void notify(Event<List<RegisterData>> event) {
        // The registry hands the live entries of a classifier over as UrlRegisterData.
        List<UrlRegisterData> message = (List) event.getMessage();
        // An empty batch returns early, so nothing is published.
        if (message == null || message.isEmpty()) return;
        for (UrlRegisterData urlData : message) {
            String category = urlData.getCategory();
            String serviceCode = urlData.getClassifier();
            String version = urlData.getKey("version");

            if (!SERVICES_CATEGORY.equals(category)) {
                continue;
            }
            if (StringUtils.isEmpty(serviceCode) || StringUtils.isEmpty(version)) {
                LogUtils.warn("Must contains path--serviceCode and param--version in urlData: {}", urlData.toString());
                continue;
            }
            String serviceFlag = buildServiceFlag(serviceCode, version);
            // The whole service for this code and version is dropped, not one provider.
            if (urlData.isEmptyProtocol()) {
                if (ALL_SERVICES.containsKey(serviceFlag)) {
                    ALL_SERVICES.remove(serviceFlag);
                }
                continue;
            }
            MicroService microService = ALL_SERVICES.get(serviceFlag);
            // The first entry for a key builds the service itself; later ones only add providers
            // to it.
            if (microService == null) {
                ALL_SERVICES.put(serviceFlag, MicroService.urlBuilder().withUrlData(urlData).build());
            } else {
                microService.addProvider(Provider.urlBuilder().withUrlData(urlData).build());
            }
        }
        // Publishes a copy of the values, so receivers get a list that later map changes leave
        // alone; this runs even when every entry was skipped.
        notifyObserver(new ArrayList<>(ALL_SERVICES.values()));
    }

    @Override
    public void extNotify(Event<RegisterData> event) {
        // A classifier's own data map holds no provider, so it changes no service here.
    }

    @Override
    public void notifyObserver(List<MicroService> data) {
        EventBus.getBus().sendData(SERVICES_CATEGORY, data);
    }

    public static String buildServiceFlag(String serviceCode, String version) {
        return StringUtils.format("{}${}", serviceCode, version);
    }
}
