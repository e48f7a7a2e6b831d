/*
 * Runs the packaged web application in an embedded Jetty on a free local port and drives
 * /kjdp_rest over plain HTTP. The post helper sends a JSON body with a REQUESTS list, optionally a
 * JSESSION cookie, and returns the body together with the Set-Cookie header; header and row pick
 * the answer header and the first data row out of the ANSWERS list. The tests cover service-list
 * checks, the full session lifecycle backed by a local Redis, and the Java REST client's handling
 * of success, 404 and refused connections.
 */
package com.fennovik.kjdp.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fennovik.kjdp.commons.utils.CollectionUtils;
import com.fennovik.kjdp.commons.utils.JsonUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.core.service.ServiceMessages;
import com.fennovik.kjdp.core.service.model.ServiceRequest;
import com.fennovik.kjdp.core.service.model.ServiceResult;
import com.fennovik.kjdp.core.service.model.ServiceResults;
import com.fennovik.kjdp.web.http.KjdpRestClient;
import com.fennovik.kjdp.web.utils.RestUtils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * web应用: 嵌入的Jetty加载构建出的 web 应用(target/test-webapp: 发布的 web.xml 与 WEB-INF, 加上测试的 atom、服务与
 * web.properties), 经 http 调用 /kjdp_rest.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class KjdpRestTest {

	private static Server server;

	private static String base;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the OS pick a free port, which is read back from the connector after start.
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		WebAppContext webapp = new WebAppContext("target/test-webapp", "/");
		// A failing webapp start then fails the @BeforeClass instead of leaving every test to
		// receive an unavailable application.
		webapp.setThrowUnavailableOnStartupException(true);
		server.setHandler(webapp);
		server.start();
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@Test
	public void restAnswersTheNamedServicesAndRefusesTheRest() throws Exception {
		List<Map> answers = post("services=webtest_context,webtest_login&channel=3", null, req("webtest_context"),
				req("webtest_login", "OP_CODE", "7777")).answers();
		assertEquals("0", header(answers, 0).get("MSG_CODE"));
		assertEquals("webtest_login", header(answers, 1).get("SERVICE"));
		assertEquals("0", header(answers, 1).get("MSG_CODE"));
		Map row = row(answers, 0);
		// With no login, CHANNEL is taken from the channel=3 query parameter and IDENTITY is
		// empty.
		assertEquals("3", row.get("CHANNEL"));
		assertEquals("", row.get("IDENTITY"));

		assertEquals(ServiceMessages.CHANNEL_EMPTY.getMsgCode(),
				header(post("services=webtest_context&channel=", null, req("webtest_context")).answers(), 0).get("MSG_CODE"));
		// The query names webtest_context but the body asks for webtest_logout, so the mismatch is
		// refused.
		assertEquals(ServiceMessages.ILLEGAL_INVOKE_REQUEST.getMsgCode(),
				header(post("services=webtest_context&channel=3", null, req("webtest_logout")).answers(), 0).get("MSG_CODE"));
		// 发布的服务未配置ticket_check, 默认需要登录
		assertEquals(ServiceMessages.NO_SESSION_REQUEST.getMsgCode(),
				header(post("services=kjdp_sysParamList&channel=3", null, req("kjdp_sysParamList")).answers(), 0).get("MSG_CODE"));
	}

	@Test
	public void sessionLivesInRedisFromLoginToLogout() throws Exception {
		// Needs a Redis server on the default local port; session keys there use the webtest_sid_
		// prefix followed by the session id.
		try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
			Answer first = post("services=webtest_context&channel=5", null, req("webtest_context"));
			// The header looks like "JSESSION=<id>; Path=...": split(";")[0] keeps "JSESSION=<id>"
			// and the substring after "JSESSION=" is the id.
			String sid = StringUtils.substringAfterLast(first.cookie.split(";")[0], "JSESSION=");
			assertEquals(sid, row(first.answers(), 0).get("SID"));
			assertTrue(jedis.exists("webtest_sid_" + sid));

			Answer login = post("services=webtest_login&channel=5", sid, req("webtest_login", "OP_CODE", "8888"));
			assertEquals("0", header(login.answers(), 0).get("MSG_CODE"));
			// The login reuses the existing session, so no new cookie is sent.
			assertNull(login.cookie);

			// 登录后: 会话的渠道、身份与操作员信息进入服务上下文; 需要会话的发布服务可调用(查询 PostgreSQL)
			List<Map> answers = post("services=webtest_context,kjdp_sysParamList&channel=5", sid, req("webtest_context"),
					req("kjdp_sysParamList", "PARAM_CODE", "WEBTEST")).answers();
			Map row = row(answers, 0);
			assertEquals(sid, row.get("SID"));
			// The login atom stored channel "0", which now wins over channel=5 in the query.
			assertEquals("0", row.get("CHANNEL"));
			assertEquals("8888", row.get("IDENTITY"));
			assertEquals("8888", ((Map) row.get("COMMON")).get("P_OP_CODE"));
			assertEquals("0", header(answers, 1).get("MSG_CODE"));

			Answer logout = post("services=webtest_logout&channel=5", sid, req("webtest_logout"));
			// Logout overwrites the cookie with an empty value and Max-Age=0, and the Redis key
			// disappears with the session.
			assertTrue(logout.cookie, logout.cookie.startsWith("JSESSION=;") && logout.cookie.contains("Max-Age=0"));
			assertFalse(jedis.exists("webtest_sid_" + sid));

			// 失效(或伪造)的会话id不再使用: 发给新的id
			Answer after = post("services=webtest_context&channel=5", sid, req("webtest_context"));
			// Sending the dead id yields a fresh session with a new id, no identity and a new
			// cookie carrying that id.
			assertNotEquals(sid, row(after.answers(), 0).get("SID"));
			assertEquals("", row(after.answers(), 0).get("IDENTITY"));
			assertTrue(after.cookie.startsWith("JSESSION=" + row(after.answers(), 0).get("SID")));
		}
	}

	@Test
	public void restClientParsesAnswersAndReportsFailures() throws Exception {
		ServiceRequest request = new ServiceRequest();
		request.setServiceCode("webtest_context");
		ServiceResult result = RestUtils.doRestInvoke(StringUtils.format(RestUtils.KJDP_REST_URL, base, "webtest_context"), request);
		assertTrue(result.getMsgText(), result.isSuccess());
		assertEquals("1", result.getBusinessDataList().get(0).getString("CHANNEL"));

		// A 404 does not throw: the client turns it into a result with SERVICE_FAIL_MSG and the
		// status in the text.
		ServiceResults notFound = new KjdpRestClient().post(base + "/nope", new com.fennovik.kjdp.core.service.model.ServiceRequests(request));
		assertEquals(ServiceMessages.SERVICE_FAIL_MSG.getMsgCode(), notFound.get(0).getMsgCode());
		assertTrue(notFound.get(0).getMsgText().contains("404"));

		// Binding and immediately closing a socket yields a port with nothing listening, so the
		// connection is refused and the invoke must report failure rather than throw.
		int closed;
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		assertFalse(RestUtils.doRestInvoke(StringUtils.format(RestUtils.KJDP_REST_URL, "http://127.0.0.1:" + closed, "x"), request).isSuccess());
	}

	// params are key/value pairs for the body data; the service name goes beside them and the
	// message header is left empty.
	private static Map<String, Object> req(String service, Object... params) {
		Map<String, Object> data = CollectionUtils.toMap(params);
		data.put("service", service);
		return CollectionUtils.toMap("REQ_MSG_HDR", new HashMap<>(), "REQ_COMM_DATA", data);
	}

	private static Map header(List<Map> answers, int index) {
		return (Map) answers.get(index).get("ANS_MSG_HDR");
	}

	private static Map row(List<Map> answers, int index) {
		// ANS_COMM_DATA is a list of result sets, each a list of rows; this takes row 0 of set 0.
		return ((List<List<Map>>) answers.get(index).get("ANS_COMM_DATA")).get(0).get(0);
	}

	private static Answer post(String query, String sid, Map... requests) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(base + "/kjdp_rest?" + query).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/json");
		if (sid != null) {
			conn.setRequestProperty("Cookie", "JSESSION=" + sid);
		}
		List<Map> list = new ArrayList<>();
		for (Map request : requests) {
			list.add(request);
		}
		try (OutputStream out = conn.getOutputStream()) {
			out.write(JsonUtils.stringify(CollectionUtils.toMap("REQUESTS", list)).getBytes(StandardCharsets.UTF_8));
		}
		// Every call expects HTTP 200, including refused services, because failures are reported
		// in ANS_MSG_HDR.
		assertEquals(200, conn.getResponseCode());
		// The cookie is null when the response sets none, which the login test relies on.
		return new Answer(IOUtils.toString(conn.getInputStream(), StandardCharsets.UTF_8), conn.getHeaderField("Set-Cookie"));
	}

	private static class Answer {
		final String body;
		final String cookie;

		Answer(String body, String cookie) {
			this.body = body;
			this.cookie = cookie;
		}

		List<Map> answers() {
			return (List<Map>) JsonUtils.parseMap(body).get("ANSWERS");
		}
	}
}
