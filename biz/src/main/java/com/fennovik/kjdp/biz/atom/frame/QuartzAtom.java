/*
 * Manages Quartz scheduler jobs and cron triggers as atom methods. Jobs can be listed, added,
 * deleted and fired, and their string parameters edited; cron triggers can be listed, added,
 * deleted, paused and resumed. Each method reads its inputs from the GenericRequest by parameter
 * code, acts on the one shared scheduler, and returns an AtomResult that holds a data list for the
 * queries or nothing on success. A job must be stored by addJobDetail before its parameters are
 * edited or a cron trigger is attached to it, because those methods find the job by name and
 * group. Parameter edits read the stored JobDetail, change its JobDataMap and store it again with
 * replacement.
 */
package com.fennovik.kjdp.biz.atom.frame;

import com.fennovik.kjdp.biz.support.BizAtomMessages;
import com.fennovik.kjdp.commons.utils.CollectionUtils;
import com.fennovik.kjdp.commons.utils.DateUtils;
import com.fennovik.kjdp.commons.utils.LogUtils;
import com.fennovik.kjdp.commons.utils.ObjectUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.core.atom.model.AtomResult;
import com.fennovik.kjdp.core.config.atom.AtomClass;
import com.fennovik.kjdp.core.config.atom.AtomMethod;
import com.fennovik.kjdp.core.config.atom.InputParam;
import com.fennovik.kjdp.core.config.atom.InputParams;
import com.fennovik.kjdp.core.model.GenericRequest;
import com.fennovik.kjdp.quartz.KjdpSchedulerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.matchers.GroupMatcher;

/**
 * 定时任务管理
 */
@AtomClass
public class QuartzAtom {

    /**
     * Obtained once when the class is loaded and shared by every atom method, so all calls act on
     * the same scheduler instance.
     */
    private static Scheduler scheduler = KjdpSchedulerFactory.getScheduler();

    /**
     * 查询当前系统下所有的任务
     * @param request
     * @return
     */
    @AtomMethod("kjdp_queryAllJobsAtom")
    @InputParams({
            // Both filters are optional here, unlike in the other methods. An empty or missing
            // value turns that filter off, so a request with neither filter lists every job in
            // every group.
            @InputParam(para_code = "JOB_NAME", para_name = "任务标识", nullable = true, length = 32),
            @InputParam(para_code = "JOB_GROUP", para_name = "任务类型", nullable = true, length = 16),
    })
    public AtomResult queryAllJobs(GenericRequest request) {
        String jobName = request.getString("JOB_NAME");
        String jobGroup = request.getString("JOB_GROUP");
        AtomResult result = new AtomResult();
        List<Map> retList = new ArrayList<>();
        try {
            // Every job in every group is read first, and filtering happens later in memory. The
            // cost therefore grows with the total number of stored jobs, not with the number of
            // matches.
            Set<JobKey> jobKeys = scheduler.getJobKeys(GroupMatcher.anyJobGroup());
            for (JobKey jobKey : jobKeys) {
                JobDetail jobDetail = scheduler.getJobDetail(jobKey);
                // One row per job with name, group, description and the fully qualified job class
                // name. These are the same four codes that addJobDetail takes as input, so a row
                // can be fed back to it.
                retList.add(CollectionUtils.toMap(
                        "JOB_NAME", jobKey.getName(),
                        "JOB_GROUP", jobKey.getGroup(),
                        "DESCRIPTION", jobDetail.getDescription(),
                        "JOB_CLASS_NAME", jobDetail.getJobClass().getName()
                ));
            }
        } catch (SchedulerException e) {
            LogUtils.error(e);
            // Every atom reports failures this way: the exception is logged and its message placed
            // on the result instead of being thrown; a result with no message set means success.
            result.setMessage(BizAtomMessages.BIZ_ATOM_FAIL_MSG, e.getMessage());
            return result;
        }
        //按参数筛选
        retList = CollectionUtils.filter(retList, (Integer i, Map map) -> {
            String tmpJobName = ObjectUtils.toString(map.get("JOB_NAME"));
            if (!StringUtils.isEmpty(jobName)) {
                if (!tmpJobName.startsWith(jobName))
                    return false;
            }
            String tmpJobGroup = ObjectUtils.toString(map.get("JOB_GROUP"));
            if (!StringUtils.isEmpty(jobGroup)) {
                if (!tmpJobGroup.equals(jobGroup))
                    return false;
            }
            return true;
        });
        // Reached only when listing succeeded; on a scheduler error the result carries the message
        // and no data list.
        result.setDataList(retList);
        return result;
    }

