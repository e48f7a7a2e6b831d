/*
 * Holds the settings for one scheduler: instance and data source names, JDBC connection and pool
 * settings, worker thread count and priority, log level and plugins. It is filled through setters
 * and read by KjdpSchedulerFactory.initialize. Until set, the int fields stay 0 and the other
 * fields stay null, except plugins, which starts as an empty list.
 */
package com.fennovik.kjdp.quartz.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 定时任务配置模型.
 * 
 * 由{@link com.fennovik.kjdp.quartz.KjdpSchedulerFactory#initialize(QuartzConfig)}读取。
 */
public class QuartzConfig {
	
	//调度器实例名
	private String instanceName;
	
	//数据源名
	private String dataSourceName;
	
	/**
	 * JDBC settings for the data source; the same fields appear as setters on
	 * DruidConnectionProvider.
	 */
	private String url;
	
	private String driverClassName;
	
	private String username;
	
	private String password;
	
	//连接池初始连接数
	private int initialSize;
	
	//连接池最大连接数
	private int maxActive;
	
	/**
	 * Query the connection pool runs to check that a connection is still usable.
	 */
	private String validationQuery;
	
	//线程数
	private int threadCount;
	
	//线程优先级
	private int threadPriority;
	
	//日志水平
	private LogLvl logLvl;
	
	//插件
	private List<QuartzPlugin> plugins = new ArrayList<QuartzPlugin>();

	public String getInstanceName() {
		return instanceName;
	}

	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
	}

	public String getDataSourceName() {
		return dataSourceName;
	}

	public void setDataSourceName(String dataSourceName) {
		this.dataSourceName = dataSourceName;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDriverClassName() {
		return driverClassName;
	}

	public void setDriverClassName(String driverClassName) {
		this.driverClassName = driverClassName;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getInitialSize() {
		return initialSize;
	}

	public void setInitialSize(int initialSize) {
		this.initialSize = initialSize;
	}

	public int getMaxActive() {
		return maxActive;
	}

	public void setMaxActive(int maxActive) {
		this.maxActive = maxActive;
	}

	public String getValidationQuery() {
		return validationQuery;
	}

	public void setValidationQuery(String validationQuery) {
		this.validationQuery = validationQuery;
	}

	public int getThreadCount() {
		return threadCount;
	}

	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}

	public int getThreadPriority() {
		return threadPriority;
	}

	public void setThreadPriority(int threadPriority) {
		this.threadPriority = threadPriority;
	}

	public LogLvl getLogLvl() {
		return logLvl;
	}

	public void setLogLvl(LogLvl logLvl) {
		this.logLvl = logLvl;
	}

	/**
	 * 添加插件.
	 * 
	 * @param plugin
	 */
	public void addPlugin(QuartzPlugin plugin) {
		// Appends in call order without checking for duplicates.
		plugins.add(plugin);
	}

	/**
	 * @return 插件列表, 不为null
	 */
	public List<QuartzPlugin> getPlugins() {
		// Returns the list itself, not a copy, so changes made through it reach this config.
		return plugins;
	}

}
