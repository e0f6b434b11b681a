/*
 * JSON body of /run: ExecutorServer picks or builds the handler from glueType, executorHandler,
 * glueSource and glueUpdatetime, applies executorBlockStrategy, then queues the whole object on
 * the job thread.
 */
package com.gartenix.slickjob.core.domain;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 调度参数
 */
@Data
@NoArgsConstructor
public class TriggerParam implements Serializable {
    private static final long serialVersionUID = 42L;

    private int jobId;
    private int appId;
    private String executorHandler;
    private String executorParams;
    private String executorBlockStrategy;
    private int executorTimeout;
    private long logId;
    private long logDateTime;
    private String glueType;
    private String glueSource;
    private long glueUpdatetime;

}
