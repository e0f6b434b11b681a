package com.gartenix.slickjob.core.executor.handler.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * job描述类
 **/
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface SlickJob {

    /**
     * jobHandlerName
     */
    String value();

    /**
     * name of the bean's init method
     */
    String init() default "";

    /**
     * name of the bean's destroy method
     */
    String destroy() default "";

}
