/*
 * Turns the jdbc.dataSources setting into Spring bean definitions before beans are created. For
 * each listed key it reads the jdbc.<key>.* properties, checks the required ones, and registers a
 * Druid pool, a MyBatis session factory and a transaction manager bound to that pool. It then
 * fills the maps and default references on the existing jdbcDataSources definition, keyed by data
 * source key, with the first key as the default. setApplicationContext must run before
 * postProcessBeanFactory, because the register methods write into the factory field it sets.
 */
package com.fennovik.kjdp.core.config.jdbc;

import com.alibaba.druid.pool.DruidDataSource;
import com.fennovik.kjdp.commons.utils.ArrayUtils;
import com.fennovik.kjdp.commons.utils.FileUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.core.config.PropertyConfigurer;
import com.fennovik.kjdp.core.support.mybatis.JdbcMap;
import com.fennovik.kjdp.core.support.mybatis.RawMap;

import java.util.HashMap;
import java.util.Map;

import org.mybatis.spring.SqlSessionFactoryBean;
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
import org.springframework.core.io.FileSystemResource;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;

/**
 * 根据配置文件中的jdbc数据源配置, 动态注入jdbc数据源, 可以有多个, 如:
 * <ul>
 * <li>jdbc.dataSources属性指定一个或多个数据源的key
 * <li>jdbc.dataSources属性的第一个就默认是主数据源, 作为jdbcDataSources的默认jdbc数据源
 * <li>数据源的联接信息统一加jdbc.前缀, 如jcbt数据源, 配置为jdbc.jcbt.url=......
 * </ul>
 */
public final class DatasourcePostProcessor implements BeanFactoryPostProcessor, ApplicationContextAware {
	/**
	 * jdbc配置目录
	 */
	public static final String JDBC_DIR = "/conf/jdbc";
	/**
	 * MyBatis configuration file passed to every session factory this class registers.
	 */
	public static final String JDBC_FILE_PATH = "/conf/jdbc/mybatis-jdbc.xml";
	/**
	 * 配置文件前缀名
	 */
	public static final String JDBC_PREFIX = "jdbc.";
	/**
	 * datasource
	 */
	public static final String DATASOURCE_SUFFIX = "DataSource";
	/**
	 * spring的容器
	 */
	private DefaultListableBeanFactory factory;

