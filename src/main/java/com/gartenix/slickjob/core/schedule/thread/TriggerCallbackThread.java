/*
 * Delivers job execution results from executors back to the scheduling node for each job, over
 * HTTP. Producers drop JSON strings into a static queue. One daemon thread batches those strings,
 * parses each into callback parameters and hands every valid one to a thread pool, which looks up
 * the job's node and posts to it. A failed or unroutable post goes onto a per-instance retry
 * queue, which a second daemon thread feeds back to the pool one item every 30 seconds. Spring
 * starts both threads after construction, and toStop stops them on shutdown.
 */
package com.gartenix.slickjob.core.schedule.thread;

import com.gartenix.slickjob.common.ReturnT;
import com.gartenix.slickjob.core.domain.HandleCallbackParam;
import com.gartenix.slickjob.core.schedule.distribute.ScheduleDistribute;
import com.gartenix.slickjob.util.GsonTool;
import com.gartenix.slickjob.util.JobRemotingUtil;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 ******************************
 *
 * @description: 执行器本地回调
 ******************************
 */
@Component
public class TriggerCallbackThread {

    private static Logger logger = LoggerFactory.getLogger(TriggerCallbackThread.class);
    /**
     * Static, so pushCallBack works without the bean; unbounded, so add never blocks or fails for
     * capacity. Each element is a JSON array of callback parameters, not a single parameter.
     */
    private static LinkedBlockingQueue<String> callBackQueue = new LinkedBlockingQueue<String>();

    /**
     * Can be called before start runs; items wait in the queue until the callback thread takes
     * them.
     */
    public static void pushCallBack(String callback){
        callBackQueue.add(callback);
    }

    /**
     * Unlike callBackQueue, this queue belongs to the instance. It is filled by sendCallback on
     * failure and by callers of pushRetryCallBack, and nothing counts how often one item comes
     * back.
     */
    private LinkedBlockingQueue<HandleCallbackParam> retryCallBackQueue = new LinkedBlockingQueue<HandleCallbackParam>();

    private ThreadPoolExecutor callbackThreadPool;

    private Thread triggerCallbackThread ;

    private Thread triggerRetryCallbackThread;

    public void pushRetryCallBack(HandleCallbackParam callback){
        retryCallBackQueue.add(callback);
    }

    /**
     * Volatile so both worker threads see the change made by toStop without locking; each loop
     * checks it once per pass.
     */
    private volatile boolean toStop = false;

    @PostConstruct
    public void start(){
        // Runs the actual HTTP posts, so a slow node holds a pool worker rather than either queue
        // thread.
        callbackThreadPool = new ThreadPoolExecutor(
                0,
                200,
                60L,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                    new ThreadFactory() {
                            @Override
                    public Thread newThread(Runnable r) {
                                return new Thread(r,"schedule-callback-ThreadPool-" + r.hashCode());
                            }
                        },
                new RejectedExecutionHandler() {
                            @Override
                    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                                throw new RuntimeException("slick-job, schedule-callback-ThreadPool is EXHAUSTED!");
                            }});

        triggerCallbackThread = new Thread(new Runnable() {
            @Override
            public void run() {

                while (!toStop){

                    try {
                        // Blocks until at least one item exists; the interrupt from toStop breaks
                        // this wait with an InterruptedException, which is caught below.
                        String callback = callBackQueue.take();
                        if (callback != null) {
                            List<String> callbackParamList = new ArrayList<String>();
                            // drain all
                            callBackQueue.drainTo( callbackParamList );
                            // The taken item is added after the drained ones, so with A, B, C
                            // queued the batch is sent as B, C, A.
                            callbackParamList.add(callback);

                            if (callbackParamList!=null && callbackParamList.size()>0) {
                                doCallback(callbackParamList);
                            }
                        }
                    } catch (Exception e) {
                        // Logged only while running, because an interrupt during shutdown is
                        // expected.
                        if (!toStop) {
                            logger.error(e.getMessage(), e);
                        }
                    }

                }


                // on stop, flush the remaining callbacks
                try {
                    // Strings pushed after the last take are handed to doCallback here instead of
                    // being left in the queue.
                    List<String> callbackParamList = new ArrayList<String>();
                    // drain all
                    callBackQueue.drainTo( callbackParamList );
                    if (callbackParamList!=null && callbackParamList.size()>0) {
                        doCallback(callbackParamList);
                    }
                } catch (Exception e) {
                    if (!toStop) {
                        logger.error(e.getMessage(), e);
                    }
                }

                logger.info(">>>>>>>>>>> slick-job, executor callback thread destory.");
            }
        });
        // As a daemon, this thread alone does not keep the JVM alive; the join in toStop is what
        // gives it time to flush.
        triggerCallbackThread.setDaemon(true);
        triggerCallbackThread.setName("slick-job, executor TriggerCallbackThread");
        triggerCallbackThread.start();


