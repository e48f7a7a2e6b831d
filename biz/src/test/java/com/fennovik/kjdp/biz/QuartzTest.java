/*
 * Tests the scheduler in two ways. BizInitializingBean is run directly in the test JVM, with
 * settings supplied through PropertyConfigurer, under its own instance name. The web application's
 * scheduler is driven through the job, job-data and cron-trigger services. cleanUp runs both
 * before and after the tests, so biztest jobs, log rows and scheduler-state rows left by an
 * earlier run don't affect the checks. Execution is observed through DataJob, whose result is
 * written to QRTZ_JOB_LOG.
 */
package com.fennovik.kjdp.biz;

import static com.fennovik.kjdp.biz.BizTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fennovik.kjdp.biz.bean.BizInitializingBean;
import com.fennovik.kjdp.biz.support.BizAtomMessages;
import com.fennovik.kjdp.core.atom.InnerAtomMessages;
import com.fennovik.kjdp.core.config.PropertyConfigurer;
import com.fennovik.kjdp.core.support.param.DataTypeHandlerFactory;
import com.fennovik.kjdp.quartz.KjdpSchedulerFactory;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.quartz.impl.jdbcjobstore.JobStoreTX;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

/**
 * 定时任务. BizInitializingBean按kjdp.scheduler.*启动集群的JDBC存储Quartz, destroy关闭; web应用中的调度器
 * (BizTestSupport写入的配置, 日志水平all)经/kjdp_rest的十二个atom管理任务, 参数与cron触发器.
 */
@SuppressWarnings("rawtypes")
public class QuartzTest {

	/**
	 * Binary name with '$' because the nested DataJob is loaded by class name; it must match that
	 * class.
	 */
	private static final String JOB = "com.fennovik.kjdp.biz.QuartzTest$DataJob";

	/**
	 * Logged in once in setUp and also used by cleanUp, so setUp must log in before calling
	 * cleanUp.
	 */
	private static Client client;

	/** 测试任务: 结果为任务参数biztestKey的值(QRTZ_JOB_LOG的EXEC_MESSAGE) */
	public static class DataJob implements Job {
		@Override
		public void execute(JobExecutionContext context) {
			// The merged map includes the job's detail data, so the "v1" stored under biztestKey
			// through kjdp_addJobData becomes the result that the log row records.
			context.setResult(context.getMergedJobDataMap().getString("biztestKey"));
		}
	}

	@BeforeClass
	public static void setUp() throws Exception {
		start();
		client = new Client().login("btop1", "123456");
		cleanUp();
	}

	@AfterClass
	public static void cleanUp() throws Exception {
		// Uses call rather than ok, so deleting a job that doesn't exist returns a code instead of
		// failing setup.
		client.call("kjdp_deleteJobDetail", "JOB_NAME", "biztestJob", "JOB_GROUP", "biztest");
		sql("DELETE FROM QRTZ_JOB_LOG WHERE JOB_GROUP = 'biztest'");
		// 关闭的集群节点的签到行Quartz不删除
		sql("DELETE FROM QRTZ_SCHEDULER_STATE WHERE SCHED_NAME = 'biztestScheduler'");
	}

	/** 本JVM中以BizInitializingBean启动(另一调度器名, 与web应用的调度器互不相干) */
	@Test
	public void initStartsClusteredSchedulerAndDestroyStopsIt() throws Exception {
		// Settings must be loaded before init reads them.
		configure(settings());
		BizInitializingBean bean = init();
		Scheduler scheduler = KjdpSchedulerFactory.getScheduler();
		try {
			assertTrue(scheduler.isStarted());
			assertTrue(scheduler.getMetaData().isJobStoreClustered());
			assertEquals(JobStoreTX.class, scheduler.getMetaData().getJobStoreClass());
			// Exactly one state row for biztestDirect shows that the clustered node checked in to
			// the shared database.
			assertEquals(1, query("SELECT 1 FROM QRTZ_SCHEDULER_STATE WHERE SCHED_NAME = 'biztestDirect'").size());
		} finally {
			// Runs in finally so the scheduler is shut down even when an assertion fails; the
			// state and lock rows it created are then deleted so the next run starts clean.
			bean.destroy();
			sql("DELETE FROM QRTZ_SCHEDULER_STATE WHERE SCHED_NAME = 'biztestDirect'");
			sql("DELETE FROM QRTZ_LOCKS WHERE SCHED_NAME = 'biztestDirect'");
		}
		assertTrue(scheduler.isShutdown());
	}

