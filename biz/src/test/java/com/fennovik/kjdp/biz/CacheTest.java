/*
 * Tests the dict cache through kjdp_getCache, either filtered by KEY_CODES or whole, and shows
 * that a new database row is visible only after a P0000013 refresh. It also checks that
 * kjdp_refreshClustersCache forwards P0000013 to each node, here the HTTP listener, and fails with
 * the node's text when the node answers with a non-zero code.
 */
package com.fennovik.kjdp.biz;

import static com.fennovik.kjdp.biz.BizTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fennovik.kjdp.biz.support.BizAtomMessages;

import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 缓存(spring-biz.xml中CacheManager的GenericBexCache, 启动时由bex加载)的查询与刷新(P0000013), 以及经各节点
 * (web.cache.cluster.*, 测试中为本机的http监听)的/kjdp_rest刷新.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class CacheTest {

	private static Client client;

	@BeforeClass
	public static void setUp() throws Exception {
		start();
		client = new Client().login("btop1", "123456");
	}

	@Test
	public void getAndRefreshCache() throws Exception {
		Map dicts = client.ok("kjdp_getCache", "CACHE_TYPE", "dict", "KEY_CODES", "BIZTEST_COLOR").get(0);
		// KEY_CODES limits the returned map to the listed dictionary codes.
		assertEquals("[BIZTEST_COLOR]", dicts.keySet().toString());
		assertEquals("BLUE", ((List<Map>) dicts.get("BIZTEST_COLOR")).get(0).get("DICT_ITEM"));
		assertTrue(client.ok("kjdp_getCache", "CACHE_TYPE", "dict").get(0).containsKey("BIZTEST_SIZE"));

		sql("INSERT INTO KJDP_DICT VALUES ('BIZTEST_SIZE', 'M', '中')");
		try {
			// Still 1: the cache was loaded at startup and does not see the insert until the
			// refresh.
			assertEquals(1, items("BIZTEST_SIZE").size());
			client.ok("P0000013", "CACHE_TYPE", "dict");
			assertEquals(2, items("BIZTEST_SIZE").size());
		} finally {
			sql("DELETE FROM KJDP_DICT WHERE DICT_CODE = 'BIZTEST_SIZE' AND DICT_ITEM = 'M'");
			client.ok("P0000013", "CACHE_TYPE", "dict");
		}
	}

	/** 各节点收到不带会话的P0000013调用; 节点应答失败时集群刷新失败 */
	@Test
	public void clusterRefreshCallsEachNode() throws Exception {
		// Cleared so received() returns this call's request, not one left by another test.
		RECEIVED.clear();
		client.ok("kjdp_refreshClustersCache", "CACHE_TYPE", "dict");
		String[] request = received();
		assertEquals("/kjdp_rest?services=P0000013&channel=1", request[0]);
		assertTrue(request[1], request[1].contains("\"service\":\"P0000013\"") && request[1].contains("\"CACHE_TYPE\":\"dict\""));

		// A non-zero code from the node makes the cluster refresh fail with 30000 and carry the
		// node's text; the finally restores the shared answer for later tests.
		listenerAnswer = new String[] { "20400", "node down" };
		try {
			Map failed = client.call("kjdp_refreshClustersCache", "CACHE_TYPE", "dict");
			assertEquals(BizAtomMessages.BIZ_ATOM_FAIL_MSG.getMsgCode(), code(failed));
			assertTrue(text(failed), text(failed).contains("node down"));
		} finally {
			listenerAnswer = new String[] { "0", "" };
		}
	}

	private static List<Map> items(String dictCode) throws Exception {
		return (List<Map>) client.ok("kjdp_getCache", "CACHE_TYPE", "dict", "KEY_CODES", dictCode).get(0).get(dictCode);
	}
}
