/*
 * Fires cron jobs held in ScheduleJob's cache using a pool of 10 scheduler threads. scheduleJob
 * cancels any pending fire for the id, computes the next cron time from now and schedules a single
 * one-shot fire. Each fire checks that the cache still holds the very same ScheduleJobInfo
 * instance (by identity, not equality), triggers the job and schedules the following fire, so a
 * job runs as a chain of one-shot tasks. Replacing or removing the cache entry ends the old chain
 * at its next fire.
 */
package com.gartenix.slickjob.core.schedule.executor;

import com.gartenix.slickjob.core.ScheduleJob;
import com.gartenix.slickjob.core.cron.CronExpression;
import com.gartenix.slickjob.core.schedule.trigger.TriggerTask;
import com.gartenix.slickjob.core.schedule.trigger.TriggerTypeEnum;
import com.gartenix.slickjob.pojo.ScheduleJobInfo;

import jakarta.annotation.PreDestroy;

import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 按 cron 触发本节点缓存中的任务。每次触发前核对缓存中的任务仍是排期时的那一个，
 * 任务被替换或移出缓存后，旧的排期不再触发。
 */
@Component
public class ScheduleJobExecutor {
    private static final Logger logger = LoggerFactory.getLogger(ScheduleJobExecutor.class);

    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(10);
    /**
     * Holds the latest pending future per job id; each scheduled fire overwrites the entry of the
     * one before it.
     */
    private final ConcurrentHashMap<Integer, ScheduledFuture<?>> scheduledJobs = new ConcurrentHashMap<>();

    @Resource
    private TriggerTask triggerTask;

    /**
     * 按缓存中的任务重新排期
     */
    public synchronized void scheduleJob(Integer id) {
        // Cancelling with false does not interrupt a fire that is already running. That fire's own
        // scheduleNext then drops out on the identity check once the cache holds a new instance.
        removeJobById(id);
        ScheduleJobInfo jobInfo = ScheduleJob.getById(id);
        if (jobInfo != null) {
            scheduleNext(id, jobInfo, new Date());
        }
    }

    public void removeJobById(Integer id) {
        ScheduledFuture<?> future = scheduledJobs.remove(id);
        if (future != null) {
            future.cancel(false);
        }
    }

    private synchronized void scheduleNext(Integer id, ScheduleJobInfo jobInfo, Date fromTime) {
        // The identity is checked again here because the trigger call in fire can take time, and
        // the cache entry may be replaced before the next time is computed.
        if (ScheduleJob.getById(id) != jobInfo) {
            return;
        }
        Date nextTime;
        try {
            nextTime = CronExpression.generateNextValidTime(jobInfo, fromTime);
        } catch (Exception e) {
            logger.error("任务 {} 的 cron 非法", id, e);
            return;
        }
        // A null next time means the cron has no later match, so the chain ends and nothing stays
        // pending.
        if (nextTime == null) {
            return;
        }
        // A next time already in the past gives a delay of 0, so the fire runs at once instead of
        // being dropped.
        long delay = Math.max(0, nextTime.getTime() - System.currentTimeMillis());
        scheduledJobs.put(id, scheduler.schedule(() -> fire(id, jobInfo, nextTime), delay, TimeUnit.MILLISECONDS));
    }

    private void fire(Integer id, ScheduleJobInfo jobInfo, Date fireTime) {
        ScheduleJobInfo current = ScheduleJob.getById(id);
        if (current != jobInfo) {
            // 已移出缓存的任务不再排期
            if (current == null) {
                // The map entry is removed only when the job has left the cache. When the job was
                // replaced, the entry belongs to the new chain and is left alone.
                scheduledJobs.remove(id);
            }
            return;
        }
        try {
            // -1 and the two nulls make TriggerTask use the job's own retry count, parameter and
            // registered addresses.
            triggerTask.trigger(id, TriggerTypeEnum.CRON, -1, null, null);
        } catch (Exception e) {
            logger.error("任务 {} 触发失败", id, e);
        }
        // The next time is computed from the later of the planned time and now, so a slow trigger
        // skips the matches it overran. For example, with a cron that matches each minute, a fire
        // planned for 10:00:00 whose trigger ends at 10:01:30 is next scheduled after 10:01:30.
        scheduleNext(id, jobInfo, new Date(Math.max(fireTime.getTime(), System.currentTimeMillis())));
    }

    @PreDestroy
    public void shutdown() {
        // shutdownNow drops every pending fire and interrupts the fires that are running.
        scheduler.shutdownNow();
    }

}
