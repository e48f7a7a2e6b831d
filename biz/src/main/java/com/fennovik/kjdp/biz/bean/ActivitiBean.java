/*
 * Starts and stops the Activiti process engine around a bean lifecycle. init reads the data source
 * name from the kjdp.activiti.dataSource property, looks it up in the injected JdbcDataSources,
 * hands it to the injected ActivitiConfig and initializes ProcessEngineFactory. destroy closes the
 * engine that factory returns, if there is one. Both collaborators must be set through the setters
 * before init runs.
 */
package com.fennovik.kjdp.biz.bean;

import com.fennovik.kjdp.activiti.ProcessEngineFactory;
import com.fennovik.kjdp.activiti.model.ActivitiConfig;
import com.fennovik.kjdp.commons.utils.ObjectUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.core.config.PropertyConfigurer;
import com.fennovik.kjdp.core.config.jdbc.JdbcDataSources;

import javax.sql.DataSource;

import org.activiti.engine.ProcessEngine;

public class ActivitiBean {
	
	private ActivitiConfig activitiConfig;
	
	private JdbcDataSources dataSources;
	
	
	public void init(){
		String dataSourceName = PropertyConfigurer.getString("kjdp.activiti.dataSource");
		// An empty name skips engine setup silently rather than failing startup.
		if(StringUtils.isEmpty(dataSourceName)){
			return;
		}
		
		DataSource dataSource = dataSources.getDataSource(dataSourceName);
		// If the lookup finds nothing, startup fails here instead of building an engine without a
		// database.
		if(ObjectUtils.isNull(dataSource)){
			throw new RuntimeException("数据源名配置不正确，请检查配置。");
		}
		
		activitiConfig.setDataSource(dataSource);
		ProcessEngineFactory.initialize(activitiConfig);
	}
	
	public void destroy(){
		ProcessEngine processEngine = ProcessEngineFactory.getProcessEngine();
		if(!ObjectUtils.isNull(processEngine)){
			processEngine.close();
		}
	}

	public ActivitiConfig getActivitiConfig() {
		return activitiConfig;
	}

	public void setActivitiConfig(ActivitiConfig activitiConfig) {
		this.activitiConfig = activitiConfig;
	}
	
	public JdbcDataSources getDataSources() {
		return dataSources;
	}

	public void setDataSources(JdbcDataSources dataSources) {
		this.dataSources = dataSources;
	}
}
