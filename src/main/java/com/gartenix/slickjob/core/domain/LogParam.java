/*
 * JSON body of /log: ExecutorServer uses logId to find the log and fromLineNum as the line to
 * start reading from.
 */
package com.gartenix.slickjob.core.domain;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 读取执行日志参数
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LogParam implements Serializable {
    private static final long serialVersionUID = 42L;

    private long logDateTim;
    private long logId;
    private int fromLineNum;

}
