package com.gartenix.slickjob.core.executor.handler;

import com.gartenix.slickjob.common.ReturnT;

/**
 * 任务处理器；GLUE(Java) 任务的源码即继承本类的 Groovy 类
 */
public abstract class IJobHandler {

    /**
     * 执行任务，抛出异常即执行失败
     */
    public abstract ReturnT<String> execute(String param) throws Exception;

    /**
     * 任务线程启动时调用
     */
    public void init() throws Exception {
    }

    /**
     * 任务线程结束时调用
     */
    public void destroy() throws Exception {
    }

}
