/*
 * Runs the Cassandra-backed services against a live Cassandra through the shared Spring context,
 * using the cassandraCluster bean for direct checks. The tests cover session and keyspace lookup,
 * an insert, select, update and delete round trip, and a reload after the mapper file is edited on
 * disk. They also cover the error answers. Rows with codes T9_A and T9_B are deleted before and
 * after the class so a run never sees leftovers.
 */
package com.fennovik.kjdp.core;

import static com.fennovik.kjdp.core.CoreTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.datastax.driver.core.Session;
import com.fennovik.kjdp.commons.utils.FileUtils;
import com.fennovik.kjdp.core.config.cassandra.CassandraCluster;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 随代码发布的Cassandra配置(conf/cassandra.properties, conf/cassandra, bex_type 18的系统参数服务)
 * 在真实的Cassandra上(.ci/cassandra/cassandra.sh start, 127.0.0.1:9042, 已执行app/cql/kjdp.cql).
 */
public class CassandraBexTest {

	/**
	 * Each call passes this comma-separated list to call, which sets it as the context's invoke
	 * services.
	 */
	private static final String SERVICES = "kjdp_cassParamList,kjdp_cassParamAdd,kjdp_cassParamModify,kjdp_cassParamRemove,"
			+ "core_cassAliasSelect,core_cassEmptyAttr1,core_cassNoKeyspace,core_cassBadDelete,core_cassCount";

	private static CassandraCluster cluster;

	@BeforeClass
	public static void load() throws Exception {
		// The bean is fetched after context() has loaded Spring.
		cluster = (CassandraCluster) context().getBean("cassandraCluster");
		// clean also runs here, before any test, to remove rows that an earlier interrupted run
		// left behind.
		clean();
	}

	@AfterClass
	public static void clean() {
		// Uses the cluster's default session. The IN list covers both test codes.
		cluster.getSession().execute("DELETE FROM sys_param WHERE param_code IN ('T9_A', 'T9_B')");
	}

	/** keyspace与别名共用一个session, 读入mybatis-cassandra.xml; close结束session与集群 */
	@Test
	public void clusterConnectsKeyspacesAndCloses() {
		assertEquals("kjdp", cluster.getDefaultKeySpace());
		// assertSame shows that the alias main and the keyspace kjdp resolve to one Session
		// object.
		assertSame(cluster.getSession("kjdp"), cluster.getSession("main"));
		assertEquals("kjdp", cluster.getSession("main").getLoggedKeyspace());
		assertTrue(cluster.getConfiguration().hasStatement("cassandra.sysParam.select"));

		// A second instance, created with the no-arg constructor, is closed here. The checks show
		// that close ends both the session it handed out and that session's Cluster.
		CassandraCluster other = new CassandraCluster();
		Session session = other.getSession("main");
		other.close();
		assertTrue(session.isClosed());
		assertTrue(session.getCluster().isClosed());
	}

	/** 增删改查; 列名为大写, 带引号、?、$、\的值原样返回; attr2为别名或空(默认keyspace) */
	@Test
	public void insertSelectUpdateDelete() {
		// The Java literal holds quotes, a question mark, a dollar reference and a backslash
		// followed by n. Escaping or placeholder handling anywhere on the path would change it,
		// and the round trip must return it unchanged.
		String name = "O'Brien? 'x' $1 \\n";
		assertOk(call(SERVICES, req("service", "kjdp_cassParamAdd", "PARAM_CODE", "T9_A", "PARAM_NAME", name, "PARAM_VALUE", "a?")));
		List<Map<String, Object>> rows = rows(call(SERVICES, req("service", "kjdp_cassParamList", "PARAM_CODE", "T9_A")), 0, 0);
		assertEquals(1, rows.size());
		assertEquals(name, rows.get(0).get("PARAM_NAME"));
		assertEquals("a?", rows.get(0).get("PARAM_VALUE"));

		assertOk(call(SERVICES, req("service", "kjdp_cassParamModify", "PARAM_CODE", "T9_A", "PARAM_NAME", "n", "PARAM_VALUE", "it's")));
		// Reads back through core_cassAliasSelect. The key PARAM_CODE comes back upper-cased.
		rows = rows(call(SERVICES, req("service", "core_cassAliasSelect", "PARAM_CODE", "T9_A")), 0, 0);
		assertEquals("it's", rows.get(0).get("PARAM_VALUE"));
		assertEquals("T9_A", rows.get(0).get("PARAM_CODE"));

		assertOk(call(SERVICES, req("service", "kjdp_cassParamRemove", "PARAM_CODE", "T9_A")));
		// After the delete, the first result set is present but empty.
		assertTrue(rows(call(SERVICES, req("service", "kjdp_cassParamList", "PARAM_CODE", "T9_A")), 0, 0).isEmpty());
	}

