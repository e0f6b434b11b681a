/*
 * Wraps Quartz's CronExpression to validate expressions and compute a job's next fire time,
 * turning Quartz's checked parse error into an unchecked one.
 */
package com.gartenix.slickjob.core.cron;

import com.gartenix.slickjob.core.schedule.trigger.TriggerTypeEnum;
import com.gartenix.slickjob.pojo.ScheduleJobInfo;

import java.text.ParseException;
import java.util.Date;

/**
 * Quartz 语法的 cron 表达式，解析交给 org.quartz.CronExpression
 */
public class CronExpression {

    public static boolean isValidExpression(String cronExpression) {
        return org.quartz.CronExpression.isValidExpression(cronExpression);
    }

    /**
     * 任务在 fromTime 之后的下一次触发时间；非 CRON 调度返回 null，cron 非法时抛出 IllegalArgumentException
     */
    public static Date generateNextValidTime(ScheduleJobInfo jobInfo, Date fromTime) {
        if (!TriggerTypeEnum.CRON.name().equals(jobInfo.getScheduleType())) {
            return null;
        }
        try {
            // A new parser is built on each call; a null from getNextValidTimeAfter means the
            // expression has no fire time after fromTime.
            return new org.quartz.CronExpression(jobInfo.getJobCron()).getNextValidTimeAfter(fromTime);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

}