    /**
     * 添加任务
     * @param request
     * @return
     */
    @AtomMethod("kjdp_addJobDetailAtom")
    @InputParams({
            // All four values are required. The name and group form the job key, which the other
            // job methods and addCronTrigger use to find this job.
            @InputParam(para_code = "JOB_NAME", para_name = "任务标识", nullable = false, length = 32),
            @InputParam(para_code = "JOB_GROUP", para_name = "任务类型", nullable = false, length = 16),
            @InputParam(para_code = "DESCRIPTION", para_name = "任务描述", nullable = false, length = 128),
            @InputParam(para_code = "JOB_CLASS_NAME", para_name = "任务处理类", nullable = false, length = 128),
    })
    public AtomResult addJobDetail(GenericRequest request) {
        // The job is stored without any trigger; it runs only once a cron trigger is added for it
        // or triggerJob is called.
        AtomResult result = new AtomResult();
        String jobName = request.getString("JOB_NAME");
        String jobGroup = request.getString("JOB_GROUP");
        String jobDescription = request.getString("DESCRIPTION");
        String jobClassName = request.getString("JOB_CLASS_NAME");
        // Kept as a raw Class so the checked type can be passed to ofType, which expects a Job
        // subtype. It stays null unless the class both loads and implements Job.
        Class jobClass = null;
        try {
            // Passing false loads the class without running its static initializers. Only types
            // implementing org.quartz.Job are accepted; anything else leaves jobClass null and
            // ends in the failure message below.
            Class<?> loadedClass = Class.forName(jobClassName, false, QuartzAtom.class.getClassLoader());
            if (Job.class.isAssignableFrom(loadedClass))
                jobClass = loadedClass;
        } catch (ClassNotFoundException e) {
            // A missing class is only logged here, and control falls through to the null check
            // below. An unknown name and a class that is not a Job therefore give the same failure
            // message.
            LogUtils.error(e);
        }
        if (ObjectUtils.isNull(jobClass)) {
            // The class name fills the {} placeholder of the message text, so the caller sees
            // which name could not be used.
            result.setMessage(BizAtomMessages.BIZ_ATOM_FAIL_MSG, StringUtils.format("类{}初始化失败", jobClassName));
            return result;
        }

        //首先加入JobDetail，Job数据载体是可变的JobDataMap,可以通过JobExecutionContext.getMergedJobDataMap()获得
        JobDetail jobDetail = JobBuilder
                .newJob()
                .withIdentity(jobName, jobGroup)
                .withDescription(jobDescription)
                .ofType(jobClass)
                //若指定了storeDurably(false),当此Job的任何一个Trigger都不处于活动状态时，此Job会被系统自动删除
                //若指定了storeDurably(true),当此Job的任何一个Trigger都不处于活动状态时，此Job会被系统保存，直到被客户端手动删除才删除
                .storeDurably()
                .setJobData(new JobDataMap())
                .build();
        try {
            // Replacing is allowed, so re-adding an existing key overwrites its class and
            // description and resets its parameters to the empty JobDataMap built above. Quartz
            // rejects adding a job that has no trigger unless it is durable, which is why
            // storeDurably is set.
            scheduler.addJob(jobDetail, true);
        } catch (SchedulerException e) {
            LogUtils.error(e);
            result.setMessage(BizAtomMessages.BIZ_ATOM_FAIL_MSG, e.getMessage());
            return result;
        }
        return result;
    }

    /**
     * 删除任务
     * @param request
     * @return
     */
    @AtomMethod("kjdp_deleteJobDetailAtom")
    @InputParams({
            @InputParam(para_code = "JOB_NAME", para_name = "任务标识", nullable = false, length = 32),
            @InputParam(para_code = "JOB_GROUP", para_name = "任务类型", nullable = false, length = 16),
    })
    public AtomResult deleteJobDetail(GenericRequest request) {
        // Removing the job also discards its JobDataMap. Parameters added with addJobData are lost
        // and do not come back if the job is added again.
        AtomResult result = new AtomResult();
        String jobName = request.getString("JOB_NAME");
        String jobGroup = request.getString("JOB_GROUP");
        try {
            // Only the key is built here from the request values; the scheduler is not queried
            // until checkExists.
            JobKey jobKey = JobKey.jobKey(jobName, jobGroup);
            // Deleting an unknown job is treated as success. Quartz's deleteJob also removes every
            // trigger attached to the job.
            if (scheduler.checkExists(jobKey))
                scheduler.deleteJob(jobKey);
        } catch (SchedulerException e) {
            LogUtils.error(e);
            result.setMessage(BizAtomMessages.BIZ_ATOM_FAIL_MSG, e.getMessage());
            return result;
        }
        return result;
    }

