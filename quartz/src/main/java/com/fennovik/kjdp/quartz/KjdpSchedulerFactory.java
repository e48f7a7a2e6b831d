/*
 * Builds Quartz settings from a QuartzConfig, then creates and starts one scheduler held in a
 * static field for the whole process. The settings cover the thread pool, a clustered JDBC job
 * store and a named data source that Quartz opens through this package's Druid connection
 * provider. The built properties and the log level also stay in static fields, so
 * getDataSourceName and getLogLvl can serve other classes. QuartzLogPlugin reads getLogLvl while
 * the scheduler is being built.
 */
package com.fennovik.kjdp.quartz;

import com.fennovik.kjdp.commons.utils.LogUtils;
import com.fennovik.kjdp.commons.utils.ObjectUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.quartz.model.LogLvl;
import com.fennovik.kjdp.quartz.model.QuartzConfig;
import com.fennovik.kjdp.quartz.model.QuartzPlugin;
import com.fennovik.kjdp.quartz.support.JdbcDriverDelegate;

import java.util.List;
import java.util.Properties;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Kjdp定时任务调度工厂类.
 */
public class KjdpSchedulerFactory {
	
	private static Scheduler scheduler;
	
	private static final String PLUGIN_KEY_TPL = "org.quartz.plugin.{}.class";
	
	private static final String DATA_SOURCE_KEY_TPL = "org.quartz.dataSource.{}.{}";
	
	private static Properties config;
	
	private static LogLvl logLvl;
	
	/**
	 * 私有化构造方法.
	 */
    private KjdpSchedulerFactory() {
    }
	
	/**
	 * 初始化.
	 * 
	 * @param quartzConfig
	 * @throws SchedulerException
	 */
	public static void initialize(QuartzConfig quartzConfig) throws SchedulerException {
		// Once a scheduler exists, later calls log a warning and ignore their new config entirely.
		if(!ObjectUtils.isNull(scheduler)) {
			LogUtils.warn("quartz scheduler已经初始化.");
			return;
		}
		Properties properties = new Properties();
		properties.put("org.quartz.scheduler.instanceName", quartzConfig.getInstanceName());
		// Numbers are turned into strings because Properties.getProperty returns null for
		// non-String values, so Quartz would not see them.
		properties.put("org.quartz.threadPool.threadCount", ObjectUtils.toString(quartzConfig.getThreadCount()));
		properties.put("org.quartz.threadPool.threadPriority", ObjectUtils.toString(quartzConfig.getThreadPriority()));
		properties.put("org.quartz.jobStore.dataSource", quartzConfig.getDataSourceName());
		// Quartz creates this provider class and hands it the remaining
		// org.quartz.dataSource.<name>.* keys set below.
		properties.put(StringUtils.format("org.quartz.dataSource.{}.connectionProvider.class", quartzConfig.getDataSourceName()), "com.fennovik.kjdp.quartz.support.DruidConnectionProvider");
		// For data source name "qz", this key becomes "org.quartz.dataSource.qz.instanceName".
		properties.put(getDatasourceKey(quartzConfig.getDataSourceName(), "instanceName"), quartzConfig.getInstanceName());
		properties.put(getDatasourceKey(quartzConfig.getDataSourceName(), "dataSourceName"), quartzConfig.getDataSourceName());
		properties.put(getDatasourceKey(quartzConfig.getDataSourceName(), "url"), quartzConfig.getUrl());
		properties.put(getDatasourceKey(quartzConfig.getDataSourceName(), "driverClassName"), quartzConfig.getDriverClassName());
		properties.put(getDatasourceKey(quartzConfig.getDataSourceName(), "username"), quartzConfig.getUsername());
		properties.put(getDatasourceKey(quartzConfig.getDataSourceName(), "password"), quartzConfig.getPassword());
		properties.put(getDatasourceKey(quartzConfig.getDataSourceName(), "initialSize"), ObjectUtils.toString(quartzConfig.getInitialSize()));
		properties.put(getDatasourceKey(quartzConfig.getDataSourceName(), "maxActive"), ObjectUtils.toString(quartzConfig.getMaxActive()));
		properties.put(getDatasourceKey(quartzConfig.getDataSourceName(), "validationQuery"), quartzConfig.getValidationQuery());
		// AUTO makes Quartz take the instance id from the generator class set below. A clustered
		// store needs a distinct id on each node.
		properties.put("org.quartz.scheduler.instanceId", "AUTO");
		properties.put("org.quartz.scheduler.skipUpdateCheck", "true");
		properties.put("org.quartz.jobStore.misfireThreshold", "10000");
		//org.quartz.jobStore.clusterCheckinInterval 节点监测状态的周期。
		properties.put("org.quartz.jobStore.clusterCheckinInterval", "15000");
		properties.put("org.quartz.jobStore.tablePrefix", "QRTZ_");
		// Clustered nodes share the QRTZ_ tables and check in every 15000 ms, as set above.
		properties.put("org.quartz.jobStore.isClustered", "true");
		properties.put("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
		properties.put("org.quartz.scheduler.instanceIdGenerator.class", "org.quartz.simpl.SimpleInstanceIdGenerator");
		properties.put("org.quartz.jobStore.class", "org.quartz.impl.jdbcjobstore.JobStoreTX");
		//驱动委托
		JdbcDriverDelegate delegate = JdbcDriverDelegate.getDelegate(quartzConfig.getDriverClassName());
		// The SQL dialect delegate is chosen from the JDBC driver class name.
		properties.put("org.quartz.jobStore.driverDelegateClass", delegate.getDriverDelegateClass());
		
		//插件
		quartzConfig.addPlugin(new QuartzPlugin("logPlugin", "com.fennovik.kjdp.quartz.plugin.QuartzLogPlugin"));
		List<QuartzPlugin> plugins = quartzConfig.getPlugins();
		for (QuartzPlugin quartzPlugin : plugins) {
			properties.put(getPluginKey(quartzPlugin.getName()), quartzPlugin.getKlass());
		}
		// This must be set before the scheduler is built, because QuartzLogPlugin.initialize reads
		// it while getScheduler runs.
		logLvl = quartzConfig.getLogLvl();
		
		config = properties;
		// If this throws, config and logLvl are already set but scheduler stays null, so a later
		// initialize call tries again.
		scheduler = new StdSchedulerFactory(properties).getScheduler();
		scheduler.start();
	}

	/**
	 * 获取scheduler.
	 * 
	 * @return Scheduler
	 */
	public static Scheduler getScheduler() {
		return scheduler;
	}

	/**
	 * Returns null before initialize has run; otherwise it returns the name stored under
	 * org.quartz.jobStore.dataSource.
	 */
	public static String getDataSourceName() {
		if(ObjectUtils.isNull(config)) {
			return null;
		}
		return config.getProperty("org.quartz.jobStore.dataSource");
	}

	public static LogLvl getLogLvl() {
		return logLvl;
	}

	/**
	 * For "logPlugin", the key is "org.quartz.plugin.logPlugin.class".
	 */
	private static String getPluginKey(String pluginName) {
		return StringUtils.format(PLUGIN_KEY_TPL, pluginName);
	}
	
	/**
	 * Fills both placeholders in order: ("qz", "url") gives "org.quartz.dataSource.qz.url".
	 */
	private static String getDatasourceKey(String dataSourceName, String dataSourceProp) {
		return StringUtils.format(DATA_SOURCE_KEY_TPL, dataSourceName, dataSourceProp);
	}

}
