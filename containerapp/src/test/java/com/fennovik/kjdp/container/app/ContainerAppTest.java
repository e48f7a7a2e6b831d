/*
 * Builds a runtime root under target/container from the container build output and rewrites its
 * port, Cassandra and register properties. It then launches the container Main class in a separate
 * JVM and drives it over a NettyClient. Each call sends one request and takes the next Response
 * from a queue that the client handler fills, so calls must stay sequential. After the process is
 * stopped, the test reads the captured log and queries ZooKeeper directly to check that the node
 * and its services were marked as no longer running.
 */
package com.fennovik.kjdp.container.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fennovik.kjdp.commons.utils.CollectionUtils;
import com.fennovik.kjdp.commons.utils.JsonUtils;
import com.fennovik.kjdp.commons.utils.SystemUtils;
import com.fennovik.kjdp.register.KjdpRegister;
import com.fennovik.kjdp.register.discovery.discoverer.impl.ApplicationDiscoverer;
import com.fennovik.kjdp.register.discovery.discoverer.impl.ServiceDiscoverer;
import com.fennovik.kjdp.register.zookeeper.impl.ZookeeperRegister;
import com.fennovik.kjdp.transport.client.impl.NettyClient;
import com.fennovik.kjdp.transport.connection.Connection;
import com.fennovik.kjdp.transport.exchange.Request;
import com.fennovik.kjdp.transport.exchange.Response;
import com.fennovik.kjdp.transport.handler.impl.ClientHandler;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.curator.test.InstanceSpec;
import org.apache.curator.test.TestingServer;
import org.junit.Test;