	/** 修改映射文件后新语句同时进入CassandraCluster与CassandraBexInvoker, 还原后消失 */
	@Test
	public void changedMapperFileIsReloaded() throws Exception {
		File file = FileUtils.getFile("conf/cassandra/mapper/kjdp-sysParam.xml");
		String original = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		// Appends a select before the closing tag. Its lower-case alias rs_rows is read back as
		// RS_ROWS below, which shows that column names are upper-cased.
		write(file, original.replace("</mapper>", "<select id=\"test_count\">SELECT COUNT(*) AS rs_rows FROM sys_param</select></mapper>"));
		try {
			// await polls for up to 10 seconds while the file change is picked up.
			assertTrue(await(() -> cluster.getConfiguration().hasStatement("cassandra.sysParam.test_count")));
			// Ensures that the table holds at least one row to count.
			assertOk(call(SERVICES, req("service", "kjdp_cassParamAdd", "PARAM_CODE", "T9_B", "PARAM_NAME", "b")));
			Map<String, Object> row = rows(call(SERVICES, req("service", "core_cassCount")), 0, 0).get(0);
			assertNotNull(row.get("RS_ROWS"));
			assertFalse("0".equals(row.get("RS_ROWS")));
		} finally {
			// Restores the file in finally so a failed assertion does not leave the extra
			// statement in the shipped mapper.
			write(file, original);
		}
		// Reloading the restored file must remove the statement again.
		assertTrue(await(() -> !cluster.getConfiguration().hasStatement("cassandra.sysParam.test_count")));
	}

	/** attr1为空, 未知keyspace, 执行失败的语句 */
	@Test
	public void errors() {
		Map<String, Object> hdr = header(call(SERVICES, req("service", "core_cassEmptyAttr1")), 0);
		assertEquals("21800", hdr.get("MSG_CODE"));
		assertEquals("bex配置[core_cassEmptyAttr1Bex]错误,attr1属性不能为空.", hdr.get("MSG_TEXT"));

		hdr = header(call(SERVICES, req("service", "core_cassNoKeyspace")), 0);
		// Only the text is asserted here, which names the keyspace that was asked for.
		assertEquals("business调用失败,错误信息:[获取session失败, 没有获取到keyspace[nosuch]对应的连接.].", hdr.get("MSG_TEXT"));

		hdr = header(call(SERVICES, req("service", "core_cassBadDelete")), 0);
		assertEquals("21805", hdr.get("MSG_CODE"));
		// Only the prefix is fixed; the text after it comes from the Cassandra error.
		assertTrue(String.valueOf(hdr.get("MSG_TEXT")), String.valueOf(hdr.get("MSG_TEXT")).startsWith("cassandra异常,异常信息:[Invalid null value"));
	}

	private static void assertOk(Map<String, Object> answer) {
		// The full answer is the failure message.
		assertEquals(answer.toString(), "0", header(answer, 0).get("MSG_CODE"));
	}

	private static void write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