	/**
	 * Keeps the context's bean factory so the register methods can add definitions to it; the cast
	 * expects a DefaultListableBeanFactory.
	 */
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		factory = (DefaultListableBeanFactory) applicationContext.getAutowireCapableBeanFactory();
	}

	/**
	 * The parameter shadows the factory field: it is only used to read the jdbcDataSources
	 * definition, while new definitions go through the field.
	 */
	public void postProcessBeanFactory(ConfigurableListableBeanFactory factory) throws BeansException {
		String[] dataSourceArr = PropertyConfigurer.getStringArray("jdbc.dataSources");
		// With no keys configured the method returns at once, registering nothing and leaving the
		// jdbcDataSources definition unchanged.
		if (ArrayUtils.isEmpty(dataSourceArr)) {
			return;
		}
		// The jdbcDataSources definition must already be registered, or Spring throws
		// NoSuchBeanDefinitionException; its property values are edited in place so the references
		// resolve when that bean is created.
		BeanDefinition beanDefinition = factory.getBeanDefinition("jdbcDataSources");
		MutablePropertyValues mutablePropertyValues = beanDefinition.getPropertyValues();

		String dataSourceKey;
		// Managed maps with TypedStringValue keys and RuntimeBeanReference values let Spring
		// resolve each entry to the live bean when jdbcDataSources is instantiated.
		ManagedMap dataSourceBeans = new ManagedMap();
		ManagedMap sqlSessionFactoryBeans = new ManagedMap();
		ManagedMap transactionManagerBeans = new ManagedMap();

		for (int i = 0, count = dataSourceArr.length; i < count; i++) {
			dataSourceKey = dataSourceArr[i];
			Map<String, String> props = getDataSourceConf(dataSourceKey);
			// Only keys with a DataSourceProps constant are checked, so "name" is skipped; an
			// empty required value, e.g. no jdbc.jcbt.url, aborts startup with a message naming
			// data source jcbt and property url before that key's beans are registered.
			for (String key : props.keySet()) {
				DataSourceProps propEnum = DataSourceProps.from(key);
				if (null != propEnum && !propEnum.isNullable() && StringUtils.isEmpty(props.get(key))) {
					throw new RuntimeException(
							StringUtils.format("jdbc数据源[{}]的{}属性不能为空.", new Object[] { dataSourceKey, key }));
				}
			}
			// 数据源
			String dataSourceBeanId = registerDataSource(dataSourceKey, props);
			// sql session factory
			String sqlSessionFactoryBeanId = registerSqlSessionFactory(dataSourceKey);
			// transaction manager
			String transactionManagerBeanId = registreTransactionManager(dataSourceKey);
			// 第一个数据源作为默认数据源
			if (0 == i) {
				// For keys main and report, the three defaults point to mainDataSource,
				// mainSqlSessionFactory and mainTransactionManager; report is reachable only
				// through the maps.
				mutablePropertyValues.addPropertyValue("defaultDataSource", new RuntimeBeanReference(dataSourceBeanId));
				mutablePropertyValues.addPropertyValue("defaultSqlSessionFactory",
						new RuntimeBeanReference(sqlSessionFactoryBeanId));
				mutablePropertyValues.addPropertyValue("defaultTransactionManager",
						new RuntimeBeanReference(transactionManagerBeanId));
			}

			// Every key, the first one included, gets an entry in all three maps under its plain
			// key, not its bean id.
			dataSourceBeans.put(new TypedStringValue(dataSourceKey), new RuntimeBeanReference(dataSourceBeanId));
			sqlSessionFactoryBeans.put(new TypedStringValue(dataSourceKey),
					new RuntimeBeanReference(sqlSessionFactoryBeanId));
			transactionManagerBeans.put(new TypedStringValue(dataSourceKey), new RuntimeBeanReference(transactionManagerBeanId));
		}

		// The maps are set once after the loop, when every key has been registered.
		mutablePropertyValues.addPropertyValue("dataSourceMap", dataSourceBeans);
		mutablePropertyValues.addPropertyValue("sqlSessionFactoryMap", sqlSessionFactoryBeans);
		mutablePropertyValues.addPropertyValue("transactionManagerMap", transactionManagerBeans);
	}

	/**
	 * 获取指定jdbc数据源的配置
	 *
	 * @param dataSourceKey
	 *            数据源的key
	 * @return 配置
	 */
	private Map<String, String> getDataSourceConf(String dataSourceKey) {
		// Example: key jcbt gives prefix jdbc.jcbt., so url is read from jdbc.jcbt.url and maxWait
		// from jdbc.jcbt.maxWait.
		String prefix = JDBC_PREFIX + dataSourceKey + ".";
		Map<String, String> props = new HashMap<String, String>();
		// The key itself goes in under "name", which DataSourceProps does not list, so it is not
		// validated and is passed on as the pool's name property.
		props.put("name", dataSourceKey);
		props.put(DataSourceProps.url.getProp(), PropertyConfigurer.getString(prefix + DataSourceProps.url.getProp()));
		props.put(DataSourceProps.driverClassName.getProp(),
				PropertyConfigurer.getString(prefix + DataSourceProps.driverClassName.getProp()));
		props.put(DataSourceProps.username.getProp(),
				PropertyConfigurer.getString(prefix + DataSourceProps.username.getProp()));
		props.put(DataSourceProps.password.getProp(),
				PropertyConfigurer.getString(prefix + DataSourceProps.password.getProp()));
		props.put(DataSourceProps.initialSize.getProp(),
				PropertyConfigurer.getString(prefix + DataSourceProps.initialSize.getProp()));
		props.put(DataSourceProps.maxActive.getProp(),
				PropertyConfigurer.getString(prefix + DataSourceProps.maxActive.getProp()));
		props.put(DataSourceProps.minIdle.getProp(),
				PropertyConfigurer.getString(prefix + DataSourceProps.minIdle.getProp()));
		props.put(DataSourceProps.maxWait.getProp(),
				PropertyConfigurer.getString(prefix + DataSourceProps.maxWait.getProp()));
		props.put(DataSourceProps.validationQuery.getProp(),
				PropertyConfigurer.getString(prefix + DataSourceProps.validationQuery.getProp()));
		props.put(DataSourceProps.timeBetweenEvictionRunsMillis.getProp(),
				PropertyConfigurer.getString(prefix + DataSourceProps.timeBetweenEvictionRunsMillis.getProp()));
		props.put(DataSourceProps.minEvictableIdleTimeMillis.getProp(),
				PropertyConfigurer.getString(prefix + DataSourceProps.minEvictableIdleTimeMillis.getProp()));
		props.put(DataSourceProps.testWhileIdle.getProp(),
				PropertyConfigurer.getString(prefix + DataSourceProps.testWhileIdle.getProp()));
		props.put(DataSourceProps.testOnBorrow.getProp(),
				PropertyConfigurer.getString(prefix + DataSourceProps.testOnBorrow.getProp()));
		props.put(DataSourceProps.testOnReturn.getProp(),
				PropertyConfigurer.getString(prefix + DataSourceProps.testOnReturn.getProp()));
		props.put(DataSourceProps.maxOpenPreparedStatements.getProp(),
				PropertyConfigurer.getString(prefix + DataSourceProps.maxOpenPreparedStatements.getProp()));
		props.put(DataSourceProps.removeAbandoned.getProp(),
				PropertyConfigurer.getString(prefix + DataSourceProps.removeAbandoned.getProp()));
		props.put(DataSourceProps.removeAbandonedTimeout.getProp(),
				PropertyConfigurer.getString(prefix + DataSourceProps.removeAbandonedTimeout.getProp()));
		props.put(DataSourceProps.logAbandoned.getProp(),
				PropertyConfigurer.getString(prefix + DataSourceProps.logAbandoned.getProp()));
		// Every DataSourceProps constant plus "name" is present as a key, even when its value is
		// empty; the keys double as DruidDataSource property names in registerDataSource.
		return props;
	}

	/**
	 * 为指定数据源注册数据源
	 *
	 * @param dataSourceKey
	 *            数据源的key
	 * @return bean id
	 */
	private String registerDataSource(String dataSourceKey, Map<String, String> confMap) {
		// The id key + "DataSource", e.g. jcbtDataSource, is also what the session factory and
		// transaction manager reference, so all three must build it the same way.
		String beanId = dataSourceKey + DATASOURCE_SUFFIX;
		BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition(DruidDataSource.class);
		// Spring calls init after the properties are set and close when the context shuts down, so
		// the pool's lifecycle follows the container.
		builder.setDestroyMethodName("close");
		builder.setInitMethodName("init");
		String value;
		for (String key : confMap.keySet()) {
			value = confMap.get(key);
			// Empty values are left out so optional settings keep the pool's own defaults; the
			// rest are strings that Spring converts to each property's type.
			if (!StringUtils.isEmpty(value)) {
				builder.addPropertyValue(key, value);
			}
		}
		factory.registerBeanDefinition(beanId, builder.getBeanDefinition());
		return beanId;
	}

	/**
	 * 注册mybatis的session工厂
	 *
	 * @param dataSourceKey
	 *            数据源的key
	 * @return bean id
	 */
	private String registerSqlSessionFactory(String dataSourceKey) {
		String beanId = dataSourceKey + "SqlSessionFactory";
		BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition(SqlSessionFactoryBean.class);
		// References the pool by bean id; registration order does not matter, since references
		// resolve only at instantiation.
		builder.addPropertyReference("dataSource", dataSourceKey + DATASOURCE_SUFFIX);
		builder.addPropertyValue("configLocation", new FileSystemResource(FileUtils.getFile(JDBC_FILE_PATH)));
		// A bean named databaseIdProvider must exist when this factory is created.
		builder.addPropertyReference("databaseIdProvider", "databaseIdProvider");
		// jdbc.<key>.upperCaseField picks the single type alias: true registers JdbcMap, false
		// registers RawMap.
		boolean upperCaseField = PropertyConfigurer.getBoolean(JDBC_PREFIX + dataSourceKey + ".upperCaseField");
		builder.addPropertyValue("typeAliases",
				ArrayUtils.asArray(new Class[] { upperCaseField ? JdbcMap.class : RawMap.class }));

		factory.registerBeanDefinition(beanId, builder.getBeanDefinition());
		return beanId;
	}

	/**
	 * 为数据源注册事务管理器
	 *
	 * @param dataSourceKey
	 *            数据源的key
	 * @return bean id
	 */
	private String registreTransactionManager(String dataSourceKey) {
		// Id is key + "TransactionManager", e.g. jcbtTransactionManager, bound to the same pool
		// bean as that key's session factory.
		String beanId = dataSourceKey + "TransactionManager";
		BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition(DataSourceTransactionManager.class);
		builder.addPropertyReference("dataSource", dataSourceKey + DATASOURCE_SUFFIX);
		factory.registerBeanDefinition(beanId, builder.getBeanDefinition());
		return beanId;
	}

}
