/*
 * Carries every setting that ProcessEngineFactory.initialize copies into the engine configuration:
 * either JDBC connection fields or a DataSource, plus schema, identity, history, async-job and
 * deployment options. Fields are plain mutable values with defaults, so a caller only sets what
 * differs. All settings must be in place before initialize reads them, since the engine is built
 * once and later changes have no effect.
 */
package com.fennovik.kjdp.activiti.model;

import javax.sql.DataSource;

public class ActivitiConfig {
	/**
	 * Read only when dataSource is null; together with driverClassName, username and password it
	 * forms the JDBC connection.
	 */
	private String url;
	private String driverClassName;
	private String username;
	private String password;
	/**
	 * When non-null it wins, and the four JDBC fields are ignored.
	 */
	private DataSource dataSource;
	/**
	 * <pre>
	 * DB_SCHEMA_UPDATE_FALSE
	 * DB_SCHEMA_UPDATE_CREATE_DROP
	 * DB_SCHEMA_UPDATE_TRUE
	 * </pre>
	 */
	private String databaseSchemaUpdate = "false";
	/**
	 * Forwarded to setDbIdentityUsed; it defaults to false, while history use below defaults to
	 * true.
	 */
	private boolean isDbIdentityUsed = false;
	private boolean isDbHistoryUsed = true;
	/**
	 * Default true turns on the async executor when the engine is built.
	 */
	private boolean asyncExecutorActivate = true;
	/**
	 * History level name handed to setHistory as-is; the default is audit.
	 */
	private String history = "audit";
	/**
	 * This and asyncFailedJobWaitTime go unchanged to the engine's matching setters, and no range
	 * check happens here, so zero or negative values reach the engine.
	 */
	private int lockTimeAsyncJobWaitTime = 60;
	private int asyncFailedJobWaitTime = 10;
	private String databaseTablePrefix = "";
	/**
	 * Default true asks the engine to generate a diagram at deploy time, which also applies to
	 * deployments made through ProcessEngineUtils.deployProcess.
	 */
	private boolean isCreateDiagramOnDeploy = true;
	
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
	
	public String getDatabaseSchemaUpdate() {
		return databaseSchemaUpdate;
	}
	
	public void setDatabaseSchemaUpdate(String databaseSchemaUpdate) {
		this.databaseSchemaUpdate = databaseSchemaUpdate;
	}
	
	public DataSource getDataSource() {
		return dataSource;
	}
	
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}
	
	public boolean isDbIdentityUsed() {
		return isDbIdentityUsed;
	}
	
	public void setIsDbIdentityUsed(boolean isDbIdentityUsed) {
		this.isDbIdentityUsed = isDbIdentityUsed;
	}
	
	public boolean isDbHistoryUsed() {
		return isDbHistoryUsed;
	}
	
	public void setIsDbHistoryUsed(boolean isDbHistoryUsed) {
		this.isDbHistoryUsed = isDbHistoryUsed;
	}
	
	public boolean isAsyncExecutorActivate() {
		return asyncExecutorActivate;
	}
	
	public void setAsyncExecutorActivate(boolean asyncExecutorActivate) {
		this.asyncExecutorActivate = asyncExecutorActivate;
	}
	
	public String getHistory() {
		return history;
	}
	
	public void setHistory(String history) {
		this.history = history;
	}
	
	public int getLockTimeAsyncJobWaitTime() {
		return lockTimeAsyncJobWaitTime;
	}
	
	public void setLockTimeAsyncJobWaitTime(int lockTimeAsyncJobWaitTime) {
		this.lockTimeAsyncJobWaitTime = lockTimeAsyncJobWaitTime;
	}
	
	public int getAsyncFailedJobWaitTime() {
		return asyncFailedJobWaitTime;
	}
	
	public void setAsyncFailedJobWaitTime(int asyncFailedJobWaitTime) {
		this.asyncFailedJobWaitTime = asyncFailedJobWaitTime;
	}
	
	public String getDatabaseTablePrefix() {
		return databaseTablePrefix;
	}
	
	public void setDatabaseTablePrefix(String databaseTablePrefix) {
		this.databaseTablePrefix = databaseTablePrefix;
	}
	
	public boolean isCreateDiagramOnDeploy() {
		return isCreateDiagramOnDeploy;
	}
	
	public void setIsCreateDiagramOnDeploy(boolean isCreateDiagramOnDeploy) {
		this.isCreateDiagramOnDeploy = isCreateDiagramOnDeploy;
	}
}
