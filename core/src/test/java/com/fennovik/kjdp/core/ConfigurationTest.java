/*
 * Uses the shared context to check that encrypted properties are decrypted and that encrypt()
 * values are written back encrypted. It also checks that the bex, service and view XML is loaded,
 * and that edited bex and MyBatis files are reloaded. Tests that edit shipped files restore them
 * in finally and then wait for the added entry to disappear, so they rely on the running context
 * picking up file changes within await's 10 seconds.
 */
package com.fennovik.kjdp.core;

import static com.fennovik.kjdp.core.CoreTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fennovik.kjdp.commons.crypto.CryptoAES;
import com.fennovik.kjdp.commons.utils.FileUtils;
import com.fennovik.kjdp.core.config.PropertyConfigurer;
import com.fennovik.kjdp.core.config.ResourcesConfigurer;
import com.fennovik.kjdp.core.config.view.ViewConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

/**
 * properties解密与encrypt()回写, bex/service/view配置加载, dynamicLoad下bex与MyBatis文件的重新加载.
 */
public class ConfigurationTest {

	@BeforeClass
	public static void load() throws Exception {
		context();
	}

	/** 发布的jdbc.properties中密码为密文, 加载后为明文且文件不被改写 */
	@Test
	public void decryptKeysAreDecrypted() throws Exception {
		assertEquals("postgres", PropertyConfigurer.getString("jdbc.kjdp.password"));
		assertEquals("kcbp", PropertyConfigurer.getString("kesb.kesb2.password"));
		// The shipped file must still contain the encrypted line after loading.
		assertTrue(read(FileUtils.getFile("conf/jdbc.properties")).contains("jdbc.kjdp.password=vwA+p6RNUv1dQqY9WB1ANN=="));
	}

	/** encrypt(明文)按明文使用并加密回写; 回写会改动文件, 故用conf下临时文件kjdptest.properties */
	@Test
	public void encryptValuesAreWrittenBackEncrypted() throws Exception {
		File file = new File(FileUtils.getFile("conf"), "kjdptest.properties");
		// Only secret is listed in decryptKeys. kjdptest.other therefore keeps its encrypt(stays)
		// text unchanged, and the spaces around = on the secret line survive the write-back.
		Files.write(file.toPath(), ("kjdptest.decryptKeys=secret\nkjdptest.secret = encrypt(s3cr3t)\nkjdptest.other=encrypt(stays)\n")
				.getBytes(StandardCharsets.UTF_8));
		try {
			// A fresh configurer loads the properties and then processes an empty bean factory.
			// The static getString below sees the result.
			PropertyConfigurer configurer = new PropertyConfigurer();
			configurer.loadProperties();
			configurer.postProcessBeanFactory(new DefaultListableBeanFactory());
			assertEquals("s3cr3t", PropertyConfigurer.getString("kjdptest.secret"));
			List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
			assertTrue(lines.get(1).startsWith("kjdptest.secret = "));
			// Decrypting the written value with CryptoAES proves that it is the ciphertext of
			// s3cr3t.
			assertEquals("s3cr3t", CryptoAES.getInstance().decrypt(lines.get(1).substring("kjdptest.secret = ".length())));
			assertEquals("kjdptest.other=encrypt(stays)", lines.get(2));
		} finally {
			// Deleted in finally so later loads never see the kjdptest keys.
			file.delete();
		}
	}

	@Test
	public void xmlConfigurationIsLoaded() {
		assertEquals("kjdp.sysParam.select", ResourcesConfigurer.getBexConfig("kjdp_sysParamSelectBex").getAttr1());
		assertEquals(1, ResourcesConfigurer.getBexConfig("kjdp_sysParamSelectBex").getPageMode());
		assertEquals(3, ResourcesConfigurer.getBexConfig("kjdp_sysParamSelectBex").getOutputParams().size());
		assertEquals("系统参数分页查询", ResourcesConfigurer.getServiceConfig("kjdp_sysParamQuery").getServiceName());
		assertEquals(3, ResourcesConfigurer.getServiceConfig("kjdp_sysParamQuery").getInputParams().size());
		ViewConfig view = ResourcesConfigurer.getViewConfig("kjdp_sysParam");
		assertEquals("kjdp/sysParam.html", view.get("render"));
		assertEquals("kjdp_sysParamQuery", view.get("query"));
		// View entries are read by key. columns is a list of maps, and the first column's editor
		// marks required as the string "true".
		List<Map<String, Object>> columns = view.get("columns");
		assertEquals("true", ((Map) columns.get(0).get("editor")).get("required"));
	}

	/** 修改bex文件后新增的bex生效, 还原后消失 */
	@Test
	public void changedBexFileIsReloaded() throws Exception {
		File file = FileUtils.getFile("conf/bexConf/core-test-bex.xml");
		String original = read(file);
		// Adds a type 4 bex with no body just before the closing tag.
		write(file, original.replace("</bexes>", "<bex bex_code=\"core_reloadBex\" bex_name=\"重新加载\" bex_type=\"4\"/></bexes>"));
		try {
			assertTrue(await(() -> null != ResourcesConfigurer.getBexConfig("core_reloadBex")));
			// The reload must keep the other configurations, such as service core_echo.
			assertNotNull(ResourcesConfigurer.getServiceConfig("core_echo"));
		} finally {
			write(file, original);
		}
		assertTrue(await(() -> null == ResourcesConfigurer.getBexConfig("core_reloadBex")));
	}

	/** 修改MyBatis映射文件后新语句生效; 该语句有错, 应答为语句错误信息 */
	@Test
	public void changedMybatisFileIsReloaded() throws Exception {
		// Statement ids are namespace plus id, so test_bad is registered as
		// kjdp.sysParam.test_bad.
		SqlSessionFactory factory = (SqlSessionFactory) context().getBean("kjdpSqlSessionFactory");
		File file = FileUtils.getFile("conf/jdbc/mapper/kjdp-sysParam.xml");
		String original = read(file);
		// Selects a column that does not exist, so the statement loads but fails when executed.
		write(file, original.replace("</mapper>", "<select id=\"test_bad\" resultType=\"jdbcMap\">SELECT NO_SUCH_COLUMN FROM KJDP_SYS_PARAM</select></mapper>"));
		try {
			assertTrue(await(() -> factory.getConfiguration().hasStatement("kjdp.sysParam.test_bad")));
			Map<String, Object> hdr = header(call("core_badStatement", req("service", "core_badStatement")), 0);
			assertEquals("20406", hdr.get("MSG_CODE"));
			// The answer carries a fixed text, not the database's own message.
			assertEquals("数据库异常,异常信息:[脚本执行异常].", hdr.get("MSG_TEXT"));
		} finally {
			write(file, original);
		}
		assertTrue(await(() -> !factory.getConfiguration().hasStatement("kjdp.sysParam.test_bad")));
		// After the removal, the file's other statements must still be registered.
		assertFalse(factory.getConfiguration().getMappedStatementNames().isEmpty());
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static void write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
