/*
 * Checks that the REST forwarding service sends to the configured address, with service and
 * version in both path and body, and answers with the logged-in operator.
 */
package com.fennovik.kjdp.biz;

import static com.fennovik.kjdp.biz.BizTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * REST转发(kjdp_commRestServiceCall)发往 kjdp.rest.address(测试中为本机的http监听), 应答为当前操作员信息.
 */
public class RestAtomTest {

	@BeforeClass
	public static void setUp() throws Exception {
		start();
	}

	@Test
	public void forwardsToTheConfiguredAddress() throws Exception {
		Client client = new Client().login("btop1", "123456");
		// Cleared first, so received() reads this test's request.
		RECEIVED.clear();
		Object opCode = client.ok("kjdp_commRestServiceCall", "SERVICE_CODE", "biz_remote", "SERVICE_VERSION", "2.0", "ACCT", "1001").get(0)
				.get("P_OP_CODE");
		assertEquals("btop1", opCode);
		String[] request = received();
		assertEquals("/service?service=biz_remote&version=2.0", request[0]);
		assertTrue(request[1], request[1].contains("\"service\":\"biz_remote\"") && request[1].contains("\"version\":\"2.0\"")
				&& request[1].contains("\"ACCT\":\"1001\""));
	}
}
