/*
 * Lombok @Data generates the accessors. TriggerTask reads this record to build each trigger, and
 * ScheduleJobExecutor compares cached instances of it by identity.
 */
package com.gartenix.slickjob.pojo;

import java.util.Date;

import lombok.Data;

/**
 * 任务信息
 */
@Data
public class ScheduleJobInfo {

    private Integer id;
    private Integer appId;
    private String appName;
    private String jobDescription;
    private String author;
    private String alarmEmail;

    // 调度类型，TriggerTypeEnum.CRON 的名称
    private String scheduleType;
    private String jobCron;

    private String glueType;
    private String glueSource;
    /**
     * When null, the trigger sends a glue update time of 0.
     */
    private Date glueUpdatetime;

    private String jobHandler;
    private String jobParam;
    private String loadBalanceStrategy;
    private String executorBlockStrategy;
    /**
     * JobThread treats this as seconds; 0 or less runs the handler with no time limit.
     */
    private int executeTimeout;
    /**
     * Used by TriggerTask whenever a trigger is called with a negative retry count.
     */
    private int failRetryCount;
    private String childJobId;

    // JobCommon.JOB_STATUS_NORMAL 为运行中
    private Integer status;
    private long triggerLastTime;
    private long triggerNextTime;

    private Date createTime;
    private Date updateTime;

}
