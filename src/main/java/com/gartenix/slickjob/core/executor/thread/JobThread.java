/*
 * Runs the triggers of one job one at a time on a dedicated thread. pushTriggerQueue queues a
 * trigger unless its log id is already queued or running. run polls the queue, executes the
 * handler with that log id as JobLogger's context and sends each result to the admin callback.
 * toStop makes the loop end after the current poll or execution: a trigger that was running is
 * then reported as stopped while running, and each trigger still queued is reported as stopped
 * without running. handler.init runs once before the loop and handler.destroy once after it.
 */
package com.gartenix.slickjob.core.executor.thread;

import com.gartenix.slickjob.common.ReturnT;
import com.gartenix.slickjob.core.domain.HandleCallbackParam;
import com.gartenix.slickjob.core.domain.TriggerParam;
import com.gartenix.slickjob.core.executor.SlickJobExecutor;
import com.gartenix.slickjob.core.executor.handler.IJobHandler;
import com.gartenix.slickjob.core.executor.log.JobLogger;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 每个任务一个线程，按顺序执行触发队列，并把结果回调给调度中心
 */
public class JobThread extends Thread {
    private static final Logger logger = LoggerFactory.getLogger(JobThread.class);

    private final int jobId;
    private final IJobHandler handler;
    /**
     * Unbounded queue, so a push never blocks or is refused for size.
     */
    private final LinkedBlockingQueue<TriggerParam> triggerQueue = new LinkedBlockingQueue<>();
    // 排队中与执行中的日志 id
    private final Set<Long> triggerLogIdSet = ConcurrentHashMap.newKeySet();

    /**
     * The three flags are volatile because toStop and isRunningOrHasQueue are called from other
     * threads while run reads and writes them.
     */
    private volatile boolean toStop = false;
    private volatile String stopReason;
    private volatile boolean running = false;

    public JobThread(int jobId, IJobHandler handler) {
        this.jobId = jobId;
        this.handler = handler;
        // The name carries the creation time in milliseconds as well as the job id, so a
        // replacement thread for the same job gets a different name.
        this.setName("slick-job, JobThread-" + jobId + "-" + System.currentTimeMillis());
    }

    public IJobHandler getHandler() {
        return handler;
    }

    public ReturnT<String> pushTriggerQueue(TriggerParam triggerParam) {
        // The log id set holds ids from push until just before their callback. A second push of a
        // log id that is still queued or running is refused and not queued again.
        if (!triggerLogIdSet.add(triggerParam.getLogId())) {
            return new ReturnT<String>(ReturnT.FAIL_CODE, "repeate trigger job, logId:" + triggerParam.getLogId());
        }
        triggerQueue.add(triggerParam);
        return ReturnT.SUCCESS;
    }

    public void toStop(String stopReason) {
        // The reason is written before the flag, so once the run loop sees toStop it also sees
        // this reason in its failure messages.
        this.stopReason = stopReason;
        this.toStop = true;
    }

    public boolean isRunningOrHasQueue() {
        return running || !triggerQueue.isEmpty();
    }

    public boolean hasLog(long logId) {
        return triggerLogIdSet.contains(logId);
    }

