/*
 * Holds the integer codes that mark a scheduled job's status as normal (0) or abnormal (1).
 */
package com.gartenix.slickjob.common;

public class JobCommon {

    // 调度任务状态
    public static final Integer JOB_STATUS_NORMAL = 0; // 正常
    public static final Integer JOB_STATUS_UNNORMAL = 1; // 异常

}