    /**
     * 触发任务
     * @param request
     * @return
     */
    @AtomMethod("kjdp_triggerJobAtom")
    @InputParams({
            @InputParam(para_code = "JOB_NAME", para_name = "任务标识", nullable = false, length = 32),
            @InputParam(para_code = "JOB_GROUP", para_name = "任务类型", nullable = false, length = 16),
    })
    public AtomResult triggerJob(GenericRequest request) {
        // The run receives the job's stored JobDataMap, so parameters set by addJobData are
        // visible to it. Success means only that the run was handed to the scheduler, not that it
        // has finished.
        AtomResult result = new AtomResult();
        String jobName = request.getString("JOB_NAME");
        String jobGroup = request.getString("JOB_GROUP");
        try {
            // Unlike deleteJobDetail, there is no existence check here. Quartz throws a
            // SchedulerException for a key with no stored job, and that becomes the failure
            // message.
            JobKey jobKey = JobKey.jobKey(jobName, jobGroup);
            // Fires the job once right away, apart from any cron trigger attached to it.
            scheduler.triggerJob(jobKey);
        } catch (SchedulerException e) {
            LogUtils.error(e);
            result.setMessage(BizAtomMessages.BIZ_ATOM_FAIL_MSG, e.getMessage());
            return result;
        }
        return result;
    }

    /**
     * 查询任务运行参数
     * 需传入其所属任务信息
     * @param request
     * @return
     */
    @AtomMethod("kjdp_getJobDataAtom")
    @InputParams({
            @InputParam(para_code = "JOB_NAME", para_name = "任务标识", nullable = false, length = 32),
            @InputParam(para_code = "JOB_GROUP", para_name = "任务类型", nullable = false, length = 16),
    })
    public AtomResult getJobData(GenericRequest request) {
        AtomResult result = new AtomResult();
        List<Map> retList = new ArrayList<>();
        String jobName = request.getString("JOB_NAME");
        String jobGroup = request.getString("JOB_GROUP");
        try {
            JobKey jobKey = JobKey.jobKey(jobName, jobGroup);
            // A missing job is reported as a failure rather than as an empty list, so callers can
            // tell an unknown job from one with no parameters. The key prints as group.name, so
            // group daily and name report give 任务[daily.report]不存在.
            JobDetail jobDetail = scheduler.getJobDetail(jobKey);
            if (jobDetail == null) {
                result.setMessage(BizAtomMessages.BIZ_ATOM_FAIL_MSG, StringUtils.format("任务[{}]不存在", jobKey));
                return result;
            }
            JobDataMap jobDataMap = jobDetail.getJobDataMap();
            // Each parameter becomes one row carrying its job key; a job without parameters yields
            // an empty list. Values are read with getString, matching addJobData, which stores
            // only strings.
            for (String key : jobDataMap.keySet()) {
                retList.add(CollectionUtils.toMap(
                        "JOB_NAME", jobKey.getName(),
                        "JOB_GROUP", jobKey.getGroup(),
                        "JOB_DATA_KEY", key,
                        "JOB_DATA_VALUE", jobDataMap.getString(key)
                ));
            }
        } catch (SchedulerException e) {
            LogUtils.error(e);
            result.setMessage(BizAtomMessages.BIZ_ATOM_FAIL_MSG, e.getMessage());
            return result;
        }
        result.setDataList(retList);
        return result;
    }

