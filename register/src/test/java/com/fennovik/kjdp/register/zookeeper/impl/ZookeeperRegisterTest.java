/*
 * Runs ZookeeperRegister against a ZooKeeper test server started in this class. It checks the node
 * layout through a separate Curator client, zk, and checks notifications through listeners and the
 * discoverers. start builds the register through RegisterFactory and registers cluster c0 before
 * any subscription, and only then starts the discoverers, so c0 reaches them through the initial
 * snapshot. All tests share that one register, server and set of discoverers, so each test writes
 * its own classifiers. Notifications arrive on other threads, so checks poll with await, which
 * fails after 5 seconds.
 */
package com.fennovik.kjdp.register.zookeeper.impl;

import com.fennovik.kjdp.commons.utils.CollectionUtils;
import com.fennovik.kjdp.commons.utils.JsonUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.register.KjdpRegister;
import com.fennovik.kjdp.register.RegisterData;
import com.fennovik.kjdp.register.RegisterFactory;
import com.fennovik.kjdp.register.UrlRegisterData;
import com.fennovik.kjdp.register.discovery.Event;
import com.fennovik.kjdp.register.discovery.NotifyListener;
import com.fennovik.kjdp.register.discovery.discoverer.DiscovererManager;
import com.fennovik.kjdp.register.discovery.discoverer.impl.ApplicationDiscoverer;
import com.fennovik.kjdp.register.discovery.discoverer.impl.ClusterDiscoverer;
import com.fennovik.kjdp.register.discovery.discoverer.impl.ServiceConfDiscoverer;
import com.fennovik.kjdp.register.discovery.discoverer.impl.ServiceDiscoverer;
import com.fennovik.kjdp.register.discovery.discoverer.impl.TopicDiscoverer;
import com.fennovik.kjdp.register.discovery.discoverer.impl.TransportDiscoverer;
import com.fennovik.kjdp.register.discovery.event.EventBus;
import com.fennovik.kjdp.register.discovery.service.MicroService;
import com.fennovik.kjdp.register.discovery.service.Provider;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.InstanceSpec;
import org.apache.curator.test.TestingServer;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * 注册中心与发现器：测试内启动的ZooKeeper(回环地址、空闲端口)
 */
public class ZookeeperRegisterTest {

    private static TestingServer server;

    private static CuratorFramework zk;

    private static KjdpRegister register;

    /**
     * Kept in fields so tests can query what each discoverer has seen; the TopicDiscoverer is
     * checked only through the EventBus.
     */
    private static ServiceDiscoverer services = new ServiceDiscoverer();
    private static ApplicationDiscoverer applications = new ApplicationDiscoverer();
    private static ClusterDiscoverer cluster = new ClusterDiscoverer();
    private static TransportDiscoverer transport = new TransportDiscoverer();
    private static ServiceConfDiscoverer serviceConf = new ServiceConfDiscoverer();

    @BeforeClass
    public static void start() throws Exception {
        // null and -1 let Curator choose a temporary data directory, free ports and defaults. The
        // first true deletes that directory on close, and the last true starts the server at once,
        // bound to the loopback address.
        server = new TestingServer(new InstanceSpec(null, -1, -1, -1, true, -1, -1, -1,
                Collections.singletonMap("clientPortAddress", "127.0.0.1"), "127.0.0.1"), true);
        // A separate client, with one retry after 100 ms, for reading raw nodes independently of
        // the register.
        zk = CuratorFrameworkFactory.newClient(server.getConnectString(), new RetryOneTime(100));
        zk.start();

        // 同 BizInitializingBean.initRegister
        RegisterFactory.setClientName("zookeeper");
        // 5000 ms shortens the connect and subscribe waits from the 15000 default. No root is set,
        // so paths start at /kjdp, as the tests assume.
        RegisterFactory.setConfig(CollectionUtils.toStringMap("register.zookeeper.address", server.getConnectString(),
                "register.zookeeper.timeout", "5000"));
        RegisterFactory.initRegister();
        register = RegisterFactory.getKjdpRegister();
        // 订阅前已存在的节点
        register.register(new RegisterData("cluster", "c0", CollectionUtils.toMap("rule", "r0")));
        DiscovererManager.discover(services);
        DiscovererManager.discover(applications);
        DiscovererManager.discover(cluster);
        DiscovererManager.discover(transport);
        DiscovererManager.discover(serviceConf);
        DiscovererManager.discover(new TopicDiscoverer());
        // The singleton ServiceDiscoverer from the discoverer package is started too; a later test
        // checks that it sees the same service.
        com.fennovik.kjdp.register.discovery.discoverer.ServiceDiscoverer.getInstance().discover();
    }

    @AfterClass
    public static void stop() throws Exception {
        // The client is closed before its server.
        zk.close();
        server.close();
    }

