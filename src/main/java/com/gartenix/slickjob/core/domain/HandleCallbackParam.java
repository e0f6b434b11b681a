/*
 * Carries one execution result from the executor: the log entry and job it belongs to, a result
 * code and a message.
 */
package com.gartenix.slickjob.core.domain;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 执行结果回调
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class HandleCallbackParam implements Serializable {
    private static final long serialVersionUID = 42L;

    private long logId;
    private int jobId;
    private int handleCode;
    private String handleMsg;

}
