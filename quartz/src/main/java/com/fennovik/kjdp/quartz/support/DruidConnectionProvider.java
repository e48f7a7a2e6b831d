/*
 * A Quartz ConnectionProvider backed by a Druid pool. Quartz sets the connection and pool
 * properties through the setters and then calls initialize, which builds and starts the pool.
 * getConnection borrows from that pool and shutdown closes it. initialize must run before
 * getConnection, because the pool exists only from then on.
 */
package com.fennovik.kjdp.quartz.support;

import com.alibaba.druid.pool.DruidDataSource;
import com.fennovik.kjdp.commons.utils.ObjectUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;

import java.sql.Connection;
import java.sql.SQLException;

import org.quartz.utils.ConnectionProvider;

/**
 * Quartz连接提供者(Druid连接池).
 * 
 * 由{@link com.fennovik.kjdp.quartz.KjdpSchedulerFactory}以类名配置，Quartz将
 * org.quartz.dataSource.&lt;ds&gt;.*逐项经setter设入后调用{@link #initialize()}。
 */
public class DruidConnectionProvider implements ConnectionProvider {
	
	private String instanceName;
	
	private String dataSourceName;
	
	private String url;
	
	private String driverClassName;
	
	private String username;
	
	private String password;
	
	private int initialSize;
	
	private int maxActive;
	
	private String validationQuery;
	
	/**
	 * Null until initialize runs; shutdown checks for that, so it works even if initialize never
	 * ran.
	 */
	private DruidDataSource dataSource;

	@Override
	public Connection getConnection() throws SQLException {
		return dataSource.getConnection();
	}

	@Override
	public void shutdown() throws SQLException {
		if(!ObjectUtils.isNull(dataSource)) {
			dataSource.close();
		}
	}

	@Override
	public void initialize() throws SQLException {
		dataSource = new DruidDataSource();
		// The pool name puts the instance name and the data source name around a hyphen, so
		// instance sched with data source qz gives sched-qz.
		dataSource.setName(StringUtils.format("{}-{}", instanceName, dataSourceName));
		dataSource.setUrl(url);
		dataSource.setDriverClassName(driverClassName);
		dataSource.setUsername(username);
		dataSource.setPassword(password);
		dataSource.setInitialSize(initialSize);
		dataSource.setMaxActive(maxActive);
		dataSource.setValidationQuery(validationQuery);
		try {
			dataSource.init();
		} catch (SQLException e) {
			//初始化失败时关闭连接池, 停止其建连线程
			dataSource.close();
			// The original exception is rethrown after the pool is closed, so Quartz still sees
			// the failure.
			throw e;
		}
	}

	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
	}

	public void setDataSourceName(String dataSourceName) {
		this.dataSourceName = dataSourceName;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setDriverClassName(String driverClassName) {
		this.driverClassName = driverClassName;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setInitialSize(int initialSize) {
		this.initialSize = initialSize;
	}

	public void setMaxActive(int maxActive) {
		this.maxActive = maxActive;
	}

	public void setValidationQuery(String validationQuery) {
		this.validationQuery = validationQuery;
	}

}