    @Test
    public void factoryCreatesClientAndRefusesUnknownType() {
        assertTrue(register instanceof ZookeeperRegister);
        List<String> errors = new CopyOnWriteArrayList<>();
        // Captures every log4j message, so the test can see that an unknown client type is logged
        // as an error instead of thrown.
        AppenderSkeleton appender = new AppenderSkeleton() {
            protected void append(LoggingEvent event) {
                errors.add(event.getRenderedMessage());
            }
            public void close() {
            }
            public boolean requiresLayout() {
                return false;
            }
        };
        Logger.getRootLogger().addAppender(appender);
        try {
            RegisterFactory.setClientName("etcd");
            RegisterFactory.initRegister();
        } finally {
            // Restores the name in finally, so later initRegister calls pick ZooKeeper again.
            RegisterFactory.setClientName("zookeeper");
            Logger.getRootLogger().removeAppender(appender);
        }
        assertTrue(errors.contains("未正确获取到注册中心实例配置,请检查配置"));
        // The failed initRegister must leave the existing register in place.
        assertSame(register, RegisterFactory.getKjdpRegister());
    }

    @Test
    public void registerStoresNodesAndUnregisterDeletesThem() throws Exception {
        register.register(new RegisterData("cluster", "c1", CollectionUtils.toMap("rule", "r1")));
        // register stores the dataMap as JSON in the classifier node.
        assertEquals(Collections.singletonMap("rule", "r1"), JsonUtils.parseMap(read("/kjdp/cluster/c1")));

        // setData writes the text unchanged, and getData returns it as written.
        register.setData(new RegisterData("cluster", "c1"), "{\"rule\":\"r2\"}");
        assertEquals("{\"rule\":\"r2\"}", register.getData(new RegisterData("cluster", "c1")));

        UrlRegisterData live = app("c1", "8081");
        // Built the way toPath builds a classifier path under the default root.
        String classifierPath = "/kjdp/applications/" + StringUtils.encode(live.getClassifier());
        register.register(live);
        // The only child is the address node, and its decoded name is the full URL.
        String child = zk.getChildren().forPath(classifierPath).get(0);
        assertEquals(live.toUrl().toFullString(), StringUtils.decode(child));
        // A nonzero ephemeral owner, the session id, marks an ephemeral node; persistent nodes
        // report 0.
        assertNotEquals(0, zk.checkExists().forPath(classifierPath + "/" + child).getEphemeralOwner());

        // Removing the address leaves the persistent classifier with no children.
        register.unregister(live);
        assertTrue(zk.getChildren().forPath(classifierPath).isEmpty());
        // Without a protocol the data is not live, so its path is the classifier node itself.
        register.unregister(UrlRegisterData.urlBuilder().withCategory("applications").withClassifier(live.getClassifier()).build());
        assertNull(zk.checkExists().forPath(classifierPath));
        register.unregister(new RegisterData("cluster", "c1"));
        assertNull(zk.checkExists().forPath("/kjdp/cluster/c1"));
    }

    @Test
    public void subscribeNotifiesEntriesAndDataChanges() {
        List<List<RegisterData>> lists = new CopyOnWriteArrayList<>();
        List<RegisterData> datas = new CopyOnWriteArrayList<>();
        NotifyListener<List<RegisterData>, RegisterData> listener = new NotifyListener<List<RegisterData>, RegisterData>() {
            public void notify(Event<List<RegisterData>> event) {
                lists.add(event.getMessage());
            }
            public void extNotify(Event<RegisterData> event) {
                datas.add(event.getMessage());
            }
        };
        // No node exists under "probe" yet; subscribe creates the category node and returns after
        // an empty snapshot.
        register.subscribe("probe", listener);
        UrlRegisterData live = UrlRegisterData.urlBuilder().withCategory("probe").withClassifier("svc").withProtocol("kjdp")
                .withHost("127.0.0.1").withPort("9000").withPath("p").withMetaInfo(CollectionUtils.toStringMap("version", "1.0")).build();
        register.register(live);
        // Registering creates the classifier and its address, and each creation sends the
        // classifier's list. The wait ends when the newest list starts with the kjdp address.
        await(() -> "kjdp".equals(last(lists).getKey("protocol")));
        assertEquals("1.0", last(lists).getKey("version"));
        assertEquals("svc", last(lists).getClassifier());

        register.unregister(live);
        // With the address gone, the list is the single entry with protocol "empty".
        await(() -> "empty".equals(last(lists).getKey("protocol")));

        // Changing the classifier's data arrives through extNotify, not notify.
        register.setData(new RegisterData("probe", "svc"), "{\"k\":1}");
        await(() -> !datas.isEmpty() && datas.get(datas.size() - 1).getDataMap().containsKey("k"));
        assertEquals("svc", datas.get(datas.size() - 1).getClassifier());

        register.unregister(new RegisterData("probe", "svc"));
        // Deleting the classifier gives the single entry with protocol "null".
        await(() -> "null".equals(last(lists).getKey("protocol")));
        register.unsubscribe("probe", listener);
        // After unsubscribe the cache is closed, so this registration must add no list within 300
        // ms. A fixed sleep is used because await cannot wait for something not to happen.
        register.register(new RegisterData("probe", "other"));
        int seen = lists.size();
        sleep(300);
        assertEquals(seen, lists.size());
    }

