/*
 * Tests the KCXP and KESB bex paths against stub middleware. They cover the configured kcxpPools
 * and kesbPools beans, and the routing and default parameters that the stub echoes back. They also
 * cover a pool halting when its middleware port stops and recovering through scan, on-demand
 * connections in a pool with no minimum, and KESB falling back to its second pool. Each test that
 * stops a port restarts it in finally, so later tests find the middleware up. The established
 * helper counts server-side connections on a port by reading the Linux /proc/net tables.
 */
package com.fennovik.kjdp.core;

import static com.fennovik.kjdp.core.CoreTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fennovik.kjdp.commons.utils.CollectionUtils;
import com.fennovik.kjdp.core.bex.kesb.KesbBexInvoker;
import com.fennovik.kjdp.core.config.kcxp.KcxpPools;
import com.fennovik.kjdp.core.config.kcxp.driver.KcxpDriver;
import com.fennovik.kjdp.core.config.kcxp.model.KcxpPoolProerties;
import com.fennovik.kjdp.core.config.kcxp.pool.KcxpPool;
import com.fennovik.kjdp.core.context.ServiceContext;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * KCXP/KESB bex经KCBP客户端替代与替代中间件(stubs/kcbpcli, 端口取自发布的kcxp/kesb配置).
 */
public class KcbpBexTest {

	private static KcxpPools kcxpPools;
	private static KcxpPools kesbPools;

	@BeforeClass
	public static void load() throws Exception {
		// Both beans are KcxpPools; the KESB pools use the same class under a separate bean name.
		kcxpPools = (KcxpPools) context().getBean("kcxpPools");
		kesbPools = (KcxpPools) context().getBean("kesbPools");
	}

	@Test
	public void poolsStart() {
		KcxpPool kcxp1 = kcxpPools.getKcxpPool(kcxpPools.getDefaultKcxpPoolName());
		assertEquals("kcxp1", kcxpPools.getDefaultKcxpPoolName());
		assertFalse(kcxp1.isPoolHalt());
		assertTrue(kcxp1.getPoolSize() >= 1);
		// The key set is compared as a list, so the keys must also come back in this order, kesb1
		// before kesb2.
		assertEquals(Arrays.asList("kesb1", "kesb2"), CollectionUtils.toList(kesbPools.keySet()));
		assertEquals("kesb1", kesbPools.getDefaultKcxpPoolName());
		assertFalse(kesbPools.getKcxpPool("kesb2").isPoolHalt());
	}

	/** 应答即上送的参数: 请求参数, kcxp.kcxp1.params的缺省参数, 功能号与路由前缀(attr1为 前缀.功能号) */
	@Test
	public void kcxpCallReturnsSentParameters() {
		// rows(answer, 0, 0) is the first result set of the first answer; the stub returns each
		// sent parameter as a column, so the pool defaults and the route appear beside ACCT.
		Map<String, Object> row = rows(call("core_kcxpEcho", req("service", "core_kcxpEcho", "ACCT", "1001")), 0, 0).get(0);
		assertEquals("1001", row.get("ACCT"));
		assertEquals("0", row.get("F_CHANNEL"));
		assertEquals("410301", row.get("FUNC_ID"));
		assertEquals("sys01", row.get("ROUTE"));
	}

	/** KESB: 前缀转换器给出路由前缀, 前缀kbss的缺省参数随调用上送 */
	@Test
	public void kesbPrefixRouting() throws Exception {
		((KesbBexInvoker) context().getBean("kesbBexInvoker")).setConverter(TestPrefixConverter.class.getName());
		// The converter reads P_NODE_ID from these common parameters, and the finally block
		// removes them so later tests run without a node.
		ServiceContext.getServiceContext().setCommonParams(CollectionUtils.toStringMap("P_NODE_ID", "01"));
		try {
			Map<String, Object> row = rows(call("core_kesbEcho", req("service", "core_kesbEcho", "ACCT", "1002")), 0, 0).get(0);
			assertEquals("kbss01", row.get("ROUTE"));
			assertEquals("410301", row.get("FUNC_ID"));
			assertEquals("0", row.get("F_CHANNEL"));
			assertEquals("1002", row.get("ACCT"));
		} finally {
			ServiceContext.getServiceContext().removeCommonParams();
		}
	}

