/*
 * Keeps one Activiti process engine in a static field, built by initialize from an ActivitiConfig
 * and shared by the whole program. The service getters all read that field directly, so initialize
 * must run first. Before that, getProcessEngine returns null and every other getter throws
 * NullPointerException. The engine is the only state here, and nothing in this class shuts it down
 * or replaces it.
 */
package com.fennovik.kjdp.activiti;

import com.fennovik.kjdp.activiti.model.ActivitiConfig;
import com.fennovik.kjdp.commons.utils.LogUtils;
import com.fennovik.kjdp.commons.utils.ObjectUtils;

import org.activiti.engine.FormService;
import org.activiti.engine.HistoryService;
import org.activiti.engine.IdentityService;
import org.activiti.engine.ManagementService;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.ProcessEngineConfiguration;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;

public class ProcessEngineFactory {
	/**
	 * Assigned only after buildProcessEngine returns, so if building throws, the field stays null
	 * and a later initialize call can try again.
	 */
	private static ProcessEngine processEngine;

	/**
	 * Builds the shared process engine from the given configuration. Uses the
	 * configured data source if present, otherwise the JDBC settings. Later
	 * calls only log a warning.
	 */
	public static void initialize(ActivitiConfig activitiConfig) {
		if (!ObjectUtils.isNull(processEngine)) {
			LogUtils.warn("processEngine已经初始化.");
			return;
		}
		ProcessEngineConfiguration configuration = ProcessEngineConfiguration
				.createStandaloneProcessEngineConfiguration();
		// A non-null data source is handed over whole, and the URL, driver, username and password
		// are then never read.
		if (ObjectUtils.isNull(activitiConfig.getDataSource())) {
			configuration.setJdbcUrl(activitiConfig.getUrl())
					.setJdbcDriver(activitiConfig.getDriverClassName())
					.setJdbcUsername(activitiConfig.getUsername())
					.setJdbcPassword(activitiConfig.getPassword());
		} else {
			configuration.setDataSource(activitiConfig.getDataSource());
		}
		// The remaining options apply on both connection paths, each copied from the config
		// unchanged. buildProcessEngine connects to the database and applies the configured schema
		// update mode.
		processEngine = configuration
				.setDatabaseSchemaUpdate(activitiConfig
						.getDatabaseSchemaUpdate())
				.setDbIdentityUsed(activitiConfig.isDbIdentityUsed())
				.setDbHistoryUsed(activitiConfig.isDbHistoryUsed())
				.setAsyncExecutorActivate(
						activitiConfig.isAsyncExecutorActivate())
				.setAsyncFailedJobWaitTime(
						activitiConfig.getAsyncFailedJobWaitTime())
				.setDatabaseTablePrefix(activitiConfig.getDatabaseTablePrefix())
				.setHistory(activitiConfig.getHistory())
				.setLockTimeAsyncJobWaitTime(
						activitiConfig.getLockTimeAsyncJobWaitTime())
				.setCreateDiagramOnDeploy(
						activitiConfig.isCreateDiagramOnDeploy())
				.buildProcessEngine();
	}

	public static ProcessEngine getProcessEngine() {
		return processEngine;
	}

	/**
	 * Like the other service getters, this dereferences the engine without a null check.
	 */
	public static RepositoryService getRepositoryService() {
		return processEngine.getRepositoryService();
	}

	public static RuntimeService getRuntimeService() {
		return processEngine.getRuntimeService();
	}
	
	public static FormService getFormService() {
		return processEngine.getFormService();
	}
	
	public static IdentityService getIdentityService() {
		return processEngine.getIdentityService();
	}
	
	public static TaskService getTaskService() {
		return processEngine.getTaskService();
	}
	
	public static HistoryService getHistoryService() {
		return processEngine.getHistoryService();
	}

	public static ManagementService getManagementService() {
		return processEngine.getManagementService();
	}
}
