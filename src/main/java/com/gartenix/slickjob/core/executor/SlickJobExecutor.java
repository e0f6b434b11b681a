/*
 * Boots an executor node. Once the setters configure it, start sets the log path, creates the
 * ZooKeeper admin client, starts ExecutorServer on the port and schedules periodic registration;
 * destroy undoes these steps. Two static registries are shared with ExecutorServer: handlers by
 * name, filled by registJobHandler, and one JobThread per job id, which run, kill and log consult.
 * The admin client is static too, so a second started instance replaces it for every caller of
 * getAdminInteraction.
 */
package com.gartenix.slickjob.core.executor;

import com.gartenix.slickjob.common.ReturnT;
import com.gartenix.slickjob.core.Interaction.AdminInteraction;
import com.gartenix.slickjob.core.Interaction.impl.AdminZk;
import com.gartenix.slickjob.core.Interaction.impl.ExecutorServer;
import com.gartenix.slickjob.core.domain.RegistryParam;
import com.gartenix.slickjob.core.executor.enums.RegistryConfig;
import com.gartenix.slickjob.core.executor.handler.IJobHandler;
import com.gartenix.slickjob.core.executor.log.JobLogger;
import com.gartenix.slickjob.core.executor.thread.JobThread;
import com.gartenix.slickjob.util.NetUtil;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 执行器：在端口上接收调度，并通过 ZooKeeper 注册自己、回调结果
 */
public class SlickJobExecutor {
    private static final Logger logger = LoggerFactory.getLogger(SlickJobExecutor.class);

    private String appName;
    private String accessToken;
    private String zkServer;
    /**
     * Defaults used when the setters are not called: 10000 as the timeout handed to AdminZk, and
     * port 9999 for the HTTP server.
     */
    private int zkTimeout = 10000;
    private int port = 9999;
    private String logPath;

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setZkServer(String zkServer) {
        this.zkServer = zkServer;
    }

    public void setZkTimeout(int zkTimeout) {
        this.zkTimeout = zkTimeout;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setLogPath(String logPath) {
        this.logPath = logPath;
    }

    /**
     * Static and set only by start, so getAdminInteraction returns null until an executor has
     * started.
     */
    private static AdminInteraction adminInteraction;
    private ExecutorServer executorServer;
    private ScheduledExecutorService registryThread;
    private RegistryParam registryParam;

    public void start() throws Exception {
        // The log path is set before the server starts accepting triggers.
        JobLogger.setLogPath(logPath);
        adminInteraction = new AdminZk(zkServer, zkTimeout);

        executorServer = new ExecutorServer();
        executorServer.start(port, accessToken);

        // 注册，并每隔 BEAT_TIMEOUT 秒重新注册
        registryParam = new RegistryParam(RegistryConfig.RegistType.EXECUTOR.name(), appName, NetUtil.getIpPort(port));
        registryThread = Executors.newSingleThreadScheduledExecutor();
        // An initial delay of 0 registers at once, and with a fixed delay each attempt starts
        // BEAT_TIMEOUT seconds after the previous one ends. Failures are only logged, because an
        // exception escaping a scheduled task would cancel all its later runs.
        registryThread.scheduleWithFixedDelay(() -> {
            try {
                ReturnT<String> registryResult = adminInteraction.registry(registryParam);
                if (registryResult.getCode() != ReturnT.SUCCESS_CODE) {
                    logger.warn(">>>>>>>>>>> slick-job registry fail, registryParam:{}, registryResult:{}", registryParam, registryResult);
                }
            } catch (Exception e) {
                logger.error(">>>>>>>>>>> slick-job registry error, registryParam:{}", registryParam, e);
            }
        }, 0, RegistryConfig.BEAT_TIMEOUT, TimeUnit.SECONDS);
    }

    public void destroy() {
        if (registryThread != null) {
            // Beats stop first so no new registration starts after the removal below; then the
            // server stops taking triggers, and every job thread is stopped last.
            registryThread.shutdownNow();
        }
        if (registryParam != null) {
            try {
                adminInteraction.registryRemove(registryParam);
            } catch (Exception e) {
                logger.error(">>>>>>>>>>> slick-job registry remove error", e);
            }
        }
        if (executorServer != null) {
            executorServer.stop();
        }
        // Removing entries while iterating keySet is allowed for ConcurrentHashMap, whose
        // iterators never throw ConcurrentModificationException.
        for (Integer jobId : jobThreadRepository.keySet()) {
            removeJobThread(jobId, "执行器停止");
        }
    }

    public static AdminInteraction getAdminInteraction() {
        return adminInteraction;
    }

    // ---------------------- job handler repository ----------------------
    private static final ConcurrentMap<String, IJobHandler> jobHandlerRepository = new ConcurrentHashMap<>();

    /**
     * A null name returns null instead of reaching ConcurrentHashMap.get, which throws on a null
     * key.
     */
    public static IJobHandler loadJobHandler(String name) {
        return name == null ? null : jobHandlerRepository.get(name);
    }

    public static IJobHandler registJobHandler(String name, IJobHandler jobHandler) {
        logger.info(">>>>>>>>>>> slick-job register jobhandler success, name:{}, jobHandler:{}", name, jobHandler);
        // A duplicate name replaces the earlier handler and returns it; a null name or handler
        // makes ConcurrentHashMap throw NullPointerException.
        return jobHandlerRepository.put(name, jobHandler);
    }

    // ---------------------- job thread repository ----------------------
    private static final ConcurrentMap<Integer, JobThread> jobThreadRepository = new ConcurrentHashMap<>();

    public static JobThread registJobThread(int jobId, IJobHandler handler, String removeOldReason) {
        // The new thread is started and published before the old one is told to stop, so the job
        // id never lacks a thread during the swap; the old thread gets removeOldReason and an
        // interrupt.
        JobThread newJobThread = new JobThread(jobId, handler);
        newJobThread.start();
        JobThread oldJobThread = jobThreadRepository.put(jobId, newJobThread);
        if (oldJobThread != null) {
            oldJobThread.toStop(removeOldReason);
            oldJobThread.interrupt();
        }
        return newJobThread;
    }

    public static void removeJobThread(int jobId, String removeOldReason) {
        // remove is atomic, so when two callers race only one gets the thread and stops it.
        JobThread oldJobThread = jobThreadRepository.remove(jobId);
        if (oldJobThread != null) {
            oldJobThread.toStop(removeOldReason);
            oldJobThread.interrupt();
        }
    }

    public static JobThread loadJobThread(int jobId) {
        return jobThreadRepository.get(jobId);
    }

    /**
     * 该日志对应的执行仍在排队或运行
     */
    public static boolean isLogRunning(long logId) {
        // Scans every job thread, so the cost grows with the number of jobs, and returns true as
        // soon as any thread reports the log id.
        for (JobThread jobThread : jobThreadRepository.values()) {
            if (jobThread.hasLog(logId)) {
                return true;
            }
        }
        return false;
    }
}
