/*
 * Turns a property-driven list of pool keys into Spring bean definitions before any bean is
 * created. For each key it reads connection and pool settings through PropertyConfigurer under a
 * prefix derived from poolsKeyConf, and rejects empty values for recognised properties that are
 * not nullable. It then registers a connection-option bean, an optional backup connection-option
 * bean, a pool-properties bean and a KcxpPool bean named after the key. Finally it wires the first
 * pool as the default, and all pools as a map, into the existing bean named by poolsBeanId.
 * setPoolsKeyConf must run before postProcessBeanFactory because it also derives confPrefix.
 */
package com.fennovik.kjdp.core.config.kcxp;

import com.fennovik.kcbpcli.tagKCBPConnectOptionEx;
import com.fennovik.kjdp.commons.utils.ArrayUtils;
import com.fennovik.kjdp.commons.utils.CollectionUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.core.config.PropertyConfigurer;
import com.fennovik.kjdp.core.config.kcxp.model.KcxpPoolProerties;
import com.fennovik.kjdp.core.config.kcxp.model.KcxpPoolProps;
import com.fennovik.kjdp.core.config.kcxp.model.KcxpProps;
import com.fennovik.kjdp.core.config.kcxp.pool.KcxpPool;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.config.TypedStringValue;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.ManagedMap;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 注册KcxpPool
 *
 */
public final class KcxpPoolPostProcessor implements BeanFactoryPostProcessor, ApplicationContextAware{

	/**
	 * Registry taken from the application context; the register methods use this field, not the
	 * factory passed to postProcessBeanFactory.
	 */
	private DefaultListableBeanFactory factory;
	
	/**
	 * First placeholder takes the pool key, second the property name.
	 */
	private static final String ILLEGAL_PROP = "数据源[{}]的{}属性不能为空.";
	private static final String CONNECTION_OPTION_SUFFIX = "ConnectOption";
	/**
	 * For pool key "a" the beans are "aConnectOption", "aConnectOption1" and "aProerties", while
	 * the pool bean itself is named "a".
	 */
	private static final String BACKUP_CONNECTION_OPTION_SUFFIX = "ConnectOption1";
	private static final String CONNECTION_PROPERTIES_SUFFIX = "Proerties";
	
	private String poolsKeyConf;
	
	private String confPrefix;
	
	private String poolsBeanId;
	
	public void setPoolsKeyConf(String poolsKeyConf) {
		this.poolsKeyConf = poolsKeyConf;
		
		// Example: "kcxp.pools" gives prefix "kcxp.", so pool "a" reads keys such as
		// "kcxp.a.szAddress".
		this.confPrefix = StringUtils.substringBeforeLast(poolsKeyConf, ".") + ".";
	}

	public void setPoolsBeanId(String poolsBeanId) {
		this.poolsBeanId = poolsBeanId;
	}

	public void setApplicationContext(ApplicationContext applicationContext)
			throws BeansException {
		// The cast assumes the context's bean factory is a DefaultListableBeanFactory.
		factory = (DefaultListableBeanFactory) applicationContext.getAutowireCapableBeanFactory();
	}

