/*
 * Registers each Spring-bean method carrying SlickJob as a named job handler, then starts the
 * inherited executor once all singletons exist. Spring first hands over the context through
 * setApplicationContext, which keeps it in a static field. afterSingletonsInstantiated then scans
 * the beans, refreshes the glue factory and calls super.start(), in that order. For each annotated
 * method the name is checked for blanks and clashes, the optional init and destroy methods are
 * looked up, and a MethodJobHandler wraps bean and methods. destroy only hands off to the base
 * class.
 */
package com.gartenix.slickjob.core.executor.impl;

import com.gartenix.slickjob.core.executor.SlickJobExecutor;
import com.gartenix.slickjob.core.executor.glue.GlueFactory;
import com.gartenix.slickjob.core.executor.handler.annotation.SlickJob;
import com.gartenix.slickjob.core.executor.handler.impl.MethodJobHandler;

import java.lang.reflect.Method;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.MethodIntrospector;
import org.springframework.core.annotation.AnnotatedElementUtils;

public class SlickJobSpringExecutor extends SlickJobExecutor implements ApplicationContextAware, SmartInitializingSingleton, DisposableBean {
    private static final Logger logger = LoggerFactory.getLogger(SlickJobSpringExecutor.class);

    /**
     * Static, so getApplicationContext works without an instance; whichever context was set last
     * is the one returned.
     */
    private static ApplicationContext applicationContext;


    @Override
    public void afterSingletonsInstantiated() {
        // Handlers are registered before super.start() runs, so the executor starts with the full
        // set of method handlers.
        initJobHandlerMethodRepository(applicationContext);
        GlueFactory.refreshInstance(1);
        try {
            super.start();
        } catch (Exception e) {
            // Checked exceptions from start are wrapped so they can leave this Spring callback,
            // which declares none.
            throw new RuntimeException(e);
        }
    }



    @Override
    public void destroy() {
        super.destroy();
    }


    private void initJobHandlerMethodRepository(ApplicationContext applicationContext) {
        // With no context set, no handlers are registered but the executor is still started.
        if (applicationContext == null) {
            return;
        }
        // Arguments false and true ask for singleton beans only, allowing eager initialisation of
        // factory beans so their types can be matched.
        String[] beanDefinitionNames = applicationContext.getBeanNamesForType(Object.class, false, true);
        for (String beanDefinitionName : beanDefinitionNames) {
            Object bean = applicationContext.getBean(beanDefinitionName);

            Map<Method, SlickJob> annotatedMethods = null;
            try {
                // selectMethods keeps only the methods whose lookup returns non-null; if
                // resolution throws, the error is logged and annotatedMethods stays null, so that
                // bean is skipped.
                annotatedMethods = MethodIntrospector.selectMethods(bean.getClass(),
                        new MethodIntrospector.MetadataLookup<SlickJob>() {
                            @Override
                            public SlickJob inspect(Method method) {
                                // The merged lookup also searches the method's hierarchy and
                                // meta-annotations, not only annotations placed directly on it.
                                return AnnotatedElementUtils.findMergedAnnotation(method, SlickJob.class);
                            }
                        });
            } catch (Throwable ex) {
                logger.error("slick-job method-jobhandler resolve error for bean[" + beanDefinitionName + "].", ex);
            }
            if (annotatedMethods == null || annotatedMethods.isEmpty()) {
                continue;
            }

            for (Map.Entry<Method, SlickJob> methodSlickJobEntry : annotatedMethods.entrySet()) {
                Method executeMethod = methodSlickJobEntry.getKey();
                SlickJob slickJob = methodSlickJobEntry.getValue();
                if (slickJob == null) {
                    continue;
                }

                String name = slickJob.value();
                // A name of only whitespace, such as "  ", aborts the whole scan with an
                // exception.
                if (name.trim().length() == 0) {
                    throw new RuntimeException("slick-job method-jobhandler name invalid, for[" + bean.getClass() + "#" + executeMethod.getName() + "] .");
                }
                // A name already registered throws rather than replacing the earlier handler.
                if (loadJobHandler(name) != null) {
                    throw new RuntimeException("slick-job jobhandler[" + name + "] naming conflicts.");
                }

                // execute method
                executeMethod.setAccessible(true);

                // init and destroy
                Method initMethod = null;
                Method destroyMethod = null;

                // Names are resolved with getDeclaredMethod and no parameter types, so only a
                // no-argument method declared on the bean's runtime class itself is found, not an
                // inherited one.
                if (slickJob.init().trim().length() > 0) {
                    try {
                        initMethod = bean.getClass().getDeclaredMethod(slickJob.init());
                        initMethod.setAccessible(true);
                    } catch (NoSuchMethodException e) {
                        throw new RuntimeException("slick-job method-jobhandler initMethod invalid, for[" + bean.getClass() + "#" + executeMethod.getName() + "] .");
                    }
                }
                if (slickJob.destroy().trim().length() > 0) {
                    try {
                        destroyMethod = bean.getClass().getDeclaredMethod(slickJob.destroy());
                        destroyMethod.setAccessible(true);
                    } catch (NoSuchMethodException e) {
                        throw new RuntimeException("slick-job method-jobhandler destroyMethod invalid, for[" + bean.getClass() + "#" + executeMethod.getName() + "] .");
                    }
                }

                // registry jobhandler
                registJobHandler(name, new MethodJobHandler(bean, executeMethod, initMethod, destroyMethod));
            }

        }
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // An instance callback writes the static field, so a second executor bean would overwrite
        // the first one's context.
        SlickJobSpringExecutor.applicationContext = applicationContext;
    }

    public static ApplicationContext getApplicationContext() {
        return applicationContext;
    }
}
