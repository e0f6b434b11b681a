/*
 * Autowires a compiled handler's dependencies from the executor's Spring application context. When
 * that context is not available or the instance is null, it skips injection and the handler keeps
 * those dependencies unset.
 */
package com.gartenix.slickjob.core.executor.glue.impl;

import com.gartenix.slickjob.core.executor.glue.GlueFactory;
import com.gartenix.slickjob.core.executor.impl.SlickJobSpringExecutor;

import org.springframework.context.ApplicationContext;

/**
 * 编译出的处理器由执行器所在的 Spring 容器注入 bean
 */
public class SpringGlueFactory extends GlueFactory {

    @Override
    public void injectService(Object instance) {
        ApplicationContext applicationContext = SlickJobSpringExecutor.getApplicationContext();
        if (instance != null && applicationContext != null) {
            applicationContext.getAutowireCapableBeanFactory().autowireBean(instance);
        }
    }

}