    @Test
    public void discoverersShowWhatWasRegistered() {
        assertEquals("r0", cluster.getClusterRule("c0"));
        // Same category as c0, but registered after discovery, so it arrives as a live event.
        register.register(new RegisterData("cluster", "c2", CollectionUtils.toMap("rule", "r2", "protocol", "kjdp")));
        await(() -> "kjdp".equals(cluster.getClusterProtocol("c2")));

        register.register(new RegisterData("transport", "kjdp", CollectionUtils.toMap("parser", "json")));
        await(() -> "json".equals(transport.getTransportParser("kjdp")));

        register.register(new RegisterData("serviceConf", "svcA", CollectionUtils.toMap("timeout", 30, "logEnable", "1")));
        // The timeout arrives as the number 30 and logEnable as "1"; both must be visible before
        // the wait ends.
        await(() -> serviceConf.getTimeout("svcA", 0) == 30 && serviceConf.logEnable("svcA"));
        register.unregister(new RegisterData("serviceConf", "svcA"));
        // Unregistering must remove the classifier from the serviceConf discoverer.
        await(() -> !serviceConf.exist("svcA"));

        // The service must then be found under its classifier "svcA" and version "1.0".
        register.register(UrlRegisterData.urlBuilder().withCategory("services").withClassifier("svcA").withProtocol("kjdp")
                .withHost("127.0.0.1").withPort("9000").withPath("app")
                .withMetaInfo(CollectionUtils.toStringMap("version", "1.0", "cluster", "c2", "name", "A")).build());
        await(() -> services.getService("svcA", "1.0") != null);
        MicroService service = services.getService("svcA", "1.0");
        assertEquals("A", service.getName());
        assertEquals("9000", service.listProvider().get(0).getPort());
        // 旧的服务发现器(以服务编号$版本为键)读到同一服务
        await(() -> com.fennovik.kjdp.register.discovery.discoverer.ServiceDiscoverer.getInstance().getService("svcA", "1.0") != null);

        UrlRegisterData live = app("c2", "8082");
        register.register(live);
        // The provider is looked up by cluster, host, port and path, matching the classifier that
        // app builds.
        await(() -> applications.getProvider("c2", "127.0.0.1", "8082", "/app") != null
                && applications.getProvider("c2", "127.0.0.1", "8082", "/app").isActive());
        Provider provider = applications.getProvider("c2", "127.0.0.1", "8082", "/app");
        assertEquals("c2", provider.getMetaInfo().get("cluster"));
        register.unregister(live);
        // With the address removed, the provider stays known but is inactive.
        await(() -> !applications.getProvider("c2", "127.0.0.1", "8082", "/app").isActive());
        register.unregister(new RegisterData("applications", live.getClassifier()));
        // Removing the classifier removes the provider entirely.
        await(() -> applications.getProvider("c2", "127.0.0.1", "8082", "/app") == null);

        List<Map> topics = new CopyOnWriteArrayList<>();
        EventBus.getBus().toObservable("topic", "serviceScript", Map.class).subscribe(topics::add);
        // Both registrations use the same classifier; the second overwrites its data and must
        // still produce a second topic event, carrying svcB.
        register.register(new RegisterData("topic", "serviceScript", CollectionUtils.toMap("service", "svcA")));
        await(() -> topics.size() >= 1);
        register.register(new RegisterData("topic", "serviceScript", CollectionUtils.toMap("service", "svcB")));
        await(() -> topics.size() >= 2);
        assertEquals("svcB", topics.get(topics.size() - 1).get("service"));
    }

    private static UrlRegisterData app(String clusterId, String port) {
        // The classifier comes from ApplicationDiscoverer.buildClassifier, so getProvider finds
        // the address with the same cluster, host, port and path.
        return UrlRegisterData.urlBuilder().withCategory("applications")
                .withClassifier(ApplicationDiscoverer.buildClassifier(clusterId, "127.0.0.1", port, "/app"))
                .withProtocol("kjdp").withHost("127.0.0.1").withPort(port).withPath("app")
                .withMetaInfo(CollectionUtils.toStringMap("cluster", clusterId)).build();
    }

    private static RegisterData last(List<List<RegisterData>> lists) {
        // Returns an empty RegisterData before any list arrives, so await conditions can read it
        // without a null check; otherwise returns the first entry of the newest list.
        return lists.isEmpty() ? new RegisterData() : lists.get(lists.size() - 1).get(0);
    }

    private static String read(String path) throws Exception {
        return new String(zk.getData().forPath(path), StandardCharsets.UTF_8);
    }

    private static void await(BooleanSupplier condition) {
        // Polls every 20 ms and fails with "timed out" once 5 seconds have passed.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and returns early instead of failing.
            Thread.currentThread().interrupt();
        }
    }
}
