/*
 * Tests the service interceptor and the bex path, both without and with a login. The cached STATUS
 * blocks a disabled service and LOG_FLAG decides which calls are logged. biztest_kesb goes through
 * node and virtual operator conversion to KcbpStandInServer, whose answer echoes the fields it
 * received, and through the dict check on BIZ_COLOR.
 */
package com.fennovik.kjdp.biz;

import static com.fennovik.kjdp.biz.BizTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 服务拦截器KjdpServiceInterceptor(缓存service的STATUS, LOG_FLAG), KESB的bex拦截器(节点与虚拟柜员转换)与前缀
 * 转换器经KCBP替代中间件(应答上送的参数、功能号FUNC_ID与路由前缀ROUTE), 数据类型dict(测试的服务与bex见src/test/resources/conf).
 */
@SuppressWarnings("rawtypes")
public class InterceptorTest {

	@BeforeClass
	public static void setUp() throws Exception {
		start();
	}

	@Test
	public void serviceGateAndCallLog() throws Exception {
		// No login is needed to reach the gate check.
		Client client = new Client();
		Map closed = client.call("biztest_closed");
		assertTrue(text(closed), !"0".equals(code(closed)) && text(closed).contains("服务[biztest_closed]未启用"));

		client.ok("biztest_logged", "X", "1");
		client.ok("biztest_quiet", "X", "1");
		// biztest_quiet has LOG_FLAG 0, so only the biztest_logged call leaves a row.
		List<Map<String, Object>> logs = query("SELECT * FROM KJDP_SERVICE_LOG WHERE SERVICE_CODE LIKE 'biztest%'");
		assertEquals(1, logs.size());
		Map log = logs.get(0);
		assertEquals("biztest_logged", log.get("SERVICE_CODE"));
		assertEquals("0", log.get("ERROR_CODE"));
		assertEquals("1", log.get("CHANNEL"));
		assertEquals("{\"X\":\"1\"}", log.get("PARAM_DATA"));
	}

	@Test
	public void kesbCallIsConvertedAndRouted() throws Exception {
		Client client = new Client().login("btop1", "123456");
		Map row = client.ok("biztest_kesb", "BIZ_COLOR", "RED").get(0);
		// btop1 is in BT01, which the bt91 row lists; BT011 on bt90 only contains the text BT01.
		// The route is kbss followed by the node.
		assertEquals("kbssbt91", row.get("ROUTE"));
		assertEquals("BIZ001", row.get("FUNC_ID"));
		assertEquals("BIZ001", row.get("F_FUNCTION"));
		assertEquals("bt91", row.get("P_NODE_ID"));
		assertEquals("btv1", row.get("P_VIRTUAL_OP_CODE"));
		assertEquals("ENC_btv1", row.get("P_VIRTUAL_OP_CODE_ENC"));
		assertEquals("TICKET_btv1", row.get("P_VIRTUAL_OP_SESSION"));
		assertEquals("RED", row.get("BIZ_COLOR"));
		// P_SERVER_ID 77 replaces the node in the route.
		assertEquals("kbss77", client.ok("biztest_kesb", "BIZ_COLOR", "BLUE", "P_SERVER_ID", "77").get(0).get("ROUTE"));

		Map notInDict = client.call("biztest_kesb", "BIZ_COLOR", "GREEN");
		assertTrue(text(notInDict), text(notInDict).contains("不在数据字典[BIZTEST_COLOR]"));
		// btop2 is in BT02, which has no virtual operator row, and the error names that org.
		Map noVirtualOp = new Client().login("btop2", "123456").call("biztest_kesb", "BIZ_COLOR", "RED");
		assertTrue(text(noVirtualOp), text(noVirtualOp).contains("BT02"));
	}
}
