/*
 * Start and stop contract for scheduling components; interface fields are implicitly static, so
 * every implementer shares one fair lock and condition.
 */
package com.gartenix.slickjob.core.schedule.distribute;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public interface Distribute{

    ReentrantLock scheduleLock = new ReentrantLock(true);
    Condition scheduleCondition = scheduleLock.newCondition();
    /**
     * 启动
     */
    void start();

    /**
     * 结束
     */
    void shutdown();
}