	/** 中间件停止: 调用得到网络异常, 连接池暂停; 中间件恢复后扫描使连接池恢复 */
	@Test
	public void stoppedMiddlewareHaltsPoolAndReturnRecoversIt() throws Exception {
		KcxpPool pool = kcxpPools.getKcxpPool("kcxp1");
		// Port 21000 is the one kcxp1 reaches here, as the halt assertion below shows; stopping it
		// first makes the next call fail on the network.
		stopKcbp(21000);
		try {
			Map<String, Object> hdr = header(call("core_kcxpEcho", req("service", "core_kcxpEcho", "ACCT", "1")), 0);
			assertEquals("2054", hdr.get("MSG_CODE"));
			assertEquals("功能号[sys01.410301]执行失败, 网络异常！", hdr.get("MSG_TEXT"));
			assertTrue(pool.isPoolHalt());
		} finally {
			startKcbp(21000);
		}
		// scan is run by hand so the halted pool is probed as soon as the port is back.
		pool.scan();
		assertFalse(pool.isPoolHalt());
		// 扫描的测试连接随即断开: 重启的中间件上没有留下连接
		for (int i = 0; i < 50 && established(21000) > 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(0, established(21000));
		assertEquals("0", header(call("core_kcxpEcho", req("service", "core_kcxpEcho", "ACCT", "2")), 0).get("MSG_CODE"));
	}

	/** 最小连接数为0的连接池: 启动时不建连接, 取连接时再建 */
	@Test
	public void poolWithoutMinimumConnectsOnDemand() {
		KcxpPool kcxp1 = kcxpPools.getKcxpPool("kcxp1");
		KcxpPoolProerties properties = new KcxpPoolProerties();
		properties.setTimeout("30");
		properties.setMinPoolSize("0");
		properties.setMaxPoolSize("2");
		properties.setDelayTime("30");
		// This fresh pool, minimum 0 and maximum 2, borrows kcxp1's connect option so it reaches
		// the same stub; initSetUp runs only after all setters.
		KcxpPool pool = new KcxpPool();
		pool.setConnectOption(kcxp1.getConnectOption());
		pool.setKcxpPoolProerties(properties);
		pool.initSetUp();
		assertEquals(0, pool.getPoolSize());
		// getDriver opens the first connection on demand, raising the size from 0 to 1.
		KcxpDriver driver = (KcxpDriver) pool.getDriver();
		assertTrue(driver.isConnected());
		assertEquals(1, pool.getPoolSize());
		// The driver is released before clean, after which the size is back to 0.
		pool.release(driver);
		pool.clean();
		assertEquals(0, pool.getPoolSize());
	}

	/** KESB高可用: 主池的中间件停止时重试改用另一个池 */
	@Test
	public void kesbFallsBackToOtherPool() throws Exception {
		// Port 21001 serves kesb1 here; with it stopped the call still answers 0 because the retry
		// goes to kesb2, and only kesb1 halts.
		stopKcbp(21001);
		try {
			Map<String, Object> ans = call("core_kesbEcho", req("service", "core_kesbEcho", "ACCT", "1003"));
			assertEquals("0", header(ans, 0).get("MSG_CODE"));
			assertEquals("1003", rows(ans, 0, 0).get(0).get("ACCT"));
			assertTrue(kesbPools.getKcxpPool("kesb1").isPoolHalt());
			assertFalse(kesbPools.getKcxpPool("kesb2").isPoolHalt());
		} finally {
			startKcbp(21001);
		}
		// Scanning after the restart brings kesb1 back, so both pools run for the tests that
		// follow.
		kesbPools.getKcxpPool("kesb1").scan();
		assertFalse(kesbPools.getKcxpPool("kesb1").isPoolHalt());
	}

	/** 本机端口上已建立的TCP连接数(服务端一侧, /proc/net/tcp 与 tcp6) */
	private static long established(int port) throws Exception {
		// Ports appear in these tables as four upper-case hex digits, so 21000 becomes ":5208 ";
		// the colon ties the match to the port part of address:port.
		String local = String.format(":%04X ", port);
		long count = 0;
		for (String table : new String[] { "/proc/net/tcp", "/proc/net/tcp6" }) {
			// Column 1 is the local address:port and column 3 the state, where 01 means
			// ESTABLISHED; the header line fails both tests. Client sockets have the port only as
			// their remote end, so only server-side connections count.
			count += Files.readAllLines(Paths.get(table)).stream().map(line -> line.trim().split("\\s+"))
					.filter(cols -> cols.length > 3 && (cols[1] + " ").endsWith(local) && "01".equals(cols[3])).count();
		}
		return count;
	}
}
