/*
 * Adapts a bean method into a job handler by reflection: execute calls the main method with the
 * String parameter and casts the result, while init and destroy call their optional methods with
 * no arguments and skip them when they are null.
 */
package com.gartenix.slickjob.core.executor.handler.impl;

import com.gartenix.slickjob.common.ReturnT;
import com.gartenix.slickjob.core.executor.handler.IJobHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 以 @SlickJob 方法为处理器：方法接收一个 String 参数，返回 ReturnT&lt;String&gt;
 */
public class MethodJobHandler extends IJobHandler {

    private final Object target;
    private final Method method;
    private final Method initMethod;
    private final Method destroyMethod;

    public MethodJobHandler(Object target, Method method, Method initMethod, Method destroyMethod) {
        this.target = target;
        this.method = method;
        this.initMethod = initMethod;
        this.destroyMethod = destroyMethod;
    }

    @Override
    @SuppressWarnings("unchecked")
    public ReturnT<String> execute(String param) throws Exception {
        // The cast is unchecked, so a method returning another type only fails where the result is
        // used as a ReturnT; a void method yields null.
        return (ReturnT<String>) invoke(method, param);
    }

    @Override
    public void init() throws Exception {
        if (initMethod != null) {
            invoke(initMethod);
        }
    }

    @Override
    public void destroy() throws Exception {
        if (destroyMethod != null) {
            invoke(destroyMethod);
        }
    }

    private Object invoke(Method m, Object... args) throws Exception {
        try {
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // Unwraps the method's own exception so callers see it directly; an Error cause is not
            // unwrapped, and the InvocationTargetException is thrown instead.
            throw cause instanceof Exception ? (Exception) cause : e;
        }
    }

    @Override
    public String toString() {
        return super.toString() + "[" + target.getClass() + "#" + method.getName() + "]";
    }
}
