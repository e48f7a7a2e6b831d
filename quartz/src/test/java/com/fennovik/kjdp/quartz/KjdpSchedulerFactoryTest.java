/*
 * Checks that KjdpSchedulerFactory turns a QuartzConfig into a started, clustered JDBC scheduler,
 * that its job log writes QRTZ_JOB_LOG rows according to LogLvl, and that a bad setting makes
 * initialize throw and leaves no scheduler behind. The factory holds its scheduler statically, so
 * shutdown clears it, stops it and nulls that field, then removes the group's database rows; it
 * runs after each case and again inside runOnceEach. config builds every case's settings, and
 * logRows runs each SQL statement with GROUP bound as its only parameter.
 */
package com.fennovik.kjdp.quartz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.quartz.CronScheduleBuilder.cronSchedule;
import static org.quartz.JobBuilder.newJob;
import static org.quartz.TriggerBuilder.newTrigger;

import com.fennovik.kjdp.quartz.model.LogLvl;
import com.fennovik.kjdp.quartz.model.QuartzConfig;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.jdbcjobstore.JobStoreTX;

/**
 * Needs the schema of app/sql/quartz.sql in the local PostgreSQL database "test".
 */
public class KjdpSchedulerFactoryTest {

    private static final String URL = "jdbc:postgresql://127.0.0.1:5432/test";
    private static final String GROUP = "kjdpQuartzTest";
    /**
     * Static because Quartz creates a new OkJob instance for each run, so the count has to live
     * outside the instance; the cron case resets it before scheduling.
     */
    private static final AtomicInteger RUNS = new AtomicInteger();

    /**
     * Public and static with an implicit no-arg constructor, so Quartz's default job factory can
     * instantiate it by reflection.
     */
    public static class OkJob implements Job {
        @Override
        public void execute(JobExecutionContext context) {
            RUNS.incrementAndGet();
            // The ALL-level case expects this result as EXEC_MESSAGE, giving the row
            // "ok|null|done".
            context.setResult("done");
        }
    }

    public static class FailJob implements Job {
        @Override
        public void execute(JobExecutionContext context) throws JobExecutionException {
            // Expected in the log as "fail|1|boom", that is, state 1 with this message.
            throw new JobExecutionException("boom");
        }
    }

    private static QuartzConfig config(LogLvl logLvl) {
        QuartzConfig config = new QuartzConfig();
        // Also the SCHED_NAME whose QRTZ_SCHEDULER_STATE row shutdown deletes.
        config.setInstanceName(GROUP);
        config.setDataSourceName("qz");
        config.setUrl(URL);
        config.setDriverClassName("org.postgresql.Driver");
        config.setUsername("postgres");
        config.setPassword("");
        config.setInitialSize(1);
        config.setMaxActive(8);
        config.setValidationQuery("SELECT 1");
        config.setThreadCount(2);
        config.setThreadPriority(5);
        config.setLogLvl(logLvl);
        return config;
    }

    @After
    public void shutdown() throws Exception {
        Scheduler scheduler = KjdpSchedulerFactory.getScheduler();
        if (scheduler != null) {
            // clear removes every job and trigger from the JDBC store, so a cron trigger left by
            // one case cannot fire in the next; shutdown(true) waits for running jobs to finish.
            scheduler.clear();
            scheduler.shutdown(true);
            // the factory keeps its first scheduler for the JVM: forget it so the next case builds its own
            Field field = KjdpSchedulerFactory.class.getDeclaredField("scheduler");
            field.setAccessible(true);
            field.set(null, null);
        }
        // For a DELETE, execute returns false, so logRows reads nothing and returns an empty list.
        logRows("DELETE FROM QRTZ_JOB_LOG WHERE JOB_GROUP = ?");
        logRows("DELETE FROM QRTZ_SCHEDULER_STATE WHERE SCHED_NAME = ?");
    }

