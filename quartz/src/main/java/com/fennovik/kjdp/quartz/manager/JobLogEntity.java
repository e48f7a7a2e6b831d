/*
 * Mutable bean for one job run record: the job and trigger that ran, how long the run took in
 * milliseconds, its state and its message. It holds no logic, and each getter and setter only
 * reads or writes its field.
 */
package com.fennovik.kjdp.quartz.manager;

/**
 * 任务履历实体(QRTZ_JOB_LOG).
 */
public class JobLogEntity {
	
	/**
	 * jobName together with jobGroup names the job, since Quartz identifies jobs by name and
	 * group.
	 */
	private String jobName;
	
	private String jobGroup;
	
	private String description;
	
	/**
	 * triggerName together with triggerGroup names the trigger that fired this run.
	 */
	private String triggerName;
	
	private String triggerGroup;
	
	//运行耗时(毫秒)
	private long runTimes;
	
	//执行状态, "1"为异常
	private String execState;
	
	//执行信息
	private String execMessage;

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public String getJobGroup() {
		return jobGroup;
	}

	public void setJobGroup(String jobGroup) {
		this.jobGroup = jobGroup;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getTriggerName() {
		return triggerName;
	}

	public void setTriggerName(String triggerName) {
		this.triggerName = triggerName;
	}

	public String getTriggerGroup() {
		return triggerGroup;
	}

	public void setTriggerGroup(String triggerGroup) {
		this.triggerGroup = triggerGroup;
	}

	public long getRunTimes() {
		return runTimes;
	}

	public void setRunTimes(long runTimes) {
		this.runTimes = runTimes;
	}

	public String getExecState() {
		return execState;
	}

	public void setExecState(String execState) {
		this.execState = execState;
	}

	public String getExecMessage() {
		return execMessage;
	}

	public void setExecMessage(String execMessage) {
		this.execMessage = execMessage;
	}

}
