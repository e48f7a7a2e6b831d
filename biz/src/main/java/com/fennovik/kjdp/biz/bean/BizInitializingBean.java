/*
 * Performs application-wide startup and shutdown for the business layer. init runs three steps in
 * a fixed order: registering the "dict" parameter type handler, connecting to a service registry
 * and starting discoverers when register.type is set, and starting Quartz from properties when
 * kjdp.scheduler.dataSource is set. destroy only shuts the scheduler down. Every setting comes
 * from PropertyConfigurer, so it must be loaded before init is called.
 */
package com.fennovik.kjdp.biz.bean;

import com.fennovik.kjdp.biz.support.param.DictParamHandler;
import com.fennovik.kjdp.commons.utils.LogUtils;
import com.fennovik.kjdp.commons.utils.ObjectUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.core.config.PropertyConfigurer;
import com.fennovik.kjdp.core.support.param.DataTypeHandlerFactory;
import com.fennovik.kjdp.quartz.KjdpSchedulerFactory;
import com.fennovik.kjdp.quartz.model.LogLvl;
import com.fennovik.kjdp.quartz.model.QuartzConfig;
import com.fennovik.kjdp.quartz.model.QuartzPlugin;
import com.fennovik.kjdp.register.RegisterFactory;
import com.fennovik.kjdp.register.discovery.discoverer.DiscovererManager;
import com.fennovik.kjdp.register.discovery.discoverer.impl.ApplicationDiscoverer;
import com.fennovik.kjdp.register.discovery.discoverer.impl.ClusterDiscoverer;
import com.fennovik.kjdp.register.discovery.discoverer.impl.ServiceConfDiscoverer;
import com.fennovik.kjdp.register.discovery.discoverer.impl.ServiceDiscoverer;
import com.fennovik.kjdp.register.discovery.discoverer.impl.TransportDiscoverer;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;

public class BizInitializingBean{
	
	public BizInitializingBean(){
		
	}
	
	/**
	 * A SchedulerException from Quartz startup propagates after the handler and registry steps
	 * have already taken effect.
	 */
	public void init() throws SchedulerException{
		initDataTypeHandler();
		initRegister();
		initQuartz();
	}
	
	public void destroy(){
		destroyQuartz();
	}
	
	private void initDataTypeHandler(){
		// Maps the data type name "dict" to DictParamHandler in the shared DataTypeHandlerFactory
		// registry.
		DataTypeHandlerFactory.registerDataTypeHandler("dict", new DictParamHandler());
	}
	
	private void initRegister(){
		String registerType = PropertyConfigurer.getString("register.type");
		// Without register.type no registry client is created and none of the discoverers run.
		if(StringUtils.isEmpty(registerType)){
			return;
		}
		
		// The client name and the config must be set before initRegister. The config always comes
		// from the register.zookeeper property group, whatever type is named.
		RegisterFactory.setClientName(registerType);
		RegisterFactory.setConfig(PropertyConfigurer.getConfigs("register.zookeeper"));
		RegisterFactory.initRegister();
		
		// Discoverers are handed to DiscovererManager only after the registry is initialized:
		// services, applications, clusters, transports and service configurations.
		DiscovererManager.discover(new ServiceDiscoverer());
		DiscovererManager.discover(new ApplicationDiscoverer());
		DiscovererManager.discover(new ClusterDiscoverer());
		DiscovererManager.discover(new TransportDiscoverer());
		DiscovererManager.discover(new ServiceConfDiscoverer());
	}
	
	private void initQuartz() throws SchedulerException{
		String dataSource = PropertyConfigurer.getString("kjdp.scheduler.dataSource");
		if(StringUtils.isEmpty(dataSource)){
			return;
		}
		
		QuartzConfig config = new QuartzConfig();
		config.setInstanceName(PropertyConfigurer.getString("kjdp.scheduler.instanceName"));
		config.setDataSourceName(dataSource);
		// The scheduler's JDBC settings come from the jdbc.<name>.* properties of that same data
		// source. For example, kjdp.scheduler.dataSource=quartz reads the URL from
		// jdbc.quartz.url.
		config.setUrl(PropertyConfigurer.getString("jdbc."+dataSource+".url"));
		config.setDriverClassName(PropertyConfigurer.getString("jdbc."+dataSource+".driverClassName"));
		config.setUsername(PropertyConfigurer.getString("jdbc."+dataSource+".username"));
		config.setPassword(PropertyConfigurer.getString("jdbc."+dataSource+".password"));
		config.setInitialSize(PropertyConfigurer.getInt("kjdp.scheduler.initialSize"));
		config.setMaxActive(PropertyConfigurer.getInt("kjdp.scheduler.maxActive"));
		config.setValidationQuery(PropertyConfigurer.getString("jdbc."+dataSource+".validationQuery"));
		config.setThreadCount(PropertyConfigurer.getInt("kjdp.scheduler.threadCount"));
		config.setThreadPriority(PropertyConfigurer.getInt("kjdp.scheduler.threadPriority"));
		// The value is upper-cased before LogLvl.valueOf, so the property's case does not matter.
		// A value that matches no constant makes valueOf throw IllegalArgumentException.
		config.setLogLvl(LogLvl.valueOf(PropertyConfigurer.getString("kjdp.scheduler.logLvl").toUpperCase()));
		String[] plugins = PropertyConfigurer.getStringArray("kjdp.scheduler.plugins");
		// Each name in kjdp.scheduler.plugins becomes a plugin whose class is read from
		// kjdp.scheduler.<name>.class. For example, "history" reads kjdp.scheduler.history.class.
		for(String plugin : plugins){
			QuartzPlugin quartzPlugin = new QuartzPlugin(plugin, PropertyConfigurer.getString("kjdp.scheduler."+plugin+".class"));
			config.addPlugin(quartzPlugin);
		}
		
		KjdpSchedulerFactory.initialize(config);
	}
	
	private void destroyQuartz(){
		try{
			Scheduler scheduler = KjdpSchedulerFactory.getScheduler();
			if(!ObjectUtils.isNull(scheduler)){
				// shutdown(true) waits for executing jobs to complete before returning.
				scheduler.shutdown(true);
			}
		}catch(SchedulerException e){
			// The exception is logged rather than rethrown, so the caller's shutdown continues.
			LogUtils.error(e);
		}
	}

}
