/*
 * Shared by the core tests. context() starts a KcbpStandInServer on each of three ports and then
 * loads spring.xml once per JVM, guarded by synchronized and the static field. call wraps each
 * request map in the entry program's JSON shape, sets the allowed services on the ServiceContext
 * and parses the JSON answer. header, rows and answers pick parts out of that answer, and await
 * polls a condition for asynchronous effects such as file reloads.
 */
package com.fennovik.kjdp.core;

import com.fennovik.kcbpcli.KcbpStandInServer;
import com.fennovik.kjdp.commons.utils.CollectionUtils;
import com.fennovik.kjdp.commons.utils.JsonUtils;
import com.fennovik.kjdp.core.context.ServiceContext;
import com.fennovik.kjdp.core.service.ServiceFactory;

import java.net.BindException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * 测试共用: 先在kcxp/kesb配置所指的端口启动KCBP替代中间件, 再如程序一样加载随代码发布的
 * APP_INF/spring/spring.xml(测试构建把 ../app 放入 target/test-classes), 整个测试只加载一次.
 * conf/cassandra.properties所指的Cassandra(127.0.0.1:9042)须已由 .ci/cassandra/cassandra.sh start 启动,
 * 否则cassandraCluster连接失败, Spring文件加载失败.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class CoreTestSupport {

	/** kcxp.kcxp1, kesb.kesb1, kesb.kesb2 的端口 */
	public static final int[] KCBP_PORTS = { 21000, 21001, 21002 };

	// Keyed by port so stopKcbp can stop the server started on that port.
	private static final Map<Integer, KcbpStandInServer> KCBP = new HashMap<>();

	private static ClassPathXmlApplicationContext context;

	public static synchronized ClassPathXmlApplicationContext context() throws Exception {
		// If loading throws, context stays null.
		if (null == context) {
			for (int port : KCBP_PORTS) {
				startKcbp(port);
			}
			context = new ClassPathXmlApplicationContext("APP_INF/spring/spring.xml");
		}
		return context;
	}

	/** 端口刚释放时可能短暂不能绑定, 重试至多5秒 */
	public static void startKcbp(int port) throws Exception {
		// Makes up to 51 attempts. The 51st BindException, at i == 50, is rethrown after 50 sleeps
		// of 100 ms, about 5 seconds.
		for (int i = 0;; i++) {
			try {
				KCBP.put(port, new KcbpStandInServer(port).start());
				return;
			} catch (BindException ex) {
				if (i == 50) {
					throw ex;
				}
				Thread.sleep(100);
			}
		}
	}

	public static void stopKcbp(int port) {
		// The port must have been started through startKcbp; otherwise remove returns null and the
		// stop call throws NullPointerException.
		KCBP.remove(port).stop();
	}

	/** 以入口程序的方式调用: 设置上下文中允许的服务, 再调用doService */
	public static Map<String, Object> call(String invokeServices, Map... requests) {
		// Set before doService so the call checks against this list.
		ServiceContext.getServiceContext().setInvokeServices(invokeServices);
		List<Map> reqList = new ArrayList<>();
		for (Map params : requests) {
			// Each request gets its own empty REQ_MSG_HDR. The requests keep their argument order
			// in REQUESTS.
			reqList.add(CollectionUtils.toMap("REQ_MSG_HDR", new HashMap<>(), "REQ_COMM_DATA", params));
		}
		String req = JsonUtils.stringify(CollectionUtils.toMap("REQUESTS", reqList));
		// doService takes and returns a JSON string.
		return JsonUtils.parseMap(ServiceFactory.getServiceInvoker().doService(req));
	}

	public static Map<String, Object> req(Object... pairs) {
		return CollectionUtils.toMap(pairs);
	}

	public static Map<String, Object> header(Map<String, Object> answer, int index) {
		// index selects the answer for the request at that position.
		return (Map<String, Object>) answers(answer).get(index).get("ANS_MSG_HDR");
	}

	public static List<Map<String, Object>> rows(Map<String, Object> answer, int index, int list) {
		// list selects one result set inside ANS_COMM_DATA.
		return ((List<List<Map<String, Object>>>) answers(answer).get(index).get("ANS_COMM_DATA")).get(list);
	}

	public static List<Map<String, Object>> answers(Map<String, Object> answer) {
		return (List<Map<String, Object>>) answer.get("ANSWERS");
	}

	/** 等待条件成立(文件监视等异步动作), 最多10秒 */
	public static boolean await(Callable<Boolean> condition) throws Exception {
		// Checks up to 100 times, 100 ms apart, with the first check before any sleep. It returns
		// false instead of throwing so the caller asserts, and exceptions from the condition
		// propagate.
		for (int i = 0; i < 100; i++) {
			if (condition.call()) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}
}
