/*
 * JSON body of /kill: the job whose registered thread ExecutorServer stops and removes from the
 * registry.
 */
package com.gartenix.slickjob.core.domain;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 终止任务参数
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class KillParam implements Serializable {
    private static final long serialVersionUID = 42L;

    private int jobId;

}
