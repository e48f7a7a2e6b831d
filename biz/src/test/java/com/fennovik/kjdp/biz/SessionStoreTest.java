/*
 * Runs the same online-operator and kick-out scenario once per session store, switching the web
 * application's store by reflection before each round. The in-memory store is restored afterwards.
 * Redis keys with the biztest_sid_ prefix are cleared first, then checked to show where each
 * session lives.
 */
package com.fennovik.kjdp.biz;

import static com.fennovik.kjdp.biz.BizTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.fennovik.kjdp.biz.support.BizAtomMessages;
import com.fennovik.kjdp.core.service.ServiceMessages;

import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * 在线操作员(kjdp_getOnlineOpAtom)与踢出(kjdp_exitOpAtom), 会话存于内存(缺省的CacheSessionStore)与Redis
 * (RedisSessionStore, 键前缀biztest_sid_)两种存储; 存储由web应用的KjdpSessionManager.initSessionStore切换.
 */
@SuppressWarnings("rawtypes")
public class SessionStoreTest {

	@BeforeClass
	public static void setUp() throws Exception {
		start();
		// Deletes leftover session keys so the exists checks reflect only this run.
		try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
			for (String key : jedis.keys("biztest_sid_*")) {
				jedis.del(key);
			}
		}
	}

	@Test
	public void onlineOperatorsAndKickOverBothStores() throws Exception {
		try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
			for (String store : new String[] { "CacheSessionStore", "RedisSessionStore" }) {
				useStore(store);
				Client first = new Client().login("btop1", "123456");
				Client second = new Client().login("btop2", "123456");
				// The key exists only in the Redis round.
				assertEquals(store.startsWith("Redis"), jedis.exists("biztest_sid_" + first.sid));

				// 列出其他在线操作员(不含自己), 可按机构过滤
				List<Map> online = second.ok("kjdp_getOnlineOp");
				Map op = find(online, "btop1");
				assertEquals(store, "BT01", op.get("ORG_CODE"));
				assertEquals("测试一部", op.get("ORG_NAME"));
				assertEquals("127.0.0.1", op.get("LOGIN_IP"));
				assertNull(find(online, "btop2"));
				// The org filter BT02,BT03 excludes btop1, whose org is BT01.
				assertNull(find(second.ok("kjdp_getOnlineOp", "ORG_CODE", "BT02,BT03"), "btop1"));

				second.ok("kjdp_exitOp", "OP_CODE", "btop1");
				// Kicking removes both the Redis key and the first client's session.
				assertFalse(jedis.exists("biztest_sid_" + first.sid));
				assertEquals(ServiceMessages.NO_SESSION_REQUEST.getMsgCode(), code(first.call("kjdp_getSessionInfo")));
				assertNull(find(second.ok("kjdp_getOnlineOp"), "btop1"));
				// A second kick of the same operator fails, since no session is left.
				assertEquals(BizAtomMessages.BIZ_ATOM_FAIL_MSG.getMsgCode(), code(second.call("kjdp_exitOp", "OP_CODE", "btop1")));
				// Logs out btop2 so the next round starts without its session.
				second.ok("kjdp_opLogout");
			}
		} finally {
			// Restores the default store even when an assertion fails, because the store lives in
			// the web application's shared instance.
			useStore("CacheSessionStore");
		}
	}

	private static void useStore(String store) throws Exception {
		// Reflection through the web application's class loader reaches the manager instance that
		// actually serves requests.
		Class<?> manager = webapp.getClassLoader().loadClass("com.fennovik.kjdp.web.core.KjdpSessionManager");
		manager.getMethod("initSessionStore", String.class).invoke(manager.getMethod("getInstance").invoke(null),
				"com.fennovik.kjdp.web.core." + store);
	}

	private static Map find(List<Map> online, String opCode) {
		for (Map op : online) {
			if (opCode.equals(op.get("OP_CODE"))) {
				return op;
			}
		}
		return null;
	}
}
