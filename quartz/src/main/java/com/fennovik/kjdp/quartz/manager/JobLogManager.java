/*
 * Writes one row into QRTZ_JOB_LOG for each job run reported by QuartzLogPlugin. It takes a
 * connection from BaseManager and releases it after the insert. SQL errors are logged rather than
 * thrown, and the caller sees 0 rows.
 */
package com.fennovik.kjdp.quartz.manager;

import com.fennovik.kjdp.commons.utils.LogUtils;
import com.fennovik.kjdp.commons.utils.SystemUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * 任务履历管理类.
 */
public class JobLogManager extends BaseManager {
	
	/**
	 * Created eagerly when the class loads, so every caller shares this one instance.
	 */
	private static JobLogManager instance = new JobLogManager();
	
	/**
	 * 构造器私有化.
	 */
	private JobLogManager() {
	}
	
	/**
	 * 获取单例.
	 * 
	 * @return JobLogManager
	 */
	public static JobLogManager getInstance() {
		return instance;
	}
	
	/**
	 * 添加任务日志.
	 * 
	 * @param entity
	 * @return int
	 */
	public int insert(JobLogEntity entity) {
		// The database fills LOG_ID and OCCUR_TIME through its own functions, which leaves ten
		// placeholders. The setter indexes below must follow the column order.
		String sql = "INSERT INTO QRTZ_JOB_LOG(LOG_ID, SERVER_NAME, SERVER_IP, JOB_NAME, JOB_GROUP, DESCRIPTION, TRIGGER_NAME, TRIGGER_GROUP, OCCUR_TIME, RUN_TIMES, EXEC_STATE, EXEC_MESSAGE) "
				+ "VALUES(KJDP_SEQ_NEXTVAL('SEQ_QUARTZ_JOB_LOG'), ?, ?, ?, ?, ?, ?, ?, KJDP_GET_DATETIME(), ?, ?, ?)";
		Connection connection = super.getConnection();
		PreparedStatement ps = null;
		// Stays 0 when the insert fails.
		int insertedRows = 0;//插入行数
		try {
			ps = connection.prepareStatement(sql);
			ps.setString(1, SystemUtils.getServerName());
			ps.setString(2, SystemUtils.getServerIp());
			ps.setString(3, entity.getJobName());
			ps.setString(4, entity.getJobGroup());
			ps.setString(5, entity.getDescription());
			ps.setString(6, entity.getTriggerName());
			ps.setString(7, entity.getTriggerGroup());
			ps.setLong(8, entity.getRunTimes());
			ps.setString(9, entity.getExecState());
			ps.setString(10, entity.getExecMessage());
			insertedRows = ps.executeUpdate();//返回受影响行数
		} catch (SQLException ex) {
			// The SQLException is swallowed here, so a failed write only shows up as a logged
			// error and a return value of 0.
			LogUtils.error(ex);
		} finally {
			// The finally block runs on both success and failure, so the connection and the
			// statement are always released.
			super.closeConnection(connection);
			super.closeStatement(ps);
		}
		return insertedRows;
	}
	
}
