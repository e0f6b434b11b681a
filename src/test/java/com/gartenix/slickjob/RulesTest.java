/*
 * Checks, without any running service, the rules the jobs rest on: user app permissions, the next
 * fire time from a cron, the task-list text round trip, and how quickly the callback thread stops.
 */
package com.gartenix.slickjob;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gartenix.slickjob.core.cron.CronExpression;
import com.gartenix.slickjob.core.domain.NodeTaskRecord;
import com.gartenix.slickjob.core.schedule.thread.TriggerCallbackThread;
import com.gartenix.slickjob.pojo.ScheduleJobInfo;
import com.gartenix.slickjob.pojo.ScheduleJobUser;
import com.gartenix.slickjob.util.Utils;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The rules the jobs rest on, without the services.
 */
class RulesTest {

    /**
     * Permission is a comma-separated list of app ids matched as whole numbers, so 13 passes while
     * 3 does not; a null permission denies, and role 1 passes anyway.
     */
    @Test
    void appPermission() {
        ScheduleJobUser user = new ScheduleJobUser();
        user.setPermission("1,13");
        assertTrue(user.validPermission(13));
        assertFalse(user.validPermission(3));
        user.setPermission(null);
        assertFalse(user.validPermission(1));
        user.setRole(1);
        assertTrue(user.validPermission(1));
    }

    /**
     * A daily noon cron fires within 24 hours after from, hour 25 throws IllegalArgumentException,
     * and a job of type NONE gets null.
     */
    @Test
    void nextTimeOnlyForCronJobs() {
        ScheduleJobInfo job = new ScheduleJobInfo();
        job.setScheduleType("CRON");
        job.setJobCron("0 0 12 * * ?");
        Date from = new Date();
        Date next = CronExpression.generateNextValidTime(job, from);
        assertTrue(next.after(from) && next.getTime() - from.getTime() <= 24 * 3600 * 1000L);
        job.setJobCron("0 0 25 * * ?");
        assertThrows(IllegalArgumentException.class, () -> CronExpression.generateNextValidTime(job, from));
        job.setScheduleType("NONE");
        assertNull(CronExpression.generateNextValidTime(job, from));
    }

    /**
     * Tasks added as 7 then 1 read back as [1, 7], so the serialized list is in ascending order;
     * "[]" holds zero tasks, and a blank string parses to null.
     */
    @Test
    void taskListsReadBackAsWritten() {
        NodeTaskRecord record = new NodeTaskRecord("node", 0);
        record.addTask(7);
        record.addTask(1);
        assertEquals(List.of(1, 7), Utils.deSerializedToTaskList(record.serializedTaskList()));
        assertEquals(0, new NodeTaskRecord("node", "[]").getTaskNum());
        assertNull(Utils.deSerializedToTaskList(" "));
        assertEquals(List.of("b"), Utils.diffList(List.of("a", "b"), List.of("a", "c")));
    }

    /**
     * toStop on a thread that has been running for half a second must return within 5 s.
     */
    @Test
    void callbackThreadStopsAtOnce() throws Exception {
        TriggerCallbackThread callbackThread = new TriggerCallbackThread();
        callbackThread.start();
        Thread.sleep(500);
        long begin = System.currentTimeMillis();
        callbackThread.toStop();
        assertTrue(System.currentTimeMillis() - begin < 5000);
    }
}