    /**
     * 添加任务运行参数
     * 需传入其所属任务信息
     * @param request
     * @return
     */
    @AtomMethod("kjdp_addJobDataAtom")
    @InputParams({
            // The job must already exist; parameters cannot be attached until addJobDetail has
            // stored it.
            @InputParam(para_code = "JOB_NAME", para_name = "任务标识", nullable = false, length = 32),
            @InputParam(para_code = "JOB_GROUP", para_name = "任务类型", nullable = false, length = 16),
            @InputParam(para_code = "JOB_DATA_KEY", para_name = "参数名称", nullable = false, length = 32),
            @InputParam(para_code = "JOB_DATA_VALUE", para_name = "参数值", nullable = false, length = 32),
    })
    public AtomResult addJobData(GenericRequest request) {
        AtomResult result = new AtomResult();
        String jobName = request.getString("JOB_NAME");
        String jobGroup = request.getString("JOB_GROUP");
        String key = request.getString("JOB_DATA_KEY");
        String value = request.getString("JOB_DATA_VALUE");

        try {
            JobKey jobKey = JobKey.jobKey(jobName, jobGroup);
            // Same lookup and missing-job message as getJobData, and nothing is written when the
            // job does not exist.
            JobDetail jobDetail = scheduler.getJobDetail(jobKey);
            if (jobDetail == null) {
                result.setMessage(BizAtomMessages.BIZ_ATOM_FAIL_MSG, StringUtils.format("任务[{}]不存在", jobKey));
                return result;
            }
            // The edit takes effect only when the fetched detail is stored again below. That store
            // replaces the job definition while its triggers stay attached.
            JobDataMap jobDataMap = jobDetail.getJobDataMap();
            // An existing key is overwritten, so this is also how a value is changed.
            jobDataMap.put(key, value);
            //以替换方式重新保存任务，使参数变更生效
            scheduler.addJob(jobDetail, true);
        } catch (SchedulerException e) {
            LogUtils.error(e);
            result.setMessage(BizAtomMessages.BIZ_ATOM_FAIL_MSG, e.getMessage());
            return result;
        }
        return result;
    }

    /**
     * 删除任务运行参数
     * 需传入其所属任务信息
     * @param request
     * @return
     */
    @AtomMethod("kjdp_deleteJobDataAtom")
    @InputParams({
            @InputParam(para_code = "JOB_NAME", para_name = "任务标识", nullable = false, length = 32),
            @InputParam(para_code = "JOB_GROUP", para_name = "任务类型", nullable = false, length = 16),
            @InputParam(para_code = "JOB_DATA_KEY", para_name = "参数名称", nullable = false, length = 32),
    })
    public AtomResult deleteJobData(GenericRequest request) {
        AtomResult result = new AtomResult();
        String jobName = request.getString("JOB_NAME");
        String jobGroup = request.getString("JOB_GROUP");
        // Removing a parameter follows the same fetch, edit and store-with-replace sequence as
        // addJobData. It also fails in the same way when the job is unknown.
        String key = request.getString("JOB_DATA_KEY");

        try {
            JobKey jobKey = JobKey.jobKey(jobName, jobGroup);
            JobDetail jobDetail = scheduler.getJobDetail(jobKey);
            if (jobDetail == null) {
                result.setMessage(BizAtomMessages.BIZ_ATOM_FAIL_MSG, StringUtils.format("任务[{}]不存在", jobKey));
                return result;
            }
            JobDataMap jobDataMap = jobDetail.getJobDataMap();
            // Removing a key that is absent changes nothing, but the job is still saved again.
            jobDataMap.remove(key);
            //以替换方式重新保存任务，使参数变更生效
            scheduler.addJob(jobDetail, true);
        } catch (SchedulerException e) {
            LogUtils.error(e);
            result.setMessage(BizAtomMessages.BIZ_ATOM_FAIL_MSG, e.getMessage());
            return result;
        }
        return result;
    }

