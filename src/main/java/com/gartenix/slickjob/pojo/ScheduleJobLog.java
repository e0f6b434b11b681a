/*
 * Lombok @Data generates the accessors. TriggerTask saves one row per trigger attempt and then
 * updates it with the executor address and trigger outcome.
 */
package com.gartenix.slickjob.pojo;

import java.util.Date;

import lombok.Data;

/**
 * 任务调度日志，空字段在更新时保持不变
 */
@Data
public class ScheduleJobLog {

    private Long id;
    private Integer jobId;
    private Integer appId;

    private String executorAddress;
    private String executorHandler;
    private String executorParam;
    private String triggerType;
    /**
     * The retries still allowed after this attempt, not the total for the job.
     */
    private Integer failRetryCount;

    private Date triggerTime;
    private Integer triggerCode;
    private String triggerMsg;

    private Date handleTime;
    private Integer handleCode;
    private String handleMsg;

}