    @Override
    public void run() {
        try {
            // An init failure is only logged; the loop still runs and the handler is still called.
            handler.init();
        } catch (Throwable e) {
            logger.error(e.getMessage(), e);
        }

        while (!toStop) {
            // running is cleared before each poll, so an idle thread with an empty queue reports
            // false from isRunningOrHasQueue.
            running = false;
            TriggerParam triggerParam;
            try {
                // The 3-second poll timeout means an idle thread rechecks toStop at least every 3
                // seconds.
                triggerParam = triggerQueue.poll(3L, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // An interrupt while waiting does not end the thread; only toStop does.
                continue;
            }
            if (triggerParam == null) {
                continue;
            }
            running = true;
            ReturnT<String> result = execute(triggerParam);
            // If stop was requested while the handler ran, the handler's own result is replaced by
            // a failure that carries stopReason.
            if (toStop) {
                result = new ReturnT<String>(ReturnT.FAIL_CODE, stopReason + " [任务运行中，被终止]");
            }
            // The id is released before the callback, so the same log id can be pushed again as
            // soon as its result is being reported.
            triggerLogIdSet.remove(triggerParam.getLogId());
            callback(triggerParam, result);
        }

        // 队列中尚未执行的触发
        TriggerParam triggerParam;
        // These triggers were never executed; each one still gets a failure callback so the admin
        // side records an outcome for its log.
        while ((triggerParam = triggerQueue.poll()) != null) {
            triggerLogIdSet.remove(triggerParam.getLogId());
            callback(triggerParam, new ReturnT<String>(ReturnT.FAIL_CODE, stopReason + " [任务尚未执行，在调度队列中被终止]"));
        }

        try {
            // A destroy failure is only logged, after all callbacks have been sent.
            handler.destroy();
        } catch (Throwable e) {
            logger.error(e.getMessage(), e);
        }
        logger.info(">>>>>>>>>>> slick-job JobThread stoped, hashCode:{}", Thread.currentThread());
    }

    private ReturnT<String> execute(TriggerParam triggerParam) {
        long logId = triggerParam.getLogId();
        // Setting the id here routes this method's log lines, and any script output, to this
        // trigger's log file.
        JobLogger.setContextLogId(logId);
        JobLogger.log("----------- slick-job job execute start -----------\n----------- Param:" + triggerParam.getExecutorParams());
        ReturnT<String> result;
        try {
            // A positive timeout runs the handler on a separate thread so this thread can stop
            // waiting. Zero or less runs it inline with no limit.
            if (triggerParam.getExecutorTimeout() > 0) {
                FutureTask<ReturnT<String>> futureTask = new FutureTask<>(() -> {
                    // The worker sets the log id itself, so the handler logs to this trigger's
                    // file on its own thread.
                    JobLogger.setContextLogId(logId);
                    return handler.execute(triggerParam.getExecutorParams());
                });
                Thread futureThread = new Thread(futureTask, getName() + "-timeout");
                futureThread.start();
                try {
                    // The wait is in seconds. For example, a timeout of 10 with a handler that
                    // needs 15 s yields a timeout failure after about 10 s.
                    result = futureTask.get(triggerParam.getExecutorTimeout(), TimeUnit.SECONDS);
                } catch (TimeoutException e) {
                    JobLogger.log("<br>----------- slick-job job execute timeout");
                    result = new ReturnT<String>(ReturnT.FAIL_CODE, "job execute timeout ");
                } finally {
                    // The worker is interrupted whether it finished, failed or timed out. A
                    // handler that ignores interrupts keeps running after this method has
                    // returned.
                    futureThread.interrupt();
                }
            } else {
                result = handler.execute(triggerParam.getExecutorParams());
            }
            if (result == null) {
                // A handler that returns null is counted as a success.
                result = ReturnT.SUCCESS;
            }
        } catch (Throwable e) {
            // Failures on the worker thread arrive wrapped in ExecutionException, so the cause's
            // text is used. Other throwables, including those from the inline path, are used as
            // they are.
            Throwable cause = e instanceof ExecutionException && e.getCause() != null ? e.getCause() : e;
            result = new ReturnT<String>(ReturnT.FAIL_CODE, cause.toString());
        }
        JobLogger.log("----------- slick-job job execute end(finish) -----------\n----------- ReturnT:"
                + result.getCode() + ", " + result.getMsg());
        return result;
    }

    private void callback(TriggerParam triggerParam, ReturnT<String> result) {
        HandleCallbackParam callbackParam = new HandleCallbackParam(triggerParam.getLogId(), jobId, result.getCode(), result.getMsg());
        try {
            // Each result is sent alone as a one-element list. A failed or throwing callback is
            // only logged and is not retried.
            ReturnT<String> callbackResult = SlickJobExecutor.getAdminInteraction().callback(Collections.singletonList(callbackParam));
            if (callbackResult.getCode() != ReturnT.SUCCESS_CODE) {
                logger.error(">>>>>>>>>>> slick-job job callback fail, callbackResult:{}", callbackResult);
            }
        } catch (Exception e) {
            logger.error(">>>>>>>>>>> slick-job job callback error", e);
        }
    }
}
