/*
 * Tests ActivitiBean and the model services. A bean built by bean() starts an engine on a named
 * JDBC data source, deploys a process and is destroyed. An unknown data source name fails init
 * with a fixed message. The shared Client adds, finds, pages, updates and deletes models through
 * /kjdp_rest. setUp starts the shared environment once and clears models whose key starts with
 * biztest, so the counts only see models from this run.
 */
package com.fennovik.kjdp.biz;

import static com.fennovik.kjdp.biz.BizTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fennovik.kjdp.activiti.ProcessEngineFactory;
import com.fennovik.kjdp.activiti.ProcessEngineUtils;
import com.fennovik.kjdp.activiti.model.ActivitiConfig;
import com.fennovik.kjdp.biz.bean.ActivitiBean;
import com.fennovik.kjdp.biz.support.BizAtomMessages;
import com.fennovik.kjdp.core.config.jdbc.JdbcDataSources;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.activiti.engine.ProcessEngine;
import org.activiti.engine.ProcessEngines;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.repository.ProcessDefinition;
import org.junit.BeforeClass;
import org.junit.Test;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * 流程. ActivitiBean按kjdp.activiti.dataSource以jdbc数据源启动引擎, 部署随代码发布的bpmn, destroy关闭;
 * web应用中的引擎(BizTestSupport写入的配置)经/kjdp_rest的四个模型atom.
 */
@SuppressWarnings("rawtypes")
public class ActivitiTest {

	private static Client client;

	@BeforeClass
	public static void setUp() throws Exception {
		start();
		client = new Client().login("btop1", "123456");
		// Without this, models left by an earlier run would make the two-row result below larger.
		sql("DELETE FROM ACT_RE_MODEL WHERE KEY_ LIKE 'biztest%'");
	}

	@Test
	public void beanBuildsEngineDeploysAndCloses() throws Exception {
		// kjdp is the only key in the data source map built by bean().
		ActivitiBean bean = bean("kjdp");
		bean.init();
		ProcessEngine engine = ProcessEngineFactory.getProcessEngine();
		// ProcessEngines is Activiti's static registry: the engine is listed after init and gone
		// after destroy, which shows that destroy closes it.
		assertTrue(ProcessEngines.getProcessEngines().containsValue(engine));
		RepositoryService repositoryService = ProcessEngineFactory.getRepositoryService();
		ProcessEngineUtils.deployProcess("biztest", "bpmn/kjdp.bpmn");
		ProcessDefinition definition = repositoryService.createProcessDefinitionQuery().processDefinitionKey("kjdpProcess").latestVersion().singleResult();
		// Deleted before the name check so a failing assertion does not leave the deployment
		// behind.
		repositoryService.deleteDeployment(definition.getDeploymentId(), true);
		assertEquals("kjdp流程", definition.getName());
		bean.destroy();
		assertFalse(ProcessEngines.getProcessEngines().containsValue(engine));
	}

	@Test
	public void unknownDataSourceFailsInit() throws Exception {
		try {
			// biztestNone matches no key of the one-entry map, so init must throw.
			bean("biztestNone").init();
			fail();
		} catch (RuntimeException e) {
			assertEquals("数据源名配置不正确，请检查配置。", e.getMessage());
		}
	}

	@Test
	public void modelAtoms() throws Exception {
		String a = (String) client.ok("kjdp_addActivitiModel", "MODEL_NAME", "biztest模型A", "MODEL_KEY", "biztestA", "MODEL_DESCRIPTION", "{}").get(0).get("MODEL_ID");
		client.ok("kjdp_addActivitiModel", "MODEL_NAME", "biztest模型B", "MODEL_KEY", "biztestB");
		Map model = client.ok("kjdp_getActivitiModel", "MODEL_KEY", "biztestA").get(0);
		assertEquals(a, model.get("MODEL_ID"));
		assertEquals("biztest模型A", model.get("MODEL_NAME"));
		assertEquals("{}", model.get("MODEL_DESCRIPTION"));
		// Both models added above have names containing test模型, and setUp removed other models
		// with a biztest key, so exactly two are expected.
		List<Map> both = client.ok("kjdp_getActivitiModel", "MODEL_NAME", "test模型");
		assertEquals(2, both.size());
		// With PAGE_SIZE 1 there are two pages; page 2 must hold one row that differs from the row
		// on page 1.
		List<Map> page2 = client.ok("kjdp_getActivitiModel", "MODEL_NAME", "test模型", "PAGE_NUM", 2, "PAGE_SIZE", 1);
		assertEquals(1, page2.size());
		assertNotEquals(client.ok("kjdp_getActivitiModel", "MODEL_NAME", "test模型", "PAGE_NUM", 1, "PAGE_SIZE", 1).get(0).get("MODEL_ID"),
				page2.get(0).get("MODEL_ID"));

		// Only MODEL_NAME is sent; the read that follows checks that the description is kept.
		client.ok("kjdp_updateActivitiModel", "MODEL_ID", a, "MODEL_NAME", "biztest模型C");
		model = client.ok("kjdp_getActivitiModel", "MODEL_KEY", "biztestA").get(0);
		assertEquals("biztest模型C", model.get("MODEL_NAME"));
		assertEquals("{}", model.get("MODEL_DESCRIPTION"));
		// An unknown MODEL_ID fails with code 30000.
		Map unknown = client.call("kjdp_updateActivitiModel", "MODEL_ID", "biztestNone", "MODEL_NAME", "x");
		assertEquals(BizAtomMessages.BIZ_ATOM_FAIL_MSG.getMsgCode(), code(unknown));

		// Deletes by the ids found through the name query, so the final query must come back
		// empty.
		for (Map row : both) {
			client.ok("kjdp_deleteActivitiModel", "MODEL_ID", row.get("MODEL_ID"));
		}
		assertTrue(client.ok("kjdp_getActivitiModel", "MODEL_NAME", "test模型").isEmpty());
	}

	/** 数据源kjdp为本机的测试库 */
	private static ActivitiBean bean(String dataSourceName) {
		Properties settings = new Properties();
		settings.setProperty("kjdp.activiti.dataSource", dataSourceName);
		QuartzTest.configure(settings);
		// PGSimpleDataSource opens a plain, unpooled connection to DB_URL on each getConnection.
		PGSimpleDataSource dataSource = new PGSimpleDataSource();
		dataSource.setURL(DB_URL);
		dataSource.setUser("postgres");
		JdbcDataSources dataSources = new JdbcDataSources();
		dataSources.setDataSourceMap(Collections.singletonMap("kjdp", dataSource));
		ActivitiConfig config = new ActivitiConfig();
		// true lets the engine create or update its tables when init starts it.
		config.setDatabaseSchemaUpdate("true");
		ActivitiBean bean = new ActivitiBean();
		bean.setActivitiConfig(config);
		bean.setDataSources(dataSources);
		return bean;
	}
}
