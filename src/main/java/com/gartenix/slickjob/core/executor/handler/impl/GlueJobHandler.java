/*
 * Wraps a compiled handler and forwards execute, init and destroy to it unchanged.
 * ExecutorServer.run compares glueUpdatetime with each trigger's value and reuses this wrapper
 * only while the two are equal.
 */
package com.gartenix.slickjob.core.executor.handler.impl;

import com.gartenix.slickjob.common.ReturnT;
import com.gartenix.slickjob.core.executor.handler.IJobHandler;

/**
 * GLUE(Java) 处理器，记下源码的更新时间以判断是否需要重新编译
 */
public class GlueJobHandler extends IJobHandler {

    private final IJobHandler jobHandler;
    private final long glueUpdatetime;

    public GlueJobHandler(IJobHandler jobHandler, long glueUpdatetime) {
        this.jobHandler = jobHandler;
        this.glueUpdatetime = glueUpdatetime;
    }

    public long getGlueUpdatetime() {
        return glueUpdatetime;
    }

    @Override
    public ReturnT<String> execute(String param) throws Exception {
        return jobHandler.execute(param);
    }

    @Override
    public void init() throws Exception {
        jobHandler.init();
    }

    @Override
    public void destroy() throws Exception {
        jobHandler.destroy();
    }
}