    /**
     * 查询当前系统下所有的cron触发器任务
     * @param request
     * @return
     */
    @AtomMethod("kjdp_queryCronTriggersAtom")
    @InputParams({
            // Optional filters, applied as in queryAllJobs: the name is a prefix match and the
            // group an exact match.
            @InputParam(para_code = "TRIGGER_NAME", para_name = "触发器标识", nullable = true, length = 32),
            @InputParam(para_code = "TRIGGER_GROUP", para_name = "触发器标识", nullable = true, length = 16),
    })
    public AtomResult queryCronTriggers(GenericRequest request) {
        String triggerName = request.getString("TRIGGER_NAME");
        String triggerGroup = request.getString("TRIGGER_GROUP");
        AtomResult result = new AtomResult();
        List<Map> retList = new ArrayList<>();
        try {
            //遍历所有触发器，仅保留cron触发器
            Set<TriggerKey> triggerKeys = scheduler.getTriggerKeys(GroupMatcher.anyTriggerGroup());
            // getTriggerKeys returns triggers of every kind; the cron check below decides which of
            // them appear.
            for (TriggerKey triggerKey : triggerKeys) {
                Trigger tmpTrigger = scheduler.getTrigger(triggerKey);
                // Non-cron triggers are left out of the list, even when they are attached to jobs
                // that queryAllJobs shows.
                if (tmpTrigger instanceof CronTrigger) {
                    CronTrigger trigger = (CronTrigger) tmpTrigger;
                    // TRIGGER_STATE is the ordinal of Quartz's TriggerState, sent as a string:
                    // NONE 0, NORMAL 1, PAUSED 2, COMPLETE 3, ERROR 4, BLOCKED 5. After
                    // pauseCronTrigger the row shows 2, and after resumeCronTrigger it normally
                    // shows 1 again.
                    JobKey jobKey = trigger.getJobKey();
                    // START_TIME and END_TIME are put in as Date objects, while the three fire
                    // times are formatted by DateUtils.formatDateTime.
                    retList.add(CollectionUtils.toMap(
                            "TRIGGER_NAME", triggerKey.getName(),
                            "TRIGGER_GROUP", triggerKey.getGroup(),
                            "DESCRIPTION", trigger.getDescription(),
                            "TRIGGER_STATE", scheduler.getTriggerState(triggerKey).ordinal() + "",
                            "CRON_EXPRESSION", trigger.getCronExpression(),
                            "JOB_NAME", jobKey.getName(),
                            "JOB_GROUP", jobKey.getGroup(),
                            "START_TIME", trigger.getStartTime(),
                            "END_TIME", trigger.getEndTime(),
                            "PREV_FIRE_TIME", DateUtils.formatDateTime(trigger.getPreviousFireTime()),
                            "NEXT_FIRE_TIME", DateUtils.formatDateTime(trigger.getNextFireTime()),
                            "FINAL_FIRE_TIME", DateUtils.formatDateTime(trigger.getFinalFireTime())
                    ));
                }
            }
        } catch (SchedulerException e) {
            LogUtils.error(e);
            result.setMessage(BizAtomMessages.BIZ_ATOM_FAIL_MSG, e.getMessage());
            return result;
        }
        //按参数筛选
        retList = CollectionUtils.filter(retList, (Integer i, Map map) -> {
            String tmpTriggerName = ObjectUtils.toString(map.get("TRIGGER_NAME"));
            if (!StringUtils.isEmpty(triggerName)) {
                if (!tmpTriggerName.startsWith(triggerName))
                    return false;
            }
            String tmpTriggerGroup = ObjectUtils.toString(map.get("TRIGGER_GROUP"));
            if (!StringUtils.isEmpty(triggerGroup)) {
                if (!tmpTriggerGroup.equals(triggerGroup))
                    return false;
            }
            return true;
        });
        result.setDataList(retList);
        return result;
    }

    /**
     * 添加cron触发器任务
     * @param request
     * @return
     */
    @AtomMethod("kjdp_addCronTriggerAtom")
    @InputParams({
            // All six values are required. JOB_NAME and JOB_GROUP name the job the trigger will
            // fire, not the trigger itself.
            @InputParam(para_code = "TRIGGER_NAME", para_name = "触发器标识", nullable = false, length = 32),
            @InputParam(para_code = "TRIGGER_GROUP", para_name = "触发器标识", nullable = false, length = 16),
            @InputParam(para_code = "DESCRIPTION", para_name = "触发器描述", nullable = false, length = 128),
            @InputParam(para_code = "CRON_EXPRESSION", para_name = "cron表达式", nullable = false, length = 128),
            @InputParam(para_code = "JOB_NAME", para_name = "任务标识", nullable = false, length = 32),
            @InputParam(para_code = "JOB_GROUP", para_name = "任务类型", nullable = false, length = 16),
    })
    public AtomResult addCronTrigger(GenericRequest request) {
        String triggerName = request.getString("TRIGGER_NAME");
        String triggerGroup = request.getString("TRIGGER_GROUP");
        String description = request.getString("DESCRIPTION");
        String cronExpression = request.getString("CRON_EXPRESSION");
        String jobName = request.getString("JOB_NAME");
        String jobGroup = request.getString("JOB_GROUP");

        AtomResult result = new AtomResult();
        try {
            // No start time is set, so TriggerBuilder starts the trigger now, and its first fire
            // is the next time the cron expression matches after that. No end time is set either,
            // so it keeps firing until deleted.
            Trigger trigger = TriggerBuilder
                    .newTrigger()
                    .withIdentity(triggerName, triggerGroup)
                    .withDescription(description)
                    .withSchedule(CronScheduleBuilder.cronSchedule(cronExpression))
                    .forJob(JobKey.jobKey(jobName, jobGroup))
                    .build();
            // The job named by forJob must already be stored, and a trigger key already in use
            // makes Quartz throw; both failures come back as the result message.
            scheduler.scheduleJob(trigger);
        } catch (SchedulerException e) {
            LogUtils.error(e);
            result.setMessage(BizAtomMessages.BIZ_ATOM_FAIL_MSG, e.getMessage());
            return result;
        }
        return result;
    }

