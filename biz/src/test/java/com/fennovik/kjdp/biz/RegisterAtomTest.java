/*
 * Tests the registry services against ZooKeeper. The web application holds the discoverers that
 * the services read, while the test's own ZookeeperRegister node registers services and
 * application nodes and subscribes like a peer. Notifications arrive asynchronously, so most
 * checks go through await, which retries a condition for about five seconds. Each test uses its
 * own biztest_ codes so entries from one test don't show up in another.
 */
package com.fennovik.kjdp.biz;

import static com.fennovik.kjdp.biz.BizTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fennovik.kjdp.biz.support.BizAtomMessages;
import com.fennovik.kjdp.commons.utils.CollectionUtils;
import com.fennovik.kjdp.register.KjdpRegister;
import com.fennovik.kjdp.register.RegisterData;
import com.fennovik.kjdp.register.RegisterFactory;
import com.fennovik.kjdp.register.UrlRegisterData;
import com.fennovik.kjdp.register.discovery.discoverer.DiscovererManager;
import com.fennovik.kjdp.register.discovery.discoverer.impl.ApplicationDiscoverer;
import com.fennovik.kjdp.register.discovery.discoverer.impl.ClusterDiscoverer;
import com.fennovik.kjdp.register.discovery.discoverer.impl.TopicDiscoverer;
import com.fennovik.kjdp.register.discovery.event.EventBus;
import com.fennovik.kjdp.register.discovery.service.MicroService;
import com.fennovik.kjdp.register.discovery.service.Provider;
import com.fennovik.kjdp.register.discovery.service.ServiceType;
import com.fennovik.kjdp.register.zookeeper.impl.ZookeeperRegister;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 注册中心. web应用以 register.type=zookeeper 启动(BizTestSupport), 注册中心atom经 /kjdp_rest 调用, 读取web应用的发现器;
 * 测试自己的注册中心客户端(node)代表运行中的节点与主题的订阅者. 通知是异步的, 结果至多等5秒.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class RegisterAtomTest {

	// The code expected whenever an unregister or removal is refused.
	private static final String FAIL = BizAtomMessages.BIZ_ATOM_FAIL_MSG.getMsgCode();

	private static Client client;

	// The test's own registry client, connected in setUp to the same ZooKeeper address as the web
	// application.
	private static KjdpRegister node;

	@BeforeClass
	public static void setUp() throws Exception {
		start();
		client = new Client().login("btop1", "123456");
		node = new ZookeeperRegister();
		node.initialization(CollectionUtils.toStringMap("register.zookeeper.address", zookeeper.getConnectString()));
	}

	/** web应用启动时 BizInitializingBean.init(register.type=zookeeper)创建了客户端并启动五个发现器 */
	@Test
	public void initRegister() throws Exception {
		// Goes through the web application's class loader because that copy of RegisterFactory
		// holds the register created by init; the test's own copy of the class does not.
		ClassLoader app = webapp.getClassLoader();
		Object register = app.loadClass(RegisterFactory.class.getName()).getMethod("getKjdpRegister").invoke(null);
		assertEquals(ZookeeperRegister.class.getName(), register.getClass().getName());
		Method discoverer = app.loadClass(DiscovererManager.class.getName()).getMethod("getDiscoverer", String.class);
		// All five discoverer names must be registered.
		for (String name : new String[] { "services", "applications", "cluster", "transport", "serviceConf" }) {
			assertNotNull(name, discoverer.invoke(null, name));
		}
	}

	/** 集群(协议存于protocol), 协议与服务配置: 注册后注销atom从发现器取到并注销, 再次注销被拒绝(如未知的集群) */
	@Test
	public void clusterProtocolServiceConf() throws Exception {
		client.ok("kjdp_registerCluster", "CLUSTER_ID", "biztest_c1", "CLUSTER_NAME", "测试集群", "PROTOCOL", "netty", "CLIENT", "hb", "RULE", "hash");
		client.ok("kjdp_registerProtocol", "PROTOCOL", "biztest_p1", "PARSER", "json");
		client.ok("kjdp_registerServiceConf", "SERVICE_CODE", "biztest_sc1", "TOKEN_LEVEL", "1", "TIMEOUT", "3000", "LOG_ENABLE", "1");
		ClusterDiscoverer clusters = new ClusterDiscoverer();
		// A fresh ClusterDiscoverer subscribed on the test node shows that the registration
		// reached ZooKeeper with its protocol.
		node.subscribe("cluster", clusters);
		assertEquals("netty", clusters.getClusterProtocol("biztest_c1"));
		for (String[] entry : new String[][] { { "Cluster", "CLUSTER_ID", "biztest_c1" }, { "Protocol", "PROTOCOL", "biztest_p1" },
				{ "ServiceConf", "SERVICE_CODE", "biztest_sc1" } }) {
			// The first wait lasts until the web application's discoverer holds the entry and
			// unregistering returns "0"; the second lasts until a repeat is refused with FAIL.
			await(() -> "0".equals(code(client.call("kjdp_unregister" + entry[0], entry[1], entry[2]))));
			await(() -> FAIL.equals(code(client.call("kjdp_unregister" + entry[0], entry[1], entry[2]))));
		}
	}

	/** 服务按版本与运行中的节点列出; 没有版本的服务列为一行(地址与端口为/), 可删除; 有节点提供的服务不能删除 */
	@Test
	public void services() throws Exception {
		UrlRegisterData live = MicroService.urlBuilder().withServiceCode("biztest_rs1").withName("测试服务").withVersion("2.0").withProtocol("netty")
				.withType(ServiceType.INNER).withCluster("biztest_c2")
				.withProvider(Provider.urlBuilder().withHost("127.0.0.1").withPort("7001").withPath("biztest").build()).build().toUrlData().get(0);
		// Only a category and code are given, with no version or provider, so the service is
		// listed once with "/" for IP and port.
		node.register(new RegisterData("services", "biztest_rs2"));
		node.register(live);
		await(() -> client.ok("kjdp_getRegistServices", "SERVICE_CODE", "biztest_rs1").size() == 1);
		await(() -> client.ok("kjdp_getRegistServices", "SERVICE_CODE", "biztest_rs2").size() == 1);
		Map placeholder = client.ok("kjdp_getRegistServices", "SERVICE_CODE", "biztest_rs2").get(0);
		assertEquals("[biztest_rs2, /, /]", Arrays.asList(placeholder.get("SERVICE_NAME"), placeholder.get("IP"), placeholder.get("PORT")).toString());
		Map row = client.ok("kjdp_getRegistServices", "SERVICE_CODE", "biztest_rs1", "VERSION", "2.0").get(0);
		assertEquals("[测试服务, 0, netty, biztest_c2, 2.0, 127.0.0.1, 7001]", Arrays.asList(row.get("SERVICE_NAME"), row.get("SERVICE_TYPE"),
				row.get("PROTOCOL"), row.get("CLUSTER"), row.get("VERSION"), row.get("IP"), row.get("PORT")).toString());
		// biztest_rs1 still has a live provider, so it is refused at once.
		assertEquals(FAIL, code(client.call("kjdp_unregisterService", "SERVICE_CODE", "biztest_rs1")));

		await(() -> "0".equals(code(client.call("kjdp_unregisterService", "SERVICE_CODE", "biztest_rs2"))));
		// Removing the provider lets rs1 be deleted; the final wait confirms that it is gone.
		node.unregister(live);
		await(() -> "0".equals(code(client.call("kjdp_unregisterService", "SERVICE_CODE", "biztest_rs1"))));
		await(() -> FAIL.equals(code(client.call("kjdp_unregisterService", "SERVICE_CODE", "biztest_rs1"))));
	}

	/** 节点: 运行中(状态1)不能注销; 活动地址消失后列为未运行(状态0, 取自节点键), 可注销 */
	@Test
	public void applications() throws Exception {
		UrlRegisterData live = UrlRegisterData.urlBuilder().withCategory("applications")
				.withClassifier(ApplicationDiscoverer.buildClassifier("biztest_c3", "127.0.0.1", "7002", "biztest")).withProtocol("netty")
				.withHost("127.0.0.1").withPort("7002").withPath("biztest").withMetaInfo(CollectionUtils.toStringMap("cluster", "biztest_c3")).build();
		node.register(live);
		// Alternating key/value pairs, used both as the call arguments and, through toMap, as the
		// expected row.
		Object[] key = { "CLUSTER_ID", "biztest_c3", "IP", "127.0.0.1", "PORT", "7002", "PATH", "biztest" };
		await(() -> "1".equals(application().get("STATUS")));
		assertEquals(CollectionUtils.toMap(key), strip(application()));
		// Refused while the node is running (STATUS 1).
		assertEquals(FAIL, code(client.call("kjdp_unregisterApplication", key)));

		node.unregister(live);
		// Once the live address is gone, the node stays listed with STATUS 0 and the same key
		// fields.
		await(() -> "0".equals(application().get("STATUS")));
		assertEquals(CollectionUtils.toMap(key), strip(application()));
		await(() -> "0".equals(code(client.call("kjdp_unregisterApplication", key))));
		// After unregistering, the query for the cluster returns no rows.
		await(() -> client.ok("kjdp_applicationQuery", "CLUSTER_ID", "biztest_c3").isEmpty());
	}

	/** 编排服务脚本保存后发布主题serviceScript: 订阅者收到服务与版本 */
	@Test
	public void serviceScriptTopic() throws Exception {
		// Collects topic events from the test JVM's EventBus, fed by the TopicDiscoverer
		// subscribed on the node below.
		BlockingQueue<Map> topics = new LinkedBlockingQueue<>();
		EventBus.getBus().toObservable("topic", "serviceScript", Map.class).subscribe(topics::add);
		node.subscribe("topic", new TopicDiscoverer());
		// The script file is written under the web application's WEB-INF/upload/temp before the
		// save names it by FILE_NAME.
		Path temp = Files.createDirectories(WEBAPP.resolve("WEB-INF/upload/temp"));
		Files.write(temp.resolve("biztest-topic.js"), "return 1;".getBytes(StandardCharsets.UTF_8));
		client.ok("kjdp_saveServiceScript", "SERVICE_CODE", "biztest_edge", "SERVICE_NAME", "n", "SERVICE_DESC", "d", "SERVICE_VERSION", "3.0",
				"ACTIVE", "1", "FILE_NAME", "biztest-topic.js");
		Map message;
		// Other messages may arrive on the topic first; the loop skips them until one mentions
		// biztest_edge, and each poll waiting 5 s without a message fails the test.
		do {
			message = topics.poll(5, TimeUnit.SECONDS);
			assertNotNull(message);
		} while (!message.toString().contains("biztest_edge"));
		assertEquals("{service=[{service=biztest_edge, version=3.0}]}", message.toString());
	}

	// Returns an empty map when no row exists, so a STATUS check inside await yields false instead
	// of throwing.
	private static Map application() throws Exception {
		List<Map> rows = client.ok("kjdp_applicationQuery", "CLUSTER_ID", "biztest_c3");
		return rows.isEmpty() ? CollectionUtils.toMap() : rows.get(0);
	}

	// Removes STATUS in place, so the other fields compare equal to the key map whatever the
	// running state.
	private static Map strip(Map row) {
		row.remove("STATUS");
		return row;
	}

	// Checks once, then up to 50 more times 100 ms apart (about 5 s); an exception from the
	// condition ends the wait at once.
	private static void await(Callable<Boolean> condition) throws Exception {
		boolean met = condition.call();
		for (int i = 0; i < 50 && !met; i++) {
			Thread.sleep(100);
			met = condition.call();
		}
		assertTrue(met);
	}
}
