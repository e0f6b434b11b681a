package com.gartenix.slickjob.controller.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 权限限制
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface PermissionLimit {

    /**
     * 需要登录
     */
    boolean limit() default true;

    /**
     * 需要管理员权限
     */
    boolean adminuser() default false;

}
