/*
 * Runs a real container on files written under the root path. Class setup copies the shipped conf
 * files and writes four application directories. Each test then writes its container and
 * application properties and builds a container; request tests also connect a Netty client whose
 * responses go into a queue. The static EVENTS list records handler and listener calls in the
 * order they happen and is cleared before each test, so tests can assert the lifecycle sequence.
 * After each test, the client is closed before the container is stopped.
 */
package com.fennovik.kjdp.container.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esotericsoftware.kryo.KryoException;
import com.fennovik.kjdp.commons.utils.FileUtils;
import com.fennovik.kjdp.container.listener.CloseEventListener;
import com.fennovik.kjdp.container.listener.InitEventListener;
import com.fennovik.kjdp.container.listener.NotifyProcessHandler;
import com.fennovik.kjdp.container.listener.StartEventListener;
import com.fennovik.kjdp.container.model.Application;
import com.fennovik.kjdp.container.model.EventContext;
import com.fennovik.kjdp.transport.client.impl.NettyClient;
import com.fennovik.kjdp.transport.connection.Connection;
import com.fennovik.kjdp.transport.exchange.Message;
import com.fennovik.kjdp.transport.exchange.Request;
import com.fennovik.kjdp.transport.exchange.Response;
import com.fennovik.kjdp.transport.handler.impl.ClientHandler;
import com.fennovik.kjdp.transport.support.KjdpMessageTransformer;
import com.fennovik.kjdp.transport.support.netty.NettyServer;
import com.fennovik.kjdp.transport.support.netty.codec.NettyMessageTransformer;

import io.netty.buffer.ByteBuf;
import io.netty.handler.logging.LogLevel;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.joda.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 容器程序: 以 Main 的方式创建并启动 KjdpContainer(根目录为 target/test), 用 NettyClient 发送请求
 */
public class KjdpContainerTest {

	/** 应用处理器与监听器记录的事件, 按发生顺序 */
	static final List<String> EVENTS = new CopyOnWriteArrayList<>();

	/**
	 * Every conf and app file is written under this root, where the container created by each test
	 * looks for them.
	 */
	private static final String ROOT = FileUtils.getRootPath() + File.separator;

	/**
	 * The client handler fills this queue, and send() drains it, waiting up to ten seconds for
	 * each answer.
	 */
	private final BlockingQueue<Response> responses = new LinkedBlockingQueue<>();

	private KjdpContainer container;

	private NettyClient client;

	public static class Handler implements NotifyProcessHandler {
		@Override
		public void onProcess(Request request, Response response) {
			// The call is recorded before the failure check, so a failing request also shows up in
			// EVENTS.
			EVENTS.add("PROCESS:" + request.getData());
			if ("fail".equals(request.getData())) {
				// This exception is expected to reach the client as status 80, with this text in
				// the error message.
				throw new IllegalStateException("处理失败");
			}
			response.setData("echo:" + request.getData());
		}
	}

	public static class InitA extends InitEventListener {
		@Override
		public void onInit(EventContext context) {
			Application app = context.getApplication();
			// Records the app id, whether Spring was set up, and whether the app's class loader
			// sees marker.txt from APP_INF/classes, e.g. "INIT-A:good:true:true".
			EVENTS.add("INIT-A:" + app.getAppId() + ":" + app.isSpringApp() + ":"
					+ (app.getClassLoader().getResource("marker.txt") != null));
		}
	}

	public static class InitB extends InitEventListener {
		@Override
		public void onInit(EventContext context) {
			EVENTS.add("INIT-B");
		}
	}

	public static class Start extends StartEventListener {
		@Override
		public void onStart() {
			EVENTS.add("START");
		}
	}

	public static class Stop extends CloseEventListener {
		@Override
		public void onClose() {
			EVENTS.add("STOP");
		}
	}

	@BeforeClass
	public static void writeApps() throws IOException {
		// Copies every shipped conf file, so any file a test does not overwrite, such as
		// log4j.properties, keeps its shipped content.
		for (File conf : new File("src/main/conf").listFiles()) {
			write("conf/" + conf.getName(), new String(Files.readAllBytes(conf.toPath()), StandardCharsets.UTF_8));
		}
		String handler = "app.processClassName=" + Handler.class.getName();
		// Listeners are listed as b before a, so INIT-B coming before INIT-A in EVENTS shows that
		// they run in listed order.
		write("apps/good/APP_INFO/app.properties", handler, "app.listeners=b, a, start, stop",
				"app.b.className=" + InitB.class.getName(), "app.a.className=" + InitA.class.getName(),
				"app.start.className=" + Start.class.getName(), "app.stop.className=" + Stop.class.getName());
		write("apps/good/APP_INF/classes/marker.txt", "marker");
		write("apps/good/APP_INF/spring/spring.xml", "<beans xmlns=\"http://www.springframework.org/schema/beans\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.springframework.org/schema/beans"
				+ " http://www.springframework.org/schema/beans/spring-beans.xsd\"/>");
		// noHandler has no processClassName, noSpring points at a Spring file that does not exist,
		// and quiet has a handler but no listeners.
		write("apps/noHandler/APP_INFO/app.properties", "app.listeners=a", "app.a.className=" + InitA.class.getName());
		write("apps/quiet/APP_INFO/app.properties", handler);
		write("apps/noSpring/APP_INFO/app.properties", handler, "app.springPath=APP_INF/spring/missing.xml",
				"app.listeners=a", "app.a.className=" + InitA.class.getName());
	}

