/*
 * Shared fixture for the biz tests. start() runs once per JVM and brings up, in order, the
 * KcbpStandInServer instances, an HTTP listener, the database rows, the configuration files, a
 * ZooKeeper test server and the web app in Jetty. Tests then call services through Client, which
 * posts JSON to base plus /kjdp_rest and keeps the session cookie; req, header, code, text and
 * rows build requests and read answers. sql and query open a fresh JDBC connection per call.
 * RECEIVED and listenerAnswer let a test see what the listener receives and set what it replies.
 */
package com.fennovik.kjdp.biz;

import static org.junit.Assert.assertEquals;

import com.fennovik.kcbpcli.KcbpStandInServer;
import com.fennovik.kjdp.commons.utils.CollectionUtils;
import com.fennovik.kjdp.commons.utils.CryptoUtils;
import com.fennovik.kjdp.commons.utils.JsonUtils;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * 测试共用: 在kcxp/kesb配置的端口启动KCBP替代中间件, 在本机启动一个http监听(代表集群的其他节点与REST转发的目标),
 * 写入测试数据(缓存在启动时加载), 再以嵌入的Jetty启动构建出的web应用(target/test-webapp: webapp模块的web.xml,
 * WEB-INF/classes为本模块的类、../app与测试的配置), 整个测试只启动一次. 服务经 http 调用 /kjdp_rest.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class BizTestSupport {

	/** web应用目录 */
	public static final Path WEBAPP = Paths.get("target/test-webapp");

	/** 本机的测试库 */
	public static final String DB_URL = "jdbc:postgresql://127.0.0.1:5432/test";

	/** http监听收到的请求(路径与请求体) */
	public static final BlockingQueue<String[]> RECEIVED = new LinkedBlockingQueue<>();

	/** http监听应答的MSG_CODE与MSG_TEXT */
	public static volatile String[] listenerAnswer = { "0", "" };

	// Set during start and never cleared, so it marks that start has already run.
	public static WebAppContext webapp;

	/** 注册中心: 本机空闲端口上的ZooKeeper(curator-test) */
	public static org.apache.curator.test.TestingServer zookeeper;

	// Base URL of the Jetty server, set at the end of start; Client.post builds every request on
	// it.
	private static String base;

	// synchronized so test classes that start in parallel still bring the environment up only
	// once.
	public static synchronized void start() throws Exception {
		if (null != webapp) {
			return;
		}
		// One server per port used by the kcxp and kesb configuration.
		for (int port : new int[] { 21000, 21001, 21002 }) {
			startKcbp(port);
		}
		// Port 0 takes a free port, which is read back below for the cluster node and REST
		// addresses; a backlog of 0 means the system default.
		HttpServer listener = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		listener.createContext("/", exchange -> {
			// Recorded before replying, so the request is already in RECEIVED by the time the
			// caller gets its answer.
			RECEIVED.add(new String[] { exchange.getRequestURI().toString(),
					IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8) });
			// The reply has the shape Client reads: one answer whose header holds listenerAnswer
			// and whose ANS_COMM_DATA is empty.
			byte[] body = JsonUtils.stringify(CollectionUtils.toMap("ANSWERS", CollectionUtils.toList(new Map[] { CollectionUtils.toMap(
					"ANS_MSG_HDR", CollectionUtils.toMap("MSG_CODE", listenerAnswer[0], "MSG_TEXT", listenerAnswer[1]),
					"ANS_COMM_DATA", new ArrayList<>()) }))).getBytes(StandardCharsets.UTF_8);
			// Headers carrying the exact length must be sent before the body is written.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		listener.start();
		String listenerUrl = "http://127.0.0.1:" + listener.getAddress().getPort();

		// Must run before the web app starts, because its caches load these rows at startup; rows
		// inserted later need a cache refresh.
		fixtures();

		// 测试配置: 随代码发布的kjdp.properties加上登录锁定次数与REST转发地址; 集群缓存刷新的节点, 会话键前缀
		Path conf = WEBAPP.resolve("WEB-INF/classes/conf");
		// Files.write without options truncates, so this rebuilds kjdp.properties from the shipped
		// copy on each start and keys never repeat. It must come before the APPEND write below,
		// whose keys it would otherwise wipe.
		Files.write(conf.resolve("kjdp.properties"), (new String(Files.readAllBytes(Paths.get("../app/conf/kjdp.properties")), StandardCharsets.UTF_8)
				+ "\nkjdp.login.maxFailCount=3\nkjdp.rest.address=" + listenerUrl + "\n").getBytes(StandardCharsets.UTF_8));
		// 定时任务(集群的Quartz, 每次执行记日志)与流程引擎(Activiti)使用jdbc数据源kjdp
		Files.write(conf.resolve("kjdp.properties"), ("kjdp.scheduler.dataSource=kjdp\nkjdp.scheduler.instanceName=biztestScheduler\n"
				+ "kjdp.scheduler.initialSize=1\nkjdp.scheduler.maxActive=4\nkjdp.scheduler.threadCount=2\nkjdp.scheduler.threadPriority=5\n"
				+ "kjdp.scheduler.logLvl=all\nkjdp.activiti.dataSource=kjdp\n").getBytes(StandardCharsets.UTF_8), java.nio.file.StandardOpenOption.APPEND);
		// The listener serves as cluster node 1, so cluster cache refreshes arrive in RECEIVED.
		Files.write(conf.resolve("web.properties"), ("web.cache.cluster.node1=" + listenerUrl + "\nweb.session.redisPrefix=biztest_sid_\n")
				.getBytes(StandardCharsets.UTF_8));
		zookeeper = new org.apache.curator.test.TestingServer(new org.apache.curator.test.InstanceSpec(null, -1, -1, -1, true, -1, -1, -1,
				java.util.Collections.singletonMap("clientPortAddress", "127.0.0.1"), "127.0.0.1"), true);
		Files.write(conf.resolve("register.properties"), ("register.type=zookeeper\nregister.zookeeper.address=" + zookeeper.getConnectString()
				+ "\nregister.zookeeper.timeout=5000\n").getBytes(StandardCharsets.UTF_8));

		Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
		webapp = new WebAppContext(WEBAPP.toString(), "/");
		// Makes server.start throw when the web app fails to start, instead of serving it as
		// unavailable.
		webapp.setThrowUnavailableOnStartupException(true);
		server.setHandler(webapp);
		server.start();
		// The port chosen for port 0 is known only after start.
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	/** 端口刚释放时可能短暂不能绑定, 重试至多5秒 */
	private static void startKcbp(int port) throws Exception {
		// Up to 51 tries 100 ms apart, about 5 seconds, after which the BindException is rethrown.
		for (int i = 0;; i++) {
			try {
				new KcbpStandInServer(port).start();
				return;
			} catch (BindException ex) {
				if (i == 50) {
					throw ex;
				}
				Thread.sleep(100);
			}
		}
	}

	/** 客户端密码: 以柜员代码为密钥加密 */
	public static String pass(String opCode, String password) {
		// Fixtures store this value as OP_PASS and login sends the same transform, so a test can
		// pass the plain password on both sides.
		return CryptoUtils.encrypt(password, opCode);
	}

	/** 测试数据(键均以bt或biztest开头), 每次先删后插 */
	private static void fixtures() throws Exception {
		// Deleting first makes the fixtures rerunnable; the bt, BT and biztest prefixes limit the
		// deletes to test rows, including rows created by later tests.
		sql("DELETE FROM UUM_OPERATOR WHERE OP_CODE LIKE 'bt%'");
		sql("DELETE FROM UUM_OPERATOR_INFO WHERE OP_CODE LIKE 'bt%'");
		sql("DELETE FROM UUM_OP_POST WHERE OP_CODE LIKE 'bt%'");
		sql("DELETE FROM UUM_ORG WHERE ORG_CODE LIKE 'BT%'");
		sql("DELETE FROM UUM_POST WHERE POST_ID LIKE 'BT%'");
		sql("DELETE FROM UUM_VIRTUAL_OPERATOR WHERE ORG_CODE LIKE 'BT%'");
		sql("DELETE FROM KJDP_SYS_NODE WHERE NODE_ID LIKE 'bt%'");
		sql("DELETE FROM KJDP_DICT WHERE DICT_CODE LIKE 'BIZTEST%'");
		sql("DELETE FROM KJDP_SERVICE WHERE SERVICE_CODE LIKE 'biztest%'");
		sql("DELETE FROM KJDP_SERVICE_LOG WHERE SERVICE_CODE LIKE 'biztest%'");
		sql("DELETE FROM KJDP_CLIENT_LOG WHERE URL LIKE '%biztest%'");
		sql("DELETE FROM KJDP_SERVICE_SCRIPT WHERE SERVICE_CODE LIKE 'biztest%'");
		sql("DELETE FROM UPM_MENU WHERE MENU_ID LIKE 'biztest%'");
		sql("INSERT INTO UUM_ORG VALUES ('BT01', '测试一部', '测试公司测试一部'), ('BT02', '测试二部', '测试公司测试二部')");
		sql("INSERT INTO UUM_POST VALUES ('BTP1', '柜员'), ('BTP2', '复核')");
		// Each row is code, OP_STATUS and org: only btabn has status 1, and only btop2 is in BT02.
		for (String[] op : new String[][] { { "btop1", "0", "BT01" }, { "btop2", "0", "BT02" }, { "btlock", "0", "BT01" }, { "btabn", "1", "BT01" },
				{ "btpwd", "0", "BT01" } }) {
			sql("INSERT INTO UUM_OPERATOR (OP_CODE, OP_PASS, OP_STATUS) VALUES (?, ?, ?)", op[0], pass(op[0], "123456"), op[1]);
			sql("INSERT INTO UUM_OPERATOR_INFO (OP_CODE, OP_NAME, ORG_CODE) VALUES (?, ?, ?)", op[0], "name_" + op[0], op[2]);
		}
		sql("INSERT INTO UUM_OP_POST VALUES ('btop1', 'BTP1'), ('btop1', 'BTP2')");
		// bt90的机构BT011含有BT01: BT01的节点仍是bt91
		sql("INSERT INTO KJDP_SYS_NODE VALUES ('kbss', 'bt90', 'BT011'), ('kbss', 'bt91', 'BT01,BT03')");
		sql("INSERT INTO UUM_VIRTUAL_OPERATOR VALUES ('kbss', 'BT01', 'btv1', 'ENC_btv1', 'TICKET_btv1')");
		sql("INSERT INTO KJDP_DICT VALUES ('BIZTEST_COLOR', 'RED', '红'), ('BIZTEST_COLOR', 'BLUE', '蓝'), ('BIZTEST_SIZE', 'L', '大')");
		// The columns are SERVICE_CODE, STATUS and LOG_FLAG, as InterceptorTest expects:
		// biztest_closed is disabled, and of the two enabled services only biztest_logged writes
		// call logs.
		sql("INSERT INTO KJDP_SERVICE VALUES ('biztest_closed', '0', '1'), ('biztest_logged', '1', '1'), ('biztest_quiet', '1', '0')");
		// The menu level comes from the database function, so FrameAtomTest reads it back instead
		// of assuming a value.
		sql("INSERT INTO UPM_MENU VALUES ('biztest_root', '测试菜单', '0', KJDP_CREATE_LVL('UPM_MENU', 'MENU_ID', 'PAR_MENU', 'MENU_LVL', '0'))");
	}

	// JDBC connections start in auto-commit, so each statement commits at once; the update count
	// is returned.
	public static int sql(String sql, Object... args) throws Exception {
		try (Connection conn = DriverManager.getConnection(DB_URL, "postgres", ""); PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			return ps.executeUpdate();
		}
	}

	// Column labels are upper-cased because PostgreSQL returns unquoted names in lower case, and
	// the tests look rows up by upper-case keys.
	public static List<Map<String, Object>> query(String sql, Object... args) throws Exception {
		try (Connection conn = DriverManager.getConnection(DB_URL, "postgres", ""); PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			List<Map<String, Object>> rows = new ArrayList<>();
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					Map<String, Object> row = new HashMap<>();
					for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
						row.put(rs.getMetaData().getColumnLabel(i).toUpperCase(), rs.getObject(i));
					}
					rows.add(row);
				}
			}
			return rows;
		}
	}

	/** 下一个http监听收到的请求, 至多等5秒 */
	public static String[] received() throws InterruptedException {
		// Returns null when nothing arrives within 5 seconds.
		return RECEIVED.poll(5, TimeUnit.SECONDS);
	}

	/** 以一个浏览器会话调用 /kjdp_rest: 保存应答发来的会话id, 登出时清除 */
	public static class Client {

		/**
		 * null until a response sets JSESSION, and null again after a response clears it.
		 */
		public String sid;

		public String userAgent = "biztest-agent";

		/** 调用一个服务(渠道1), 返回其应答 */
		public Map call(String service, Object... params) throws Exception {
			// Each post carries one request, so the first answer belongs to this service.
			return post("services=" + service + "&channel=1", req(service, params)).get(0);
		}

		/** 调用一个服务并断言成功, 返回第一个结果集 */
		public List<Map> ok(String service, Object... params) throws Exception {
			Map answer = call(service, params);
			// The whole header is the failure text, so a failing call shows its code and message.
			assertEquals(String.valueOf(header(answer)), "0", code(answer));
			return rows(answer);
		}

		/** 登录, 断言成功 */
		public Client login(String opCode, String password) throws Exception {
			ok("kjdp_opLogin", "OP_CODE", opCode, "OP_PASS", pass(opCode, password));
			return this;
		}

		public List<Map> post(String query, Map... requests) throws Exception {
			// The query carries services and channel; every request in one post goes into the
			// REQUESTS list.
			HttpURLConnection conn = (HttpURLConnection) new URL(base + "/kjdp_rest?" + query).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setRequestProperty("User-Agent", userAgent);
			if (sid != null) {
				conn.setRequestProperty("Cookie", "JSESSION=" + sid);
			}
			try (OutputStream out = conn.getOutputStream()) {
				out.write(JsonUtils.stringify(CollectionUtils.toMap("REQUESTS", CollectionUtils.toList(requests))).getBytes(StandardCharsets.UTF_8));
			}
			assertEquals(200, conn.getResponseCode());
			String cookie = conn.getHeaderField("Set-Cookie");
			if (cookie != null && cookie.startsWith("JSESSION=")) {
				// Set-Cookie JSESSION=ab12; Path=/ gives sid ab12, while JSESSION=; Path=/ gives
				// an empty value that becomes null, so a logout ends the session. The value must
				// be followed by a ;.
				sid = cookie.substring("JSESSION=".length(), cookie.indexOf(';'));
				sid = sid.isEmpty() ? null : sid;
			}
			return (List<Map>) JsonUtils.parseMap(IOUtils.toString(conn.getInputStream(), StandardCharsets.UTF_8)).get("ANSWERS");
		}
	}

	public static Map req(String service, Object... params) {
		// Callers pass params as alternating names and values; the service name is added to the
		// same data map and the header stays empty.
		Map<String, Object> data = CollectionUtils.toMap(params);
		data.put("service", service);
		return CollectionUtils.toMap("REQ_MSG_HDR", new HashMap<>(), "REQ_COMM_DATA", data);
	}

	public static Map header(Map answer) {
		return (Map) answer.get("ANS_MSG_HDR");
	}

	public static String code(Map answer) {
		return String.valueOf(header(answer).get("MSG_CODE"));
	}

	public static String text(Map answer) {
		return String.valueOf(header(answer).get("MSG_TEXT"));
	}

	public static List<Map> rows(Map answer) {
		List<List<Map>> data = (List<List<Map>>) answer.get("ANS_COMM_DATA");
		// An answer with no result set gives an empty list, so callers can use isEmpty.
		return data.isEmpty() ? new ArrayList<>() : data.get(0);
	}
}
