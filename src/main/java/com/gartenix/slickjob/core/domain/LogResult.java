/*
 * One chunk of an execution log returned by /log, giving the line range covered and its text; end
 * is set when SlickJobExecutor.isLogRunning is false.
 */
package com.gartenix.slickjob.core.domain;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 执行日志，end 表示该次执行已结束
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LogResult implements Serializable {
    private static final long serialVersionUID = 42L;

    private int fromLineNum;
    private int toLineNum;
    private String logContent;
    private boolean end;

}