    /**
     * 删除cron触发器任务
     * @param request
     * @return
     */
    @AtomMethod("kjdp_deleteCronTriggerAtom")
    @InputParams({
            @InputParam(para_code = "TRIGGER_NAME", para_name = "触发器标识", nullable = false, length = 32),
            @InputParam(para_code = "TRIGGER_GROUP", para_name = "触发器标识", nullable = false, length = 16),
    })
    public AtomResult deleteCronTrigger(GenericRequest request) {
        String triggerName = request.getString("TRIGGER_NAME");
        String triggerGroup = request.getString("TRIGGER_GROUP");
        AtomResult result = new AtomResult();
        try {
            // The same name and group given to addCronTrigger must be passed here to remove that
            // trigger.
            TriggerKey triggerKey = TriggerKey.triggerKey(triggerName, triggerGroup);
            // The existence check makes deleting an unknown trigger succeed with an empty result.
            // Jobs created by addJobDetail are durable, so removing their last trigger leaves the
            // job stored.
            if (scheduler.checkExists(triggerKey))
                scheduler.unscheduleJob(triggerKey);
        } catch (SchedulerException e) {
            LogUtils.error(e);
            result.setMessage(BizAtomMessages.BIZ_ATOM_FAIL_MSG, e.getMessage());
            return result;
        }
        return result;
    }

    /**
     * 暂停cron触发器任务
     * @param request
     * @return
     */
    @AtomMethod("kjdp_pauseCronTriggerAtom")
    @InputParams({
            @InputParam(para_code = "TRIGGER_NAME", para_name = "触发器标识", nullable = false, length = 32),
            @InputParam(para_code = "TRIGGER_GROUP", para_name = "触发器标识", nullable = false, length = 16),
    })
    public AtomResult pauseCronTrigger(GenericRequest request) {
        String triggerName = request.getString("TRIGGER_NAME");
        String triggerGroup = request.getString("TRIGGER_GROUP");
        AtomResult result = new AtomResult();
        try {
            // Although named for cron triggers, this call acts on a trigger key of any kind.
            TriggerKey triggerKey = TriggerKey.triggerKey(triggerName, triggerGroup);
            // Only this trigger stops firing; the job and its other triggers keep running.
            // resumeCronTrigger reverses it.
            scheduler.pauseTrigger(triggerKey);
        } catch (SchedulerException e) {
            LogUtils.error(e);
            result.setMessage(BizAtomMessages.BIZ_ATOM_FAIL_MSG, e.getMessage());
            return result;
        }
        return result;
    }

    /**
     * 恢复cron触发器任务
     * @param request
     * @return
     */
    @AtomMethod("kjdp_resumeCronTriggerAtom")
    @InputParams({
            @InputParam(para_code = "TRIGGER_NAME", para_name = "触发器标识", nullable = false, length = 32),
            @InputParam(para_code = "TRIGGER_GROUP", para_name = "触发器标识", nullable = false, length = 16),
    })
    public AtomResult resumeCronTrigger(GenericRequest request) {
        String triggerName = request.getString("TRIGGER_NAME");
        String triggerGroup = request.getString("TRIGGER_GROUP");
        // Resuming moves the trigger out of the paused state, which queryCronTriggers reports
        // through TRIGGER_STATE.
        AtomResult result = new AtomResult();
        try {
            TriggerKey triggerKey = TriggerKey.triggerKey(triggerName, triggerGroup);
            // Fire times missed while paused are handled by the trigger's misfire instruction when
            // it resumes.
            scheduler.resumeTrigger(triggerKey);
        } catch (SchedulerException e) {
            LogUtils.error(e);
            result.setMessage(BizAtomMessages.BIZ_ATOM_FAIL_MSG, e.getMessage());
            return result;
        }
        return result;
    }

}