/**
 * 容器应用: 如 README 一样启动容器程序(单独的 JVM, container 的类路径, 根目录在类路径末尾, 发布的 conf 启用本应用),
 * NettyClient 发送服务请求, 服务层(PostgreSQL 上的系统参数服务, 虚拟柜员开户)的应答随 Response(状态20)返回;
 * 配置了注册中心时启动注册本节点与服务, 停止时注销.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class ContainerAppTest {

	// Filled on the client's handler thread and drained by call. Only one request is in flight at
	// a time, so the next queued response belongs to the last request sent, and call checks this
	// by comparing ids.
	private final BlockingQueue<Response> responses = new LinkedBlockingQueue<>();

	@Test
	public void containerRunsRequestsThroughTheServiceLayer() throws Exception {
		// 根目录 target/container: 容器构建出的 conf(启用本应用), 改用空闲端口, 不连接Cassandra(本测试不调用cassandra bex)
		File build = new File("../container/target").getCanonicalFile();
		// root is appended last on the classpath built below, so files placed here are found only
		// after the build's own classes and dependencies.
		File root = new File("target/container").getCanonicalFile();
		FileUtils.copyDirectory(new File(build, "conf"), new File(root, "conf"));
		// An empty classes directory is created because root/classes is the first classpath entry.
		new File(root, "classes").mkdirs();
		// 容器构建放入根目录的加密库(虚拟柜员atom的KbssUtils)
		for (String lib : new String[] { "libencrypt.so", "libEncryptJNI.so" }) {
			FileUtils.copyFileToDirectory(new File(build, lib), root);
		}
		int port;
		// Binding port 0 lets the operating system pick a free port. The socket is closed before
		// the container starts so the container can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// Files.write replaces the copied file, so container.port is the only property left in it.
		Files.write(new File(root, "conf/container.properties").toPath(), ("container.port=" + port).getBytes(StandardCharsets.UTF_8));
		Files.write(new File(root, "conf/cassandra.properties").toPath(), "cassandra.keyspaces=".getBytes(StandardCharsets.UTF_8));
		// 注册中心: 本机空闲端口上的ZooKeeper, 节点属于集群capp
		TestingServer zookeeper = new TestingServer(new InstanceSpec(null, -1, -1, -1, true, -1, -1, -1,
				Collections.singletonMap("clientPortAddress", "127.0.0.1"), "127.0.0.1"), true);
		// The cluster name capp written here is the CLUSTER_ID that the application query filters
		// on later.
		Files.write(new File(root, "conf/register.properties").toPath(), ("register.type=zookeeper\nregister.zookeeper.address="
				+ zookeeper.getConnectString() + "\nregister.cluster=capp\n").getBytes(StandardCharsets.UTF_8));
		// The classpath order is root/classes, the build's classes, the dependency list read from
		// build/classpath, then root. The list is trimmed so a trailing newline does not end up
		// inside the last entry.
		String classpath = String.join(File.pathSeparator, new File(root, "classes").getPath(), new File(build, "classes").getPath(),
				new String(Files.readAllBytes(new File(build, "classpath").toPath()), StandardCharsets.UTF_8).trim(), root.getPath());
		File log = new File(root, "container.log");
		// Uses the java binary from the test's own java.home. stderr is merged into stdout and
		// both go to container.log, which is read after shutdown.
		Process container = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "--add-opens",
				"java.base/java.lang=ALL-UNNAMED", "-cp", classpath, "com.fennovik.kjdp.container.startup.Main")
						.redirectErrorStream(true).redirectOutput(log).start();
		// Stays null if startup fails, so the finally block closes only a client that was built.
		NettyClient client = null;
		try {
			// Returns as soon as the port accepts a connection. It throws if the process exits or
			// about 60 seconds pass.
			awaitPort(container, port);
			client = NettyClient.builder().host("127.0.0.1").port(port).setHandler(new ClientHandler() {
				@Override
				public void received(Connection connection, Response message) {
					// Only queues the message, so the handler thread never blocks on the test.
					responses.add(message);
				}
			}).build();
			client.connect();

			// nanoTime modulo 100000000 keeps at most eight digits, e.g. 123456789012 gives
			// 56789012 and the code CAPP56789012. The same code serves as PARAM_CODE and as
			// ORG_CODE.
			String code = "CAPP" + System.nanoTime() % 100000000;
			assertEquals("0", header(call(client, "kjdp_sysParamAdd", "PARAM_CODE", code, "PARAM_NAME", "容器应用")).get("MSG_CODE"));
			Map list = call(client, "kjdp_sysParamList", "PARAM_CODE", code);
			// String.valueOf makes the check independent of whether JSON parsing yields a number
			// or a string for DATA_ROWS.
			assertEquals("1", String.valueOf(header(list).get("DATA_ROWS")));
			// This is the first result set's first row.
			assertEquals("容器应用", ((List<List<Map>>) list.get("ANS_COMM_DATA")).get(0).get(0).get("PARAM_NAME"));
			assertEquals("0", header(call(client, "kjdp_sysParamRemove", "PARAM_CODE", code)).get("MSG_CODE"));

			// 虚拟柜员: 柜员代码由本地加密库加密后存入
			assertEquals("0", header(call(client, "kjdp_openVirtualOp", "SYS_CODE", "capp", "ORG_CODE", code, "OP_CODE", "v9002")).get("MSG_CODE"));
			// Reads PostgreSQL directly instead of going through the services, to see what was
			// actually stored.
			try (java.sql.Connection db = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
					PreparedStatement query = db.prepareStatement("SELECT OP_USER FROM UUM_VIRTUAL_OPERATOR WHERE SYS_CODE = ? AND ORG_CODE = ?");
					PreparedStatement delete = db.prepareStatement("DELETE FROM UUM_VIRTUAL_OPERATOR WHERE SYS_CODE = ?")) {
				query.setString(1, "capp");
				query.setString(2, code);
				ResultSet row = query.executeQuery();
				assertTrue(row.next());
				// The stored OP_USER must be non-empty and must differ from the plain operator
				// code. The value itself is the failure message.
				assertFalse(row.getString(1), row.getString(1).isEmpty() || row.getString(1).equals("v9002"));
				delete.setString(1, "capp");
				// Deletes every row of system capp, not only this run's organisation.
				delete.execute();
			}

			// 启动时注册的服务与节点(运行中, 最后注册), 经容器应用的注册中心atom列出
			List<Map> nodes = rows(call(client, "kjdp_applicationQuery", "CLUSTER_ID", "capp", "STATUS", "1"));
			// Polls up to 50 times every 200 ms (about 10 seconds), because the node may be
			// registered after the service layer already answers.
			for (int i = 0; i < 50 && nodes.isEmpty(); i++) {
				Thread.sleep(200);
				nodes = rows(call(client, "kjdp_applicationQuery", "CLUSTER_ID", "capp", "STATUS", "1"));
			}
			Map node = nodes.get(0);
			// Comparing two lists reports every mismatched field in one failure. PORT is compared
			// as a string.
			assertEquals(Arrays.asList("capp", SystemUtils.getServerIp(), String.valueOf(port), "kjdp", "1"),
					Arrays.asList(node.get("CLUSTER_ID"), node.get("IP"), node.get("PORT"), node.get("PATH"), node.get("STATUS")));
			// get(0) requires at least one registered entry for kjdp_sysParamList.
			Map service = rows(call(client, "kjdp_getRegistServices", "SERVICE_CODE", "kjdp_sysParamList")).get(0);
			assertEquals(Arrays.asList("capp", "1.0", String.valueOf(port)), Arrays.asList(service.get("CLUSTER"), service.get("VERSION"), service.get("PORT")));
		} finally {
			if (client != null) {
				client.close();
			}
			// SIGTERM: 容器的关闭钩子通知应用STOP, 关闭监听器关闭服务层(数据源随之关闭)
			container.destroy();
			// The log is read only after this wait, so it can include the shutdown lines.
			container.waitFor(30, TimeUnit.SECONDS);
		}
		String output = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		// Both the service layer start line and the data source close line must appear. The whole
		// log is the failure message.
		assertTrue(output, output.contains("应用[kjdp]服务层已启动") && output.contains("{dataSource-1} closed"));

		// 停止时注销了活动地址(容器的会话尚未超时): 节点列为未运行, 服务没有运行中的版本
		KjdpRegister register = new ZookeeperRegister();
		// A separate register client connected to the same ZooKeeper observes what the container
		// left behind.
		register.initialization(CollectionUtils.toStringMap("register.zookeeper.address", zookeeper.getConnectString()));
		ApplicationDiscoverer applications = new ApplicationDiscoverer();
		register.subscribe("applications", applications);
		ServiceDiscoverer services = new ServiceDiscoverer();
		register.subscribe("services", services);
		assertFalse(applications.getProvider("capp", SystemUtils.getServerIp(), String.valueOf(port), "kjdp").isActive());
		assertTrue(services.getServices().get("kjdp_sysParamList").isEmpty());
		zookeeper.close();
	}

	// Wraps the parameters plus the service name as the only entry of REQUESTS with an empty
	// header, sends it with version 1.0 and aId kjdp, and waits up to 30 seconds. It asserts a
	// matching id and status 20, then returns the first element of ANSWERS.
	private Map call(NettyClient client, String service, Object... params) throws Exception {
		Map<String, Object> data = CollectionUtils.toMap(params);
		data.put("service", service);
		Request request = new Request();
		request.setVersion("1.0");
		request.setAId("kjdp");
		request.setData(JsonUtils.stringify(CollectionUtils.toMap("REQUESTS",
				Arrays.asList(CollectionUtils.toMap("REQ_MSG_HDR", new HashMap<>(), "REQ_COMM_DATA", data)))));
		client.send(request);
		// poll returns null on timeout, which assertNotNull turns into a failure.
		Response response = responses.poll(30, TimeUnit.SECONDS);
		assertNotNull(response);
		assertEquals(request.getId(), response.getId());
		assertEquals(20, response.getStatus());
		return (Map) ((List) JsonUtils.parseMap((String) response.getData()).get("ANSWERS")).get(0);
	}

	private static List<Map> rows(Map answer) {
		// Returns the first result set of the answer.
		return ((List<List<Map>>) answer.get("ANS_COMM_DATA")).get(0);
	}

	private static Map header(Map answer) {
		return (Map) answer.get("ANS_MSG_HDR");
	}

	private static void awaitPort(Process container, int port) throws Exception {
		// Gives up to 600 attempts 100 ms apart, about 60 seconds, and stops early once the
		// process is no longer alive. Any connection error counts as not ready yet.
		for (int i = 0; i < 600 && container.isAlive(); i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		// Reached on timeout or when the process has exited.
		throw new IllegalStateException("容器未启动, 见 target/container/container.log");
	}
}