	public void postProcessBeanFactory(ConfigurableListableBeanFactory factory) throws BeansException {
		String[] kcxpPools = PropertyConfigurer.getStringArray(poolsKeyConf);
		
		// With no pools configured or no target bean id, nothing is registered and the target bean
		// is left untouched.
		if(ArrayUtils.isEmpty(kcxpPools) || StringUtils.isEmpty(poolsBeanId)){
			return;
		}
		
		// Spring throws here if no bean with this id is defined.
		BeanDefinition beanDefinition = factory.getBeanDefinition(poolsBeanId);
		MutablePropertyValues mutablePropertyValues = beanDefinition.getPropertyValues();
		
		// A ManagedMap lets Spring resolve the string keys and bean references to actual pool
		// instances when the target bean is created.
		@SuppressWarnings({ "unchecked", "rawtypes" })
		Map<TypedStringValue, RuntimeBeanReference> map = new ManagedMap();
		
		for(int i = 0; i < kcxpPools.length; i++) {
			String poolKey = kcxpPools[i];
			
			//1. kcxp配置
			Map<String, String> kcxpConfMap = getKcxpConfig(poolKey);
			
			for(String key : kcxpConfMap.keySet()){
				
				// Keys that KcxpProps does not recognise are skipped without validation.
				KcxpProps propEnum = KcxpProps.from(key);
				
				if(null == propEnum){
					continue;
				}
				
				// An empty required value aborts processing; pools earlier in the list have
				// already been registered by then.
				if(!propEnum.isNullable() && StringUtils.isEmpty(kcxpConfMap.get(key))){
					throw new RuntimeException(StringUtils.format(ILLEGAL_PROP, poolKey, key));
				}
			}
			
			//2. kcxppool配置
			Map<String, String> kcxpPoolConfMap = getKcxpPoolConfig(poolKey);
			
			for(String key : kcxpPoolConfMap.keySet()){
				
				KcxpPoolProps propEnum = KcxpPoolProps.from(key);
				
				if(null == propEnum){
					continue;
				}
				
				if(!propEnum.isNullable() && StringUtils.isEmpty(kcxpPoolConfMap.get(key))){
					throw new RuntimeException(StringUtils.format(ILLEGAL_PROP, poolKey, key));
				}
			}
			
			//3. kcxp连接对象tagKCBPConnectOptionEx
			registerConnectOption(poolKey, kcxpConfMap);
			
			//4. 备份kcxp连接对象
			Map<String, String> kcxpBackupConfMap = getKcxpBackupConfig(poolKey);
			
			// The backup is registered only when all three backup keys are set, and it must happen
			// before registerKcxpPool, which detects it with containsBean.
			if(!CollectionUtils.isEmpty(kcxpBackupConfMap)){
				registerBackupConnectOption(poolKey, kcxpBackupConfMap);
			}

			//5. kcxp连接池属性
			registerConnectProperties(poolKey, kcxpPoolConfMap);
			
			//6. kcxppool对象
			String kcxpPoolBeanId = registerKcxpPool(poolKey); 
			
			//7. 注入默认KcxpPool
			if(0 == i){
				// The first entry in the configured list becomes the default, so list order
				// matters.
				mutablePropertyValues.addPropertyValue("defaultKcxpPoolName", poolKey);
				mutablePropertyValues.addPropertyValue("defaultKcxpPool", new RuntimeBeanReference(kcxpPoolBeanId));
			}
			
			//8. 收集所有配置的Pools
			map.put(new TypedStringValue(poolKey), new RuntimeBeanReference(kcxpPoolBeanId));
		}
		
		//9. 注入所有配置的Pools
		mutablePropertyValues.addPropertyValue("kcxpPoolsMap", map);
		
	}

	/**
	 * The returned map always holds all nine connection keys, with null values for properties
	 * missing from the configuration.
	 */
	private Map<String, String> getKcxpConfig(String poolKey) {
		String prefix = confPrefix + poolKey + ".";
		
		Map<String, String> tmpMap = new HashMap<String, String>();
		
		tmpMap.put(KcxpProps.szServerName.getProp(), PropertyConfigurer.getString(prefix + KcxpProps.szServerName.getProp()));
		tmpMap.put(KcxpProps.username.getProp(), PropertyConfigurer.getString(prefix + KcxpProps.username.getProp()));
		tmpMap.put(KcxpProps.password.getProp(), PropertyConfigurer.getString(prefix + KcxpProps.password.getProp()));
		tmpMap.put(KcxpProps.nProtocal.getProp(), PropertyConfigurer.getString(prefix + KcxpProps.nProtocal.getProp()));
		tmpMap.put(KcxpProps.nPort.getProp(), PropertyConfigurer.getString(prefix + KcxpProps.nPort.getProp()));
		tmpMap.put(KcxpProps.szAddress.getProp(), PropertyConfigurer.getString(prefix + KcxpProps.szAddress.getProp()));
		tmpMap.put(KcxpProps.szSendQName.getProp(), PropertyConfigurer.getString(prefix + KcxpProps.szSendQName.getProp()));
		tmpMap.put(KcxpProps.szReceiveQName.getProp(), PropertyConfigurer.getString(prefix + KcxpProps.szReceiveQName.getProp()));
		tmpMap.put(KcxpProps.szSSL.getProp(), PropertyConfigurer.getString(prefix + KcxpProps.szSSL.getProp()));
		
		return tmpMap;
	}
	
	/**
	 * Copies the primary settings and overrides only the address and the two queue names with
	 * their "1" variants; it returns null when any of the three is empty.
	 */
	private Map<String, String> getKcxpBackupConfig(String poolKey) {
		String prefix = confPrefix + poolKey + ".";
		
		String szAddress1 = PropertyConfigurer.getString(prefix + "szAddress1");
		String szSendQName1 = PropertyConfigurer.getString(prefix + "szSendQName1");
		String szReceiveQName1 = PropertyConfigurer.getString(prefix + "szReceiveQName1");
		
		if(StringUtils.isEmpty(szAddress1) || StringUtils.isEmpty(szSendQName1) || StringUtils.isEmpty(szReceiveQName1)){
			return null;
		}
		
		Map<String, String> tmpMap = getKcxpConfig(poolKey);
		
		tmpMap.put(KcxpProps.szAddress.getProp(), szAddress1);
		tmpMap.put(KcxpProps.szSendQName.getProp(), szSendQName1);
		tmpMap.put(KcxpProps.szReceiveQName.getProp(), szReceiveQName1);
		
		return tmpMap;
	}
	
