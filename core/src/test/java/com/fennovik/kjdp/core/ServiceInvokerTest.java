/*
 * Tests the service invoker from ServiceFactory through the call helper. The helper's first
 * argument is the list of services the context allows, followed by one request map per request,
 * and the answer holds one header and result sets per request. The cases cover single and parallel
 * requests, refused requests, parameter checks and defaults declared in TestAtoms,
 * result_position, and interceptor order.
 */
package com.fennovik.kjdp.core;

import static com.fennovik.kjdp.core.CoreTestSupport.*;
import static org.junit.Assert.assertEquals;

import com.fennovik.kjdp.commons.utils.ReflectUtils;
import com.fennovik.kjdp.core.business.BusinessFactory;
import com.fennovik.kjdp.core.service.ServiceFactory;
import com.fennovik.kjdp.core.service.GenericServiceInvoker;
import com.fennovik.kjdp.core.business.GenericBusinessInvoker;

import java.util.Arrays;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * JSON服务请求经ServiceFactory.getServiceInvoker().doService得到应答; 及其依赖的参数、result_position、拦截器规则.
 */
public class ServiceInvokerTest {

	@BeforeClass
	public static void load() throws Exception {
		context();
	}

	@Test
	public void oneRequest() {
		Map<String, Object> ans = call("core_echo", req("service", "core_echo", "NAME", "kjdp"));
		assertEquals("0", header(ans, 0).get("MSG_CODE"));
		assertEquals("core_echo", header(ans, 0).get("SERVICE"));
		assertEquals("回显", header(ans, 0).get("SERVICE_NAME"));
		assertEquals(1, header(ans, 0).get("DATA_ROWS"));
		assertEquals("kjdp", rows(ans, 0, 0).get(0).get("NAME"));
	}

	/** 多个请求并行执行, 应答按请求顺序; 并行线程写结果不丢失 */
	@Test(timeout = 20000)
	public void severalRequestsAnsweredInOrder() {
		// The slow request sleeps 300 ms and comes first, so answers ordered by completion would
		// put it last; the failing request in the middle must not stop the other two.
		Map<String, Object> ans = call("core_echo,core_fail", req("service", "core_echo", "NAME", "slow", "WAIT", "300"),
				req("service", "core_fail"), req("service", "core_echo", "NAME", "fast"));
		assertEquals(3, answers(ans).size());
		assertEquals("slow", rows(ans, 0, 0).get(0).get("NAME"));
		assertEquals("core_fail", header(ans, 1).get("SERVICE"));
		assertEquals("fast", rows(ans, 2, 0).get(0).get("NAME"));

		// 64 requests check that no result is lost when many threads write results at once.
		Map[] many = new Map[64];
		for (int i = 0; i < many.length; i++) {
			many[i] = req("service", "core_echo", "NAME", "n" + i);
		}
		ans = call("core_echo", many);
		assertEquals(64, answers(ans).size());
		for (int i = 0; i < many.length; i++) {
			assertEquals("n" + i, rows(ans, i, 0).get(0).get("NAME"));
		}
	}

	@Test
	public void refusedRequests() {
		// 空请求列表
		assertEquals("10002", header(call("core_echo"), 0).get("MSG_CODE"));
		// 未配置的服务
		Map<String, Object> hdr = header(call("no_such", req("service", "no_such")), 0);
		assertEquals("10005", hdr.get("MSG_CODE"));
		assertEquals("service[no_such]配置没有找到.", hdr.get("MSG_TEXT"));
		// 不在上下文允许列表中的服务
		hdr = header(call("core_fail,kjdp_sysParamList", req("service", "core_echo", "NAME", "x")), 0);
		assertEquals("10004", hdr.get("MSG_CODE"));
		assertEquals("非法的service调用,请求的service[core_echo]没有在上下文中[core_fail,kjdp_sysParamList]包含.", hdr.get("MSG_TEXT"));
	}

	/** 必填参数缺失或超长(0x00-0xff之外的字符计为2) */
	@Test
	public void parameterMissingOrTooLong() {
		Map<String, Object> hdr = header(call("core_echo", req("service", "core_echo")), 0);
		assertEquals("10001", hdr.get("MSG_CODE"));
		assertEquals("service调用失败,错误信息:[必要参数[NAME]不能为空].", hdr.get("MSG_TEXT"));
		// Five characters, each outside 0x00-0xff and counted as 2, give a length of 10 against
		// the limit of 8 declared on NAME.
		hdr = header(call("core_echo", req("service", "core_echo", "NAME", "张三李四王")), 0);
		assertEquals("service调用失败,错误信息:[参数[NAME]长度[10]超过接口最大限制[8]].", hdr.get("MSG_TEXT"));
	}

	/** 缺省值按声明类型转换; datetime按日期时间解析后按format输出 */
	@Test
	public void parameterTypesAndDefaults() {
		Map<String, Object> row = rows(call("core_echo", req("service", "core_echo", "NAME", "a", "AT", "20240102 10:11:12")), 0, 0).get(0);
		// TIMES is not sent, so its default "2" is converted to Integer because its data_type is
		// int.
		assertEquals(2, row.get("TIMES"));
		assertEquals("Integer", row.get("TIMES_TYPE"));
		// AT is sent in compact form and returned with dashes and colons according to format 1.
		assertEquals("2024-01-02 10:11:12", row.get("AT"));
	}

	/** result_position把该业务的结果放到最前; 超出业务个数时拒绝 */
	@Test
	public void resultPosition() {
		Map<String, Object> ans = call("core_resultPosition", req("service", "core_resultPosition", "NAME", "a"));
		// The const atom's result set is moved to index 0, ahead of the echo result at index 1.
		assertEquals("const", rows(ans, 0, 0).get(0).get("SRC"));
		assertEquals("a", rows(ans, 0, 1).get(0).get("NAME"));
		Map<String, Object> hdr = header(call("core_badPosition", req("service", "core_badPosition", "NAME", "a")), 0);
		assertEquals("10006", hdr.get("MSG_CODE"));
	}

	/** 拦截器按配置的类名顺序执行, 调用前后都是同一顺序 */
	@Test
	public void interceptorOrder() throws Exception {
		GenericServiceInvoker serviceInvoker = (GenericServiceInvoker) ServiceFactory.getServiceInvoker();
		GenericBusinessInvoker businessInvoker = (GenericBusinessInvoker) BusinessFactory.getBusinessInvoker();
		// Second is listed before First, so the log shows the configured order, not declaration
		// order.
		String classes = RecordingInterceptors.Second.class.getName() + "," + RecordingInterceptors.First.class.getName();
		serviceInvoker.setServiceInterceptorClasses(classes);
		businessInvoker.setBexInterceptorClasses(classes);
		// CALLS is static and shared, so it is cleared just before the call.
		RecordingInterceptors.CALLS.clear();
		try {
			call("kjdp_sysParamList", req("service", "kjdp_sysParamList", "PARAM_CODE", "T4_NONE"));
		} finally {
			// The interceptor class lists are reset by reflection so the invokers shared with
			// other tests do not keep the lists built from the classes above.
			ReflectUtils.setFieldValue(serviceInvoker, "serviceInterceptorClassList", null);
			ReflectUtils.setFieldValue(businessInvoker, "bexInterceptorClassList", null);
		}
		// After-callbacks run in the same order as before-callbacks, not reversed, and the bex
		// callbacks fall inside the service ones.
		assertEquals(Arrays.asList("Second.service.before", "First.service.before", "Second.bex.before", "First.bex.before",
				"Second.bex.after", "First.bex.after", "Second.service.after", "First.service.after"), RecordingInterceptors.CALLS);
	}
}