	@Before
	public void clearEvents() {
		EVENTS.clear();
	}

	@After
	public void stop() throws Exception {
		if (client != null) {
			client.close();
		}
		if (container != null) {
			container.stop();
		}
	}

	@Test
	public void startsWithShippedConfigAndListensOnPort() throws Exception {
		int port = freePort();
		String shipped = new String(Files.readAllBytes(new File("src/main/conf/container.properties").toPath()), StandardCharsets.UTF_8);
		// Keeps the shipped file but replaces any container.port=<digits> with a free port, so the
		// shipped settings start as they are.
		write("conf/container.properties", shipped.replaceAll("container.port=\\d+", "container.port=" + port));
		write("conf/application.properties", new String(Files.readAllBytes(new File("src/main/conf/application.properties").toPath()),
				StandardCharsets.UTF_8));
		container = new KjdpContainer();
		container.start();
		assertEquals("STARTED", container.getStatus());
		// Opening and closing a socket proves that the port accepts connections.
		new Socket("localhost", port).close();
		// 通道事件按配置的级别记录(log4j.properties: INFO)
		assertEquals(LogLevel.INFO, NettyServer.KjdpChannelInitializer.logLevel);
	}

	@Test
	public void busyPortFailsTheStart() throws Exception {
		try (ServerSocket busy = new ServerSocket(0)) {
			// The port is held open while the container starts, so the container cannot bind it.
			write("conf/container.properties", "container.port=" + busy.getLocalPort());
			write("conf/application.properties", "application.enableApplication=good", "application.good.path=" + ROOT + "apps/good");
			KjdpContainer failed = new KjdpContainer();
			try {
				failed.start();
				fail("端口被占用时启动应失败");
			} catch (IllegalStateException e) {
				// A failed start leaves the status at INITIALIZED instead of STARTED.
				assertEquals("INITIALIZED", failed.getStatus());
			}
		}
	}

	/** 网络上读到的类只能是 java.* 与本项目的类: Hessian 把其他类读成 Map, Kryo 拒绝 */
	@Test
	public void wireReadsOnlyJavaAndKjdpClasses() throws Exception {
		KjdpMessageTransformer<ByteBuf> transformer = NettyMessageTransformer.newInstance();
		Request request = new Request();
		request.setVersion("1.0");
		// Duration is neither a java.* class nor a project class, so it stands for a foreign type.
		request.setData(new Duration(5000L));
		request.setProtocol(Message.HESSIAN_PROTOCOL_TYPE);
		// Hessian still reads the body, but as a Map instead of a Duration.
		assertTrue(transformer.deserializeRequest(transformer.serializeRequest(request)).getData() instanceof Map);
		request.setProtocol(Message.KRYO_PROTOCOL_TYPE);
		try {
			transformer.deserializeRequest(transformer.serializeRequest(request));
			fail("Kryo 不应读出 " + Duration.class.getName());
		} catch (KryoException e) {
			// The Kryo error message must name the refused class.
			assertTrue(e.getMessage(), e.getMessage().contains(Duration.class.getName()));
		}
	}

	@Test
	public void missingPortStopsTheContainer() throws Exception {
		// The file has no container.port at all, so the constructor itself must throw this
		// message.
		write("conf/container.properties", "container.type=netty");
		try {
			new KjdpContainer();
			fail("容器未配置端口时应失败");
		} catch (RuntimeException e) {
			assertEquals("容器未配置端口，请检查配置!", e.getMessage());
		}
	}

	@Test
	public void clientReceivesResponsesForHessianAndKryoBodies() throws Exception {
		start("good");
		for (int protocol : new int[] { Message.HESSIAN_PROTOCOL_TYPE, Message.KRYO_PROTOCOL_TYPE }) {
			Response res = call("good", "body" + protocol, protocol);
			// Status 20 is the answer for a request the handler processed.
			assertEquals(20, res.getStatus());
			assertEquals("echo:body" + protocol, res.getData());
		}
	}