	/**
	 * Always holds all six pool keys, with null values for properties missing from the
	 * configuration.
	 */
	private Map<String, String> getKcxpPoolConfig(String poolKey) {
		String prefix = confPrefix + poolKey + ".";
		
		Map<String, String> tmpMap = new HashMap<String, String>();
		
		tmpMap.put(KcxpPoolProps.timeout.getProp(), PropertyConfigurer.getString(prefix + KcxpPoolProps.timeout.getProp()));
		tmpMap.put(KcxpPoolProps.minPoolSize.getProp(), PropertyConfigurer.getString(prefix + KcxpPoolProps.minPoolSize.getProp()));
		tmpMap.put(KcxpPoolProps.maxPoolSize.getProp(), PropertyConfigurer.getString(prefix + KcxpPoolProps.maxPoolSize.getProp()));
		tmpMap.put(KcxpPoolProps.appedSize.getProp(), PropertyConfigurer.getString(prefix + KcxpPoolProps.appedSize.getProp()));
		tmpMap.put(KcxpPoolProps.delayTime.getProp(), PropertyConfigurer.getString(prefix + KcxpPoolProps.delayTime.getProp()));
		tmpMap.put(KcxpPoolProps.paramFomatter.getProp(), PropertyConfigurer.getString(prefix + KcxpPoolProps.paramFomatter.getProp()));
		
		
		return tmpMap;
	}
	
	private String registerConnectOption(String poolKey, Map<String, String> confMap){
		return registerConnectOption(poolKey, confMap, false);
	}
	
	private String registerBackupConnectOption(String poolKey, Map<String, String> confMap){
		return registerConnectOption(poolKey, confMap, true);
	}
	
	/**
	 * Empty values are left out so the bean keeps its own defaults; the rest are passed as strings
	 * for Spring to convert to the property types.
	 */
	private String registerConnectOption(String poolKey, Map<String, String> confMap, boolean isBackUp){
		String beanId = poolKey + (isBackUp ? BACKUP_CONNECTION_OPTION_SUFFIX : CONNECTION_OPTION_SUFFIX);
		
		BeanDefinitionBuilder builder =BeanDefinitionBuilder.genericBeanDefinition(tagKCBPConnectOptionEx.class);
		
		for(String key : confMap.keySet()){
			String value = confMap.get(key);
			
			if(!StringUtils.isEmpty(value)){
				builder.addPropertyValue(key, value);
			}
		}
		
		factory.registerBeanDefinition(beanId, builder.getBeanDefinition());
		return beanId;
	}

	private String registerConnectProperties(String poolKey, Map<String, String> confMap){
		String beanId = poolKey + CONNECTION_PROPERTIES_SUFFIX;
		
		BeanDefinitionBuilder builder =BeanDefinitionBuilder.genericBeanDefinition(KcxpPoolProerties.class);
		
		for(String key : confMap.keySet()){
			String value = confMap.get(key);
			
			if(!StringUtils.isEmpty(value)){
				builder.addPropertyValue(key, value);
			}
		}
		
		factory.registerBeanDefinition(beanId, builder.getBeanDefinition());
		return beanId;
	}
	
	private String registerKcxpPool(String poolKey){
		String connectOption = poolKey + CONNECTION_OPTION_SUFFIX;
		String backupConnectOption = poolKey + BACKUP_CONNECTION_OPTION_SUFFIX;
		String connectProperties = poolKey + CONNECTION_PROPERTIES_SUFFIX;
		
		BeanDefinitionBuilder buider = BeanDefinitionBuilder.genericBeanDefinition(KcxpPool.class);
		
		// initSetUp runs after the connection options and pool properties have been injected.
		buider.setInitMethodName("initSetUp");
		buider.addPropertyReference("connectOption", connectOption);
		// Finds the backup definition only if it was registered earlier in the same loop
		// iteration.
		if(factory.containsBean(backupConnectOption)){
			buider.addPropertyReference("connectOption1", backupConnectOption);
		}
		buider.addPropertyReference("kcxpPoolProerties", connectProperties);
		
		// The pool bean id is the pool key itself, so a key must not clash with other bean ids.
		factory.registerBeanDefinition(poolKey, buider.getBeanDefinition());
		return poolKey;
	}

}