        // 重试调度回调队列
        triggerRetryCallbackThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!toStop){
                    try {
                        // Takes one item per pass. sendCallback only submits it to the pool, so
                        // this thread does not wait for the post to finish.
                        HandleCallbackParam callbackParam = retryCallBackQueue.take();
                        if (callbackParam != null) {
                            sendCallback(callbackParam);
                        }
                    } catch (Exception e) {
                        if (!toStop) {
                            logger.error(e.getMessage(), e);
                        }
                    }
                    try {
                        // Fixed 30-second pause after every retry, so the retry rate is at most
                        // one callback per 30 seconds however long the queue is; skipped once
                        // stopping, since the interrupt may already be used up by take.
                        if (!toStop) {
                            TimeUnit.SECONDS.sleep(30);
                        }
                    } catch (InterruptedException e) {
                        if (!toStop) {
                            logger.error(e.getMessage(), e);
                        }
                    }
                }
                logger.info(">>>>>>>>>>> slick-job, executor retry callback thread destory.");
            }
        });
        triggerRetryCallbackThread.setDaemon(true);
        triggerRetryCallbackThread.start();
    }

    @PreDestroy
    public void toStop(){
        // Set before the interrupts so each loop sees it as soon as its blocking call is broken,
        // and exits instead of waiting again.
        toStop = true;

        // stop callback, interrupt and wait
        if (triggerCallbackThread != null) {
            triggerCallbackThread.interrupt();
            try {
                // Waits for the flush of callBackQueue to finish before the retry thread is
                // stopped.
                triggerCallbackThread.join();
            } catch (InterruptedException e) {
                logger.error(e.getMessage(), e);
            }
        }


        if (triggerRetryCallbackThread != null) {
            triggerRetryCallbackThread.interrupt();
            try {
                triggerRetryCallbackThread.join();
            } catch (InterruptedException e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    /**
     * do callback, will retry if error
     * @param callbackList
     */
    private void doCallback(List<String> callbackList){
        for (String callback : callbackList){
            // Each string is parsed as a JSON list, so a string holding two objects yields two
            // sends.
            List<HandleCallbackParam> callbackParamList = GsonTool.fromJson(callback,List.class,HandleCallbackParam.class);
            for (HandleCallbackParam callbackParam : callbackParamList) {
                // A null entry or a job id of 0 cannot be routed, so it is logged and dropped
                // without a retry.
                if (callbackParam == null || callbackParam.getJobId() == 0) {
                    logger.error("callback param is null, callbackParam:" + callbackParam);
                } else {
                    sendCallback(callbackParam);
                }
            }
        }
    }

    private void sendCallback(final HandleCallbackParam callbackParam){
        callbackThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                boolean callbackRet = false;
                try {
                    // The target node depends only on what ScheduleDistribute returns for the job
                    // id; null means no node is known for it.
                    String node = ScheduleDistribute.getNodeForTaskId(callbackParam.getJobId());
                    if (node == null){
                        logger.error("slick-job job callback fail, node is null.");
                        // Requeued once here; the return skips the check at the end.
                        pushRetryCallBack(callbackParam);
                        return;
                    }
                    List<HandleCallbackParam> callbackParamList = new ArrayList<HandleCallbackParam>();
                    callbackParamList.add(callbackParam);
                    // Posts a one-element list, the same list-of-parameters shape that doCallback
                    // parsed, to the node's /api/callback path.
                    ReturnT<String> callbackResult = JobRemotingUtil.postBody("http://" + node + "/api/callback", null, 3, callbackParamList, String.class);
                    // Only a non-null result whose code equals ReturnT.SUCCESS_CODE counts as
                    // delivered. Any other code, a null result or an exception sends the parameter
                    // to the retry queue.
                    if (callbackResult != null && ReturnT.SUCCESS_CODE == callbackResult.getCode()) {
                        logger.error("slick-job job callback finish.");
                        callbackRet = true;
                    }else {
                        logger.error("slick-job job callback fail, callbackResult:" + callbackResult);
                    }
                } catch (Exception e) {
                    logger.error("slick-job job callback error, errorMsg:" + e.getMessage());
                }
                if (!callbackRet) {
                    pushRetryCallBack(callbackParam);
                }
            }
        });
    }




}