	@Test
	public void heartbeatIsAnsweredAndReachesNoApplication() throws Exception {
		start("good");
		Request beat = new Request();
		beat.setAId("good");
		beat.setHeartbeat(true);
		// The answer to a heartbeat must also carry the heartbeat flag.
		assertTrue(send(beat).isHeartbeat());
		// 若心跳到达应用, 其应答会排在下一个请求的应答之前(id 不符)
		assertEquals("echo:x", call("good", "x", Message.KRYO_PROTOCOL_TYPE).getData());
		// After START, only the real request may appear, which shows that the heartbeat never
		// reached the handler.
		assertEquals(Arrays.asList("PROCESS:x"), EVENTS.subList(EVENTS.indexOf("START") + 1, EVENTS.size()));
	}

	@Test
	public void dispatchAnswersStatusByApplication() throws Exception {
		start("good");
		// Unknown and empty app ids both give 60, and a handler exception below gives 80.
		assertEquals(60, call("none", "x", Message.KRYO_PROTOCOL_TYPE).getStatus());
		assertEquals(60, call("", "x", Message.KRYO_PROTOCOL_TYPE).getStatus());
		assertEquals(20, call("good", "x", Message.KRYO_PROTOCOL_TYPE).getStatus());
		Response failed = call("good", "fail", Message.KRYO_PROTOCOL_TYPE);
		assertEquals(80, failed.getStatus());
		assertTrue(failed.getErrorMessage(), failed.getErrorMessage().contains("处理失败"));
	}

	@Test
	public void failedApplicationsAreDroppedAndListenersFollowLifecycle() throws Exception {
		start("noHandler,good,noSpring,quiet");
		// Only good's listeners fire, in the order B then A, then START: noHandler and noSpring
		// are dropped, and quiet has no listeners.
		assertEquals(Arrays.asList("INIT-B", "INIT-A:good:true:true", "START"), EVENTS);
		// Two children remain: good and quiet.
		assertEquals(2, container.getChildren().size());
		// quiet has no listeners but is still served.
		assertEquals("echo:x", call("quiet", "x", Message.KRYO_PROTOCOL_TYPE).getData());
		assertEquals(60, call("noHandler", "x", Message.KRYO_PROTOCOL_TYPE).getStatus());
		assertEquals(60, call("noSpring", "x", Message.KRYO_PROTOCOL_TYPE).getStatus());
		container.stop();
		// Clearing the field stops the After hook from stopping the container a second time.
		container = null;
		// STOP must be the last event, after any earlier ones.
		assertEquals("STOP", EVENTS.get(EVENTS.size() - 1));
	}

	private void start(String apps) throws Exception {
		int port = freePort();
		// Replaces the container file with one holding only a free port.
		write("conf/container.properties", "container.port=" + port);
		// All four apps get a path, but only the ids listed in apps are enabled.
		write("conf/application.properties", "application.enableApplication=" + apps,
				"application.good.path=" + ROOT + "apps/good", "application.noHandler.path=" + ROOT + "apps/noHandler",
				"application.noSpring.path=" + ROOT + "apps/noSpring", "application.quiet.path=" + ROOT + "apps/quiet");
		container = new KjdpContainer();
		container.start();
		// Every answer from the server, including heartbeat answers, is pushed onto the queue for
		// send() to take.
		client = NettyClient.builder().host("localhost").port(port).setHandler(new ClientHandler() {
			@Override
			public void received(Connection connection, Response message) {
				responses.add(message);
			}
		}).build();
		// Connects before returning, so the next call can send straight away.
		client.connect();
	}

	private Response call(String appId, String data, int protocol) throws Exception {
		Request request = new Request();
		request.setAId(appId);
		request.setProtocol(protocol);
		request.setData(data);
		return send(request);
	}

	private Response send(Request request) throws Exception {
		// Every request gets a version, including heartbeats.
		request.setVersion("1.0");
		client.send(request);
		Response res = responses.poll(10, TimeUnit.SECONDS);
		assertNotNull(res);
		// Matching ids catch an answer meant for an earlier request, such as a heartbeat reply
		// left behind.
		assertEquals(request.getId(), res.getId());
		return res;
	}

	private static int freePort() throws IOException {
		// Binding port 0 makes the OS pick a free port, which is released when the socket closes.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static void write(String path, String... lines) throws IOException {
		File file = new File(ROOT + path);
		// Creates the missing parent directories, e.g. apps/good/APP_INF/classes.
		file.getParentFile().mkdirs();
		// Each argument becomes one UTF-8 line, and any existing file is replaced.
		Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
	}
}
