/*
 * Tests RedisUtils reads, writes, patterns and expiry against the local Redis from the shipped
 * configuration. It also tests that a client with a password fails on a server that never answers
 * instead of waiting forever. All keys carry PREFIX, and clean deletes only those keys, before and
 * after the class.
 */
package com.fennovik.kjdp.core;

import static com.fennovik.kjdp.core.CoreTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fennovik.kjdp.commons.utils.CollectionUtils;
import com.fennovik.kjdp.core.redis.RedisClient;
import com.fennovik.kjdp.core.redis.RedisClientFactory;
import com.fennovik.kjdp.core.redis.RedisGenericClient;
import com.fennovik.kjdp.core.utils.RedisUtils;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.exceptions.JedisConnectionException;

/**
 * RedisClientFactory按发布的redis.properties(standalone, 本机Redis)创建客户端; RedisUtils的读写.
 */
public class RedisTest {

	private static final String PREFIX = "kjdp:test:core:";

	@BeforeClass
	public static void load() throws Exception {
		context();
		// Removes keys left by an earlier failed run, so keys() below returns exactly the two keys
		// set here.
		clean();
	}

	@AfterClass
	public static void clean() {
		for (String key : RedisUtils.keys(PREFIX + "*")) {
			RedisUtils.remove(key);
		}
	}

	@Test
	public void redisUtilsAgainstLocalRedis() throws Exception {
		assertNotNull(RedisClientFactory.getRedisClient());
		Map<String, Object> value = CollectionUtils.toMap("ID", 7, "NAME", "对象");
		// A map stored with set comes back equal from get.
		assertEquals("OK", RedisUtils.set(PREFIX + "obj", value));
		assertEquals(value, RedisUtils.get(PREFIX + "obj"));
		RedisUtils.setString(PREFIX + "str", "text");
		assertEquals("text", RedisUtils.getString(PREFIX + "str"));

		// These are glob patterns: * matches any suffix, so ob* and st* each pick one key.
		assertEquals(new HashSet<>(Arrays.asList(PREFIX + "obj", PREFIX + "str")), RedisUtils.keys(PREFIX + "*"));
		assertEquals(value, RedisUtils.values(PREFIX + "ob*").get(PREFIX + "obj"));
		assertEquals("text", RedisUtils.valuesString(PREFIX + "st*").get(PREFIX + "str"));

		// expire returns 1 for an existing key; just after setting 100, the remaining TTL must be
		// above 90.
		assertEquals(Long.valueOf(1), RedisUtils.expire(PREFIX + "str", 100));
		assertTrue(RedisUtils.ttl(PREFIX + "str") > 90);
		// A 200 ms lifetime with a 400 ms sleep leaves margin for expiry, after which get returns
		// null.
		RedisUtils.set(PREFIX + "short", "v", 200, TimeUnit.MILLISECONDS);
		assertTrue(RedisUtils.exists(PREFIX + "short"));
		Thread.sleep(400);
		assertFalse(RedisUtils.exists(PREFIX + "short"));
		assertNull(RedisUtils.get(PREFIX + "short"));

		// remove returns how many keys it deleted, 1 here.
		assertEquals(Long.valueOf(1), RedisUtils.remove(PREFIX + "obj"));
		assertFalse(RedisUtils.exists(PREFIX + "obj"));
	}

	/** 带密码的客户端: 不应答的服务器在超时后报错, 不会一直等待 */
	@Test(timeout = 20000)
	public void passwordClientTimesOutOnSilentServer() throws Exception {
		// Port 0 lets the system pick a free port. The listening socket completes the TCP connect
		// through its backlog of 50 but never replies, so the client can only fail by timing out.
		// The 20 second test timeout fails the run if it waits without limit.
		try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			RedisClient client = new RedisGenericClient("127.0.0.1", silent.getLocalPort(), "pw", new JedisPoolConfig());
			client.get(PREFIX + "x");
			// fail throws an AssertionError, which the catch below does not take, so a call that
			// returns normally fails the test.
			fail("不应答的服务器应使调用失败");
		} catch (JedisConnectionException e) {
			// expected
		}
	}
}
