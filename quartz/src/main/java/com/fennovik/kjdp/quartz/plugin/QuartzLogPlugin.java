/*
 * Quartz plugin and job listener that logs every job callback and records finished runs in the
 * database. Quartz calls initialize while the factory builds the scheduler. Unless the level is
 * OFF, initialize registers the plugin as a listener for all jobs. jobToBeExecuted stores a start
 * time in the job's context. jobWasExecuted reads that time back to compute the run time and
 * writes a JobLogEntity through JobLogManager.
 */
package com.fennovik.kjdp.quartz.plugin;

import com.fennovik.kjdp.commons.utils.DateUtils;
import com.fennovik.kjdp.commons.utils.LogUtils;
import com.fennovik.kjdp.commons.utils.ObjectUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.quartz.KjdpSchedulerFactory;
import com.fennovik.kjdp.quartz.manager.JobLogEntity;
import com.fennovik.kjdp.quartz.manager.JobLogManager;
import com.fennovik.kjdp.quartz.model.LogLvl;

import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.JobListener;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerKey;
import org.quartz.impl.matchers.EverythingMatcher;
import org.quartz.spi.ClassLoadHelper;
import org.quartz.spi.SchedulerPlugin;

/**
 * Quartz日志插件.
 * 
 * 由{@link com.fennovik.kjdp.quartz.KjdpSchedulerFactory}注册为插件，
 * 日志水平不为OFF时监听所有Job的执行并记录任务日志。
 */
public class QuartzLogPlugin implements SchedulerPlugin, JobListener {
	
	private String name;
	
	/**
	 * A null level is not OFF and not ERROR, so it registers the listener and inserts every run,
	 * the same as ALL.
	 */
	private LogLvl logLvl;
	
	//开始运行时间key
	private static final String START_TIME_KEY = "START_TIME";
	
	//日志模板
	private static final String JOB_LOG_TPL = "执行{}回调,详细信息:[jobName={},jobGroup={},description={},triggerName={},triggerGroup={},previousFireTime={},nextFireTime={},refireCount={}]";
	
	private static final String JOB_LOG_ERROR_TPL = "执行{}回调,详细信息:[jobName={},jobGroup={},description={},triggerName={},triggerGroup={},previousFireTime={},nextFireTime={},refireCount={},message={}]";


	@Override
	public void initialize(String name, Scheduler scheduler, ClassLoadHelper classLoadHelper) throws SchedulerException {
		this.name = name;
		// Taken from the factory's static field, which the factory sets before the scheduler is
		// built.
		this.logLvl = KjdpSchedulerFactory.getLogLvl();
		if(LogLvl.OFF != logLvl) {
			scheduler.getListenerManager().addJobListener(this, EverythingMatcher.allJobs());
		}
	}

	@Override
	public void start() {
		//now do nothing
	}

	@Override
	public void shutdown() {
		//now do nothing
	}

	@Override
	public String getName() {
		// This name, given by Quartz from the plugin key, also serves as the job listener's name.
		return this.name;
	}

	@Override
	public void jobToBeExecuted(JobExecutionContext context) {
		doLog("jobToBeExecuted", context, null);
		// The start time is put after logging so getEntity can read it back from the same context
		// when the run ends.
		context.put(START_TIME_KEY, DateUtils.now());
	}

	@Override
	public void jobExecutionVetoed(JobExecutionContext context) {
		// A vetoed run is only logged and never written to the table.
		doLog("jobExecutionVetoed", context, null);
	}

	@Override
	public void jobWasExecuted(JobExecutionContext context, JobExecutionException exception) {
		doLog("jobWasExecuted", context, exception);
		JobLogManager manager = JobLogManager.getInstance();
		// The entity is built on every run, even when the level skips the insert.
		JobLogEntity jobLogEntity = getEntity(context, exception);
		// At ERROR, only runs that ended with an exception are stored; at any other level, every
		// run is stored.
		if(LogLvl.ERROR == logLvl) {
			if(!ObjectUtils.isNull(exception)) {
				manager.insert(jobLogEntity);
			}
		} else {
			manager.insert(jobLogEntity);
		}
	}
	
	/**
	 * 打印日志.
	 * 
	 * @param methodName
	 * @param context
	 * @param exception
	 */
	private void doLog(String methodName, JobExecutionContext context, JobExecutionException exception) {
		JobDetail jobDetail = context.getJobDetail();
		JobKey jobKey = jobDetail.getKey();
		Trigger trigger = context.getTrigger();
		TriggerKey triggerKey = trigger.getKey();
		
		// Fire times that are absent are logged as null instead of being formatted.
		String previousFireTime = ObjectUtils.isNull(trigger.getPreviousFireTime()) ? null : DateUtils.formatDateTime(trigger.getPreviousFireTime());
		String nextFireTime = ObjectUtils.isNull(trigger.getNextFireTime()) ? null : DateUtils.formatDateTime(trigger.getNextFireTime());
		
		LogUtils.info(JOB_LOG_TPL, methodName, jobKey.getName(), jobKey.getGroup(), jobDetail.getDescription(), triggerKey.getName(), triggerKey.getGroup(), previousFireTime, nextFireTime, context.getRefireCount());
		if(!ObjectUtils.isNull(exception)) {
			String message = exception.getMessage();
			// An empty message falls back to the exception's class name, for example
			// "org.quartz.JobExecutionException".
			if(StringUtils.isEmpty(message)) {
				message = exception.getClass().getName();
			}
			LogUtils.error(JOB_LOG_ERROR_TPL, methodName, jobKey.getName(), jobKey.getGroup(), jobDetail.getDescription(), triggerKey.getName(), triggerKey.getGroup(), previousFireTime, nextFireTime, context.getRefireCount(), message);
			LogUtils.error(exception);
		}
	}
	
	private JobLogEntity getEntity(JobExecutionContext context, JobExecutionException exception) {
		 JobDetail jobDetail = context.getJobDetail();
		 JobKey jobKey = jobDetail.getKey();
		 Trigger trigger = context.getTrigger();
		 TriggerKey triggerKey = trigger.getKey();
		 JobLogEntity entity = new JobLogEntity();
		 entity.setJobName(jobKey.getName());
		 entity.setJobGroup(jobKey.getGroup());
		 entity.setDescription(jobDetail.getDescription());
		 entity.setTriggerName(triggerKey.getName());
		 entity.setTriggerGroup(triggerKey.getGroup());
		 // This is the difference between two DateUtils.now() values: a start of 1000 and an end
		 // of 1350 give 350.
		 entity.setRunTimes(DateUtils.now() - (Long) context.get(START_TIME_KEY));
		 //context.getResult()标识作业返回值
		 entity.setExecMessage(ObjectUtils.toString(context.getResult()));
		 if(!ObjectUtils.isNull(exception)) {
			 // "1" marks a failed run. The state is set only when an exception is present.
			 entity.setExecState("1");
			 String message = exception.getMessage();
			 if(StringUtils.isEmpty(message)) {
			 	message = exception.getClass().getName();
			 }
			 entity.setExecMessage(message);
		 }
		return entity;
	}
}
