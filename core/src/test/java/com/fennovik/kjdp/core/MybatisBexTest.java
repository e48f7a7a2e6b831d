/*
 * Tests the MyBatis system-parameter services on PostgreSQL using rows whose codes start with T4_.
 * Class setup inserts 25 rows, and the tests query them with paging and counting and run add,
 * modify and remove. clean deletes the rows both before and after the class. Every call passes
 * SERVICES as the allowed service list, so each service used must be named there.
 */
package com.fennovik.kjdp.core;

import static com.fennovik.kjdp.core.CoreTestSupport.*;
import static org.junit.Assert.assertEquals;

import com.fennovik.kjdp.core.config.jdbc.JdbcDataSources;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * MyBatis bex(随代码发布的系统参数服务与语句)在PostgreSQL上的查询、分页、增删改与错误信息.
 */
public class MybatisBexTest {

	private static final String SERVICES = "kjdp_sysParamQuery,kjdp_sysParamList,kjdp_sysParamAdd,kjdp_sysParamModify,kjdp_sysParamRemove";

	/** 准备T4_00..T4_24共25行(一次调用多个新增请求) */
	@BeforeClass
	public static void prepare() throws Exception {
		context();
		// Deletes leftovers from an earlier run so that the 25 inserts do not hit existing codes.
		clean();
		Map[] adds = new Map[25];
		for (int i = 0; i < adds.length; i++) {
			// %02d pads to two digits, giving T4_00 to T4_24, so the prefix T4_1 later matches
			// only T4_10 to T4_19.
			adds[i] = req("service", "kjdp_sysParamAdd", "PARAM_CODE", String.format("T4_%02d", i), "PARAM_NAME", "参数" + i);
		}
		for (Map<String, Object> answer : answers(call(SERVICES, adds))) {
			// answer.toString() is the failure message, so a failed insert shows its whole answer.
			assertEquals(answer.toString(), "0", ((Map) answer.get("ANS_MSG_HDR")).get("MSG_CODE"));
		}
	}

	@AfterClass
	public static void clean() throws Exception {
		JdbcDataSources dataSources = (JdbcDataSources) context().getBean("jdbcDataSources");
		try (Connection conn = dataSources.getDefaultDataSource().getConnection()) {
			// _ is a LIKE wildcard, so it is escaped with ! to match the literal prefix T4_ only.
			conn.createStatement().executeUpdate("DELETE FROM KJDP_SYS_PARAM WHERE PARAM_CODE LIKE 'T4!_%' ESCAPE '!'");
		}
	}

	/** page_mode 1: 第3页(每页10行)从第21行起, DATA_ROWS取自select_COUNT的RS_ROWS */
	@Test
	public void pagedSelect() {
		Map<String, Object> ans = call(SERVICES, req("service", "kjdp_sysParamQuery", "PARAM_CODE", "T4_", "PAGE_NUM", "3", "PAGE_SIZE", "10"));
		List<Map<String, Object>> rows = rows(ans, 0, 0);
		// Page 3 at 10 per page skips 20 rows, leaving T4_20 to T4_24, 5 rows, while DATA_ROWS
		// still counts all 25.
		assertEquals(5, rows.size());
		assertEquals("T4_20", rows.get(0).get("PARAM_CODE"));
		assertEquals(25, header(ans, 0).get("DATA_ROWS"));
		// 缺省PAGE_NUM=1, PAGE_SIZE=10
		assertEquals("T4_00", rows(call(SERVICES, req("service", "kjdp_sysParamQuery", "PARAM_CODE", "T4_")), 0, 0).get(0).get("PARAM_CODE"));
	}

	/** page_mode 2: 不分页, 仍计数 */
	@Test
	public void selectWithCount() {
		Map<String, Object> ans = call(SERVICES, req("service", "kjdp_sysParamList", "PARAM_CODE", "T4_1"));
		// T4_1 matches T4_10 to T4_19, 10 rows, since no row is coded T4_1 itself.
		assertEquals(10, rows(ans, 0, 0).size());
		assertEquals("参数10", rows(ans, 0, 0).get(0).get("PARAM_NAME"));
		assertEquals(10, header(ans, 0).get("DATA_ROWS"));
	}

	@Test
	public void insertUpdateDeleteGiveRows() {
		assertEquals(1, rows(call(SERVICES, req("service", "kjdp_sysParamAdd", "PARAM_CODE", "T4_X", "PARAM_NAME", "x")), 0, 0).get(0).get("ROWS"));
		Map<String, Object> hdr = header(call(SERVICES, req("service", "kjdp_sysParamAdd", "PARAM_CODE", "T4_X", "PARAM_NAME", "x")), 0);
		// A second insert of T4_X comes back as MSG_CODE 20405 with a message in the header, not
		// as an exception.
		assertEquals("20405", hdr.get("MSG_CODE"));
		assertEquals("数据记录已存在.", hdr.get("MSG_TEXT"));
		assertEquals(1, rows(call(SERVICES, req("service", "kjdp_sysParamModify", "PARAM_CODE", "T4_X", "PARAM_NAME", "y", "PARAM_VALUE", "v")), 0, 0).get(0).get("ROWS"));
		assertEquals("v", rows(call(SERVICES, req("service", "kjdp_sysParamList", "PARAM_CODE", "T4_X")), 0, 0).get(0).get("PARAM_VALUE"));
		// Modifying a code that does not exist is not an error; it reports 0 rows.
		assertEquals(0, rows(call(SERVICES, req("service", "kjdp_sysParamModify", "PARAM_CODE", "T4_NONE", "PARAM_NAME", "y")), 0, 0).get(0).get("ROWS"));
		// Removing T4_X last leaves the 25 rows that the paging counts expect.
		assertEquals(1, rows(call(SERVICES, req("service", "kjdp_sysParamRemove", "PARAM_CODE", "T4_X")), 0, 0).get(0).get("ROWS"));
	}
}
