/*
 * Base for manager classes that run JDBC against the scheduler's Quartz data source. getConnection
 * looks the data source up through DBConnectionManager by the name KjdpSchedulerFactory reports.
 * Subclasses close what they open with the helpers, which skip null and log close errors.
 */
package com.fennovik.kjdp.quartz.manager;

import com.fennovik.kjdp.commons.utils.LogUtils;
import com.fennovik.kjdp.commons.utils.ObjectUtils;
import com.fennovik.kjdp.quartz.KjdpSchedulerFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.quartz.utils.DBConnectionManager;

/**
 * 管理类基类.
 * 
 * 连接取自调度器所用的Quartz数据源({@link KjdpSchedulerFactory#getDataSourceName()})。
 */
public abstract class BaseManager {
	
	/**
	 * 获取连接.
	 * 
	 * @return Connection
	 */
	protected Connection getConnection() {
		try {
			return DBConnectionManager.getInstance().getConnection(KjdpSchedulerFactory.getDataSourceName());
		} catch (SQLException e) {
			// Wrapped unchecked so callers need not declare SQLException.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * 关闭连接.
	 * 
	 * @param connection
	 */
	protected void closeConnection(Connection connection) {
		// Null is accepted so finally blocks can call this even when opening failed; close errors
		// are logged, not thrown, so they cannot hide an earlier exception.
		if(ObjectUtils.isNull(connection)) {
			return;
		}
		try {
			connection.close();
		} catch (SQLException e) {
			LogUtils.error(e);
		}
	}
	
	/**
	 * 关闭Statement.
	 * 
	 * @param statement
	 */
	protected void closeStatement(Statement statement) {
		// Follows the same null and logging rules as closeConnection.
		if(ObjectUtils.isNull(statement)) {
			return;
		}
		try {
			statement.close();
		} catch (SQLException e) {
			LogUtils.error(e);
		}
	}

}