	/** 缺少整数配置时getInt抛出NumberFormatException, 调度器不启动 */
	@Test
	public void missingSchedulerSettingFailsInit() throws Exception {
		Properties settings = settings();
		// A blank value instead of 1 makes init throw before any scheduler starts.
		settings.setProperty("kjdp.scheduler.threadCount", "");
		configure(settings);
		try {
			init();
			fail();
		} catch (NumberFormatException e) {
			// expected
		}
	}

	@Test
	public void jobsDataAndCronTriggers() throws Exception {
		// An unknown job class is refused with the atom failure code and nothing is stored, so the
		// next add with the same name succeeds.
		Map unknownClass = client.call("kjdp_addJobDetail", "JOB_NAME", "biztestJob", "JOB_GROUP", "biztest", "DESCRIPTION", "d",
				"JOB_CLASS_NAME", "com.fennovik.kjdp.biz.NoSuchJob");
		assertEquals(BizAtomMessages.BIZ_ATOM_FAIL_MSG.getMsgCode(), code(unknownClass));
		client.ok("kjdp_addJobDetail", "JOB_NAME", "biztestJob", "JOB_GROUP", "biztest", "DESCRIPTION", "测试任务", "JOB_CLASS_NAME", JOB);
		Map job = client.ok("kjdp_queryAllJobs", "JOB_NAME", "biztest").get(0);
		assertEquals("测试任务", job.get("DESCRIPTION"));
		assertEquals(JOB, job.get("JOB_CLASS_NAME"));

		client.ok("kjdp_addJobData", "JOB_NAME", "biztestJob", "JOB_GROUP", "biztest", "JOB_DATA_KEY", "biztestKey", "JOB_DATA_VALUE", "v1");
		assertEquals("v1", client.ok("kjdp_getJobData", "JOB_NAME", "biztestJob", "JOB_GROUP", "biztest").get(0).get("JOB_DATA_VALUE"));

		// 未知任务的参数: atom的失败信息
		for (String service : new String[] { "kjdp_getJobData", "kjdp_addJobData", "kjdp_deleteJobData" }) {
			Map none = client.call(service, "JOB_NAME", "biztestNone", "JOB_GROUP", "biztest", "JOB_DATA_KEY", "k", "JOB_DATA_VALUE", "v");
			assertEquals(text(none), BizAtomMessages.BIZ_ATOM_FAIL_MSG.getMsgCode(), code(none));
		}

		// 未知任务: atom的失败信息; 错误的cron表达式: atom调用失败(atom调用器), 信息中有该表达式
		Map unknownJob = client.call("kjdp_addCronTrigger", "TRIGGER_NAME", "biztestTrigger", "TRIGGER_GROUP", "biztest", "DESCRIPTION", "d",
				"CRON_EXPRESSION", "0 0 0 1 1 ? 2099", "JOB_NAME", "biztestNone", "JOB_GROUP", "biztest");
		// Two failures give different codes: the unknown job gives the atom's failure code, while
		// the bad cron gives the invoker's ATOM_FAIL with the expression in the text.
		assertEquals(text(unknownJob), BizAtomMessages.BIZ_ATOM_FAIL_MSG.getMsgCode(), code(unknownJob));
		Map badCron = client.call("kjdp_addCronTrigger", "TRIGGER_NAME", "biztestTrigger", "TRIGGER_GROUP", "biztest", "DESCRIPTION", "d",
				"CRON_EXPRESSION", "not a cron", "JOB_NAME", "biztestJob", "JOB_GROUP", "biztest");
		assertEquals(text(badCron), InnerAtomMessages.ATOM_FAIL.getMsgCode(), code(badCron));
		assertTrue(text(badCron), text(badCron).contains("not a cron"));
		// Year 2099 keeps the trigger from firing during the test, so NEXT_FIRE_TIME reads
		// 20990101 00:00:00 and PREV_FIRE_TIME is empty.
		client.ok("kjdp_addCronTrigger", "TRIGGER_NAME", "biztestTrigger", "TRIGGER_GROUP", "biztest", "DESCRIPTION", "每年",
				"CRON_EXPRESSION", "0 0 0 1 1 ? 2099", "JOB_NAME", "biztestJob", "JOB_GROUP", "biztest");
		Map trigger = trigger();
		assertEquals("biztestJob", trigger.get("JOB_NAME"));
		assertEquals("", trigger.get("PREV_FIRE_TIME"));
		assertEquals("20990101 00:00:00", trigger.get("NEXT_FIRE_TIME"));
		// State reads "1" after adding, "2" after pausing and "1" again after resuming.
		assertEquals("1", trigger.get("TRIGGER_STATE"));
		client.ok("kjdp_pauseCronTrigger", "TRIGGER_NAME", "biztestTrigger", "TRIGGER_GROUP", "biztest");
		assertEquals("2", trigger().get("TRIGGER_STATE"));
		client.ok("kjdp_resumeCronTrigger", "TRIGGER_NAME", "biztestTrigger", "TRIGGER_GROUP", "biztest");
		assertEquals("1", trigger().get("TRIGGER_STATE"));

		// 立即执行: 任务读到其参数, 日志插件记一行
		client.ok("kjdp_triggerJob", "JOB_NAME", "biztestJob", "JOB_GROUP", "biztest");
		List<Map<String, Object>> log = null;
		// Polls up to 100 times, 100 ms apart (about 10 s), until a log row appears; if none
		// appears, log stays empty and get(0) throws.
		for (int i = 0; i < 100 && (log = query("SELECT EXEC_MESSAGE FROM QRTZ_JOB_LOG WHERE JOB_GROUP = 'biztest'")).isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertEquals("v1", log.get(0).get("EXEC_MESSAGE"));

		// Tears down in order: data, then trigger, then job, checking after each step that the
		// query comes back empty.
		client.ok("kjdp_deleteJobData", "JOB_NAME", "biztestJob", "JOB_GROUP", "biztest", "JOB_DATA_KEY", "biztestKey");
		assertTrue(client.ok("kjdp_getJobData", "JOB_NAME", "biztestJob", "JOB_GROUP", "biztest").isEmpty());
		client.ok("kjdp_deleteCronTrigger", "TRIGGER_NAME", "biztestTrigger", "TRIGGER_GROUP", "biztest");
		assertTrue(client.ok("kjdp_queryCronTriggers", "TRIGGER_GROUP", "biztest").isEmpty());
		client.ok("kjdp_deleteJobDetail", "JOB_NAME", "biztestJob", "JOB_GROUP", "biztest");
		assertTrue(client.ok("kjdp_queryAllJobs", "JOB_GROUP", "biztest").isEmpty());
	}

	/**
	 * Asserts exactly one match, so the state checks read the trigger just created.
	 */
	private static Map trigger() throws Exception {
		List<Map> triggers = client.ok("kjdp_queryCronTriggers", "TRIGGER_NAME", "biztestTrigger", "TRIGGER_GROUP", "biztest");
		assertEquals(1, triggers.size());
		return triggers.get(0);
	}

	/** init先注册数据类型dict, 一个JVM中只能注册一次: 先去掉前一次注册的 */
	private static BizInitializingBean init() throws Exception {
		// handlerMap is static, hence get(null); both tests that call init pass through this
		// removal.
		Field handlers = DataTypeHandlerFactory.class.getDeclaredField("handlerMap");
		handlers.setAccessible(true);
		((Map) handlers.get(null)).remove("dict");
		BizInitializingBean bean = new BizInitializingBean();
		bean.init();
		return bean;
	}

	private static Properties settings() {
		Properties settings = new Properties();
		// Alternating key/value pairs; the instance name biztestDirect keeps this scheduler apart
		// from the web application's, and logLvl is off.
		String[] pairs = { "kjdp.scheduler.dataSource", "kjdp", "kjdp.scheduler.instanceName", "biztestDirect", "kjdp.scheduler.initialSize", "1",
				"kjdp.scheduler.maxActive", "2", "kjdp.scheduler.threadCount", "1", "kjdp.scheduler.threadPriority", "5", "kjdp.scheduler.logLvl", "off",
				"jdbc.kjdp.url", DB_URL, "jdbc.kjdp.driverClassName", "org.postgresql.Driver", "jdbc.kjdp.username", "postgres",
				"jdbc.kjdp.validationQuery", "SELECT 1", "kjdp.activiti.dataSource", "kjdp" };
		// Reads two entries per step, a key at the even index and its value next, so the array
		// length must be even.
		for (int i = 0; i < pairs.length; i += 2) {
			settings.setProperty(pairs[i], pairs[i + 1]);
		}
		return settings;
	}

	/** 本JVM中PropertyConfigurer的配置, 如Spring启动时加载的conf/*.properties */
	static void configure(Properties settings) {
		PropertyConfigurer configurer = new PropertyConfigurer();
		configurer.setProperties(settings);
		// An empty bean factory is enough here, since only loading the settings is needed.
		configurer.postProcessBeanFactory(new DefaultListableBeanFactory());
	}
}