    @Test
    public void clusteredJdbcSchedulerRunsCronJob() throws Exception {
        KjdpSchedulerFactory.initialize(config(LogLvl.ALL));
        Scheduler scheduler = KjdpSchedulerFactory.getScheduler();
        assertTrue(scheduler.isStarted());
        assertTrue(scheduler.getMetaData().isJobStoreClustered());
        assertEquals(JobStoreTX.class, scheduler.getMetaData().getJobStoreClass());
        assertEquals("qz", KjdpSchedulerFactory.getDataSourceName());
        RUNS.set(0);
        // "* * * * * ?" fires every second; the loop below waits up to 100 x 100 ms, about 10 s,
        // for a second run.
        scheduler.scheduleJob(newJob(OkJob.class).withIdentity("cron", GROUP).build(),
                newTrigger().withIdentity("cron", GROUP).withSchedule(cronSchedule("* * * * * ?")).build());
        for (int i = 0; i < 100 && RUNS.get() < 2; i++) {
            Thread.sleep(100);
        }
        assertTrue("cron job ran " + RUNS.get() + " times", RUNS.get() >= 2);
    }

    @Test
    public void logPluginWritesRowsByLevel() throws Exception {
        // Rows come ordered by JOB_NAME, so "fail" precedes "ok". OFF writes no row, ERROR writes
        // only the failure and ALL writes both. The success state reads "null" because a SQL NULL
        // concatenates as that word.
        assertEquals(Arrays.asList(), runOnceEach(LogLvl.OFF));
        assertEquals(Arrays.asList("fail|1|boom"), runOnceEach(LogLvl.ERROR));
        assertEquals(Arrays.asList("fail|1|boom", "ok|null|done"), runOnceEach(LogLvl.ALL));
    }

    @Test
    public void missingSettingFailsInitialize() throws Exception {
        QuartzConfig config = config(LogLvl.ALL);
        // The SchedulerException message must name DruidConnectionProvider, so the failure comes
        // from the connection provider. The factory must then hold no scheduler, and the @After
        // shutdown skips its scheduler part.
        config.setUrl("");
        try {
            KjdpSchedulerFactory.initialize(config);
            fail();
        } catch (SchedulerException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("DruidConnectionProvider"));
        }
        assertNull(KjdpSchedulerFactory.getScheduler());
    }

    /**
     * Starts a scheduler at the level, runs a succeeding and a failing job once each and waits until
     * Quartz has recorded both runs as complete (one-shot trigger and job removed), then lists the
     * log rows as JOB_NAME|EXEC_STATE|EXEC_MESSAGE.
     */
    private List<String> runOnceEach(LogLvl logLvl) throws Exception {
        // Drops the previous level's scheduler and log rows, so each level starts from an empty
        // table with a newly built scheduler.
        shutdown();
        KjdpSchedulerFactory.initialize(config(logLvl));
        Scheduler scheduler = KjdpSchedulerFactory.getScheduler();
        JobKey ok = new JobKey("ok", GROUP);
        JobKey failed = new JobKey("fail", GROUP);
        // A trigger with no schedule fires once, and the job is not durable, so Quartz deletes the
        // job after that run; checkExists turning false marks the run as complete.
        scheduler.scheduleJob(newJob(OkJob.class).withIdentity(ok).build(), newTrigger().startNow().build());
        scheduler.scheduleJob(newJob(FailJob.class).withIdentity(failed).build(), newTrigger().startNow().build());
        // Polls up to 100 x 100 ms while either job still exists.
        for (int i = 0; i < 100 && (scheduler.checkExists(ok) || scheduler.checkExists(failed)); i++) {
            Thread.sleep(100);
        }
        assertTrue("runs not completed at " + logLvl, !scheduler.checkExists(ok) && !scheduler.checkExists(failed));
        // OCCUR_TIME is selected only for the format check in logRows.
        return logRows("SELECT JOB_NAME, EXEC_STATE, EXEC_MESSAGE, OCCUR_TIME FROM QRTZ_JOB_LOG WHERE JOB_GROUP = ? ORDER BY JOB_NAME");
    }

    private static List<String> logRows(String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection(URL, "postgres", "");
                PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, GROUP);
            // execute is true only when the statement gives a result set, so DELETE statements
            // skip the loop.
            if (ps.execute()) {
                ResultSet rs = ps.getResultSet();
                while (rs.next()) {
                    // OCCUR_TIME must be text of eight digits, a space, then two-digit hours,
                    // minutes and seconds separated by colons.
                    assertTrue(rs.getString(4).matches("\\d{8} \\d{2}:\\d{2}:\\d{2}"));
                    rows.add(rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3));
                }
            }
        }
        return rows;
    }
}
