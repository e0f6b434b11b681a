/*
 * JSON body of /idleBeat: the job whose thread ExecutorServer checks for running or queued work.
 */
package com.gartenix.slickjob.core.domain;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 忙碌检测参数
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class IdleBeatParam implements Serializable {
    private static final long serialVersionUID = 42L;

    private int jobId;

}
