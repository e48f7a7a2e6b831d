package com.fennovik.kjdp.container.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fennovik.kjdp.commons.utils.CollectionUtils;
import com.fennovik.kjdp.commons.utils.JsonUtils;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * 容器应用: 如 README 一样启动容器程序(单独的 JVM, 005_container 的类路径, 根目录在类路径末尾, 发布的 conf 启用本应用),
 * NettyClient 发送服务请求, 服务层(PostgreSQL 上的系统参数服务)的应答随 Response(状态20)返回.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class ContainerAppTest {

	private final BlockingQueue<Response> responses = new LinkedBlockingQueue<>();

	@Test
	public void containerRunsRequestsThroughTheServiceLayer() throws Exception {
		// 根目录 target/container: 容器构建出的 conf(启用本应用), 改用空闲端口, 不连接Cassandra(本测试不调用cassandra bex)
		File build = new File("../005_container/target").getCanonicalFile();
		File root = new File("target/container").getCanonicalFile();
		FileUtils.copyDirectory(new File(build, "conf"), new File(root, "conf"));
		new File(root, "classes").mkdirs();
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Files.write(new File(root, "conf/container.properties").toPath(), ("container.port=" + port).getBytes(StandardCharsets.UTF_8));
		Files.write(new File(root, "conf/cassandra.properties").toPath(), "cassandra.keyspaces=".getBytes(StandardCharsets.UTF_8));
		String classpath = String.join(File.pathSeparator, new File(root, "classes").getPath(), new File(build, "classes").getPath(),
				new String(Files.readAllBytes(new File(build, "classpath").toPath()), StandardCharsets.UTF_8).trim(), root.getPath());
		File log = new File(root, "container.log");
		Process container = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "--add-opens",
				"java.base/java.lang=ALL-UNNAMED", "-cp", classpath, "com.fennovik.kjdp.container.startup.Main")
						.redirectErrorStream(true).redirectOutput(log).start();
		NettyClient client = null;
		try {
			awaitPort(container, port);
			client = NettyClient.builder().host("127.0.0.1").port(port).setHandler(new ClientHandler() {
				@Override
				public void received(Connection connection, Response message) {
					responses.add(message);
				}
			}).build();
			client.connect();

			String code = "CAPP" + System.nanoTime() % 100000000;
			assertEquals("0", header(call(client, "kjdp_sysParamAdd", "PARAM_CODE", code, "PARAM_NAME", "容器应用")).get("MSG_CODE"));
			Map list = call(client, "kjdp_sysParamList", "PARAM_CODE", code);
			assertEquals("1", String.valueOf(header(list).get("DATA_ROWS")));
			assertEquals("容器应用", ((List<List<Map>>) list.get("ANS_COMM_DATA")).get(0).get(0).get("PARAM_NAME"));
			assertEquals("0", header(call(client, "kjdp_sysParamRemove", "PARAM_CODE", code)).get("MSG_CODE"));
		} finally {
			if (client != null) {
				client.close();
			}
			// SIGTERM: 容器的关闭钩子通知应用STOP, 关闭监听器关闭服务层(数据源随之关闭)
			container.destroy();
			container.waitFor(30, TimeUnit.SECONDS);
		}
		String output = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		assertTrue(output, output.contains("应用[kjdp]服务层已启动") && output.contains("{dataSource-1} closed"));
	}

	private Map call(NettyClient client, String service, Object... params) throws Exception {
		Map<String, Object> data = CollectionUtils.toMap(params);
		data.put("service", service);
		Request request = new Request();
		request.setVersion("1.0");
		request.setAId("kjdp");
		request.setData(JsonUtils.stringify(CollectionUtils.toMap("REQUESTS",
				Arrays.asList(CollectionUtils.toMap("REQ_MSG_HDR", new HashMap<>(), "REQ_COMM_DATA", data)))));
		client.send(request);
		Response response = responses.poll(30, TimeUnit.SECONDS);
		assertNotNull(response);
		assertEquals(request.getId(), response.getId());
		assertEquals(20, response.getStatus());
		return (Map) ((List) JsonUtils.parseMap((String) response.getData()).get("ANSWERS")).get(0);
	}

	private static Map header(Map answer) {
		return (Map) answer.get("ANS_MSG_HDR");
	}

	private static void awaitPort(Process container, int port) throws Exception {
		for (int i = 0; i < 600 && container.isAlive(); i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("容器未启动, 见 target/container/container.log");
	}
}
