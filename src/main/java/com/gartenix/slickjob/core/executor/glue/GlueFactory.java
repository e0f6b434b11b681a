/*
 * Holds one replaceable factory that compiles Groovy source with a Groovy class loader, builds an
 * instance through the no-arg constructor and checks that it is an IJobHandler. Only after that
 * check does the injectService hook run, and subclasses override that hook.
 */
package com.gartenix.slickjob.core.executor.glue;

import com.gartenix.slickjob.core.executor.glue.impl.SpringGlueFactory;
import com.gartenix.slickjob.core.executor.handler.IJobHandler;

import groovy.lang.GroovyClassLoader;

/**
 * 把 GLUE(Java) 源码编译为 IJobHandler
 */
public class GlueFactory {

    private static GlueFactory glueFactory = new GlueFactory();

    public static GlueFactory getInstance() {
        return glueFactory;
    }

    /**
     * @param type 0 普通实例，1 注入 Spring bean 的实例
     */
    public static void refreshInstance(int type) {
        // Any type other than 0 selects the Spring-injecting factory, e.g. 2 behaves like 1; the
        // old factory is replaced along with its class loader.
        glueFactory = type == 0 ? new GlueFactory() : new SpringGlueFactory();
    }

    private final GroovyClassLoader groovyClassLoader = new GroovyClassLoader();

    public IJobHandler loadNewInstance(String codeSource) throws Exception {
        if (codeSource == null || codeSource.trim().length() == 0) {
            throw new IllegalArgumentException(">>>>>>>>>>> slick-glue, loadNewInstance error, codeSource is null");
        }
        // Each call compiles a new class; a class without an accessible no-arg constructor throws
        // on the next line.
        Class<?> clazz = groovyClassLoader.parseClass(codeSource);
        Object instance = clazz.getDeclaredConstructor().newInstance();
        if (!(instance instanceof IJobHandler)) {
            throw new IllegalArgumentException(">>>>>>>>>>> slick-glue, loadNewInstance error, "
                    + "cannot convert from instance[" + instance.getClass() + "] to IJobHandler");
        }
        // Injection runs only after the type check, so a class that is not an IJobHandler is never
        // injected.
        injectService(instance);
        return (IJobHandler) instance;
    }

    /**
     * 注入依赖，默认不注入
     */
    public void injectService(Object instance) {
    }

}
