/*
 * Holds each configured data source with its MyBatis session factory and transaction manager,
 * looked up by data source key, plus a default of each. DatasourcePostProcessor injects all six
 * properties by bean reference, taking the first key in jdbc.dataSources as the default. When that
 * setting is empty the post-processor sets none of them, so they stay null here.
 */
package com.fennovik.kjdp.core.config.jdbc;

import java.util.Map;

import javax.sql.DataSource;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;

/**
 * 所有jdbc数据源及其session工厂、事务管理器, 按数据源的key存放
 */
public class JdbcDataSources {
	private DataSource defaultDataSource;

	private Map<String, DataSource> dataSourceMap;

	private SqlSessionFactory defaultSqlSessionFactory;

	private Map<String, SqlSessionFactory> sqlSessionFactoryMap;

	private DataSourceTransactionManager defaultTransactionManager;

	private Map<String, DataSourceTransactionManager> transactionManagerMap;

	public void setDataSourceMap(Map<String, DataSource> dataSourceMap) {
		this.dataSourceMap = dataSourceMap;
	}

	public DataSource getDefaultDataSource() {
		return defaultDataSource;
	}

	/**
	 * Takes the key exactly as listed in jdbc.dataSources, e.g. "jcbt", not the bean id
	 * jcbtDataSource; a key not in the map yields null.
	 */
	public DataSource getDataSource(String dataSourceKey) {
		return dataSourceMap.get(dataSourceKey);
	}

	public void setDefaultDataSource(DataSource defaultDataSource) {
		this.defaultDataSource = defaultDataSource;
	}

	public void setDefaultSqlSessionFactory(SqlSessionFactory defaultSqlSessionFactory) {
		this.defaultSqlSessionFactory = defaultSqlSessionFactory;
	}

	public SqlSessionFactory getDefaultSqlSessionFactory() {
		return defaultSqlSessionFactory;
	}

	/**
	 * Same key as getDataSource; the factory returned is built on that key's pool.
	 */
	public SqlSessionFactory getSqlSessionFactory(String key) {
		return sqlSessionFactoryMap.get(key);
	}

	public void setSqlSessionFactoryMap(Map<String, SqlSessionFactory> sqlSessionFactoryMap) {
		this.sqlSessionFactoryMap = sqlSessionFactoryMap;
	}

	public DataSourceTransactionManager getDefaultTransactionManager() {
		return defaultTransactionManager;
	}

	/**
	 * Same key as getDataSource; the manager returned is bound to that key's pool.
	 */
	public DataSourceTransactionManager getTransactionManager(String key) {
		return transactionManagerMap.get(key);
	}

	public void setTransactionManagerMap(Map<String, DataSourceTransactionManager> transactionManagerMap) {
		this.transactionManagerMap = transactionManagerMap;
	}

	public void setDefaultTransactionManager(DataSourceTransactionManager defaultTransactionManager) {
		this.defaultTransactionManager = defaultTransactionManager;
	}

}
