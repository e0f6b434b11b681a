/*
 * Keeps the jobs scheduled on this node in step with the task ids assigned to it in ZooKeeper.
 * Each run reads the node's task-id string, deserializes it, and loads the matching jobs in normal
 * status. It then reconciles the static JOB_INFO_CACHE with ScheduleJobExecutor: still-assigned
 * jobs are refreshed and rescheduled, dropped ones are removed, and new ones are added. A missing
 * or empty assignment clears every cached job. A second static map keeps one ExecutorInteraction
 * client per trimmed executor address.
 */
package com.gartenix.slickjob.core;

import com.gartenix.slickjob.common.JobCommon;
import com.gartenix.slickjob.core.Interaction.ExecutorInteraction;
import com.gartenix.slickjob.core.Interaction.impl.ExecutorClient;
import com.gartenix.slickjob.core.schedule.distribute.ZookeeperDistribute;
import com.gartenix.slickjob.core.schedule.executor.ScheduleJobExecutor;
import com.gartenix.slickjob.pojo.ScheduleJobInfo;
import com.gartenix.slickjob.service.ScheduleJobInfoService;
import com.gartenix.slickjob.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class ScheduleJob {
    private static final Logger logger = LoggerFactory.getLogger(ScheduleJob.class);

    /**
     * Static and keyed by job id, so it is shared by all instances and read through getById and
     * getJobInfoCache.
     */
    private static ConcurrentHashMap<Integer, ScheduleJobInfo> JOB_INFO_CACHE = new ConcurrentHashMap<Integer, ScheduleJobInfo>();

    @Autowired
    private ScheduleJobInfoService scheduleJobInfoService;

    @Autowired
    ScheduleJobExecutor scheduleJobExecutor;

    @Autowired
    private ZookeeperDistribute zookeeperDistribute;

    /**
     * Runs once when the bean is initialised via PostConstruct, then every 120000 ms after an
     * initial 10000 ms delay.
     */
    @Scheduled(initialDelay = 1000 * 10, fixedRate = 1000 * 60 * 2)
    @PostConstruct
    public void start() {
        long start = System.currentTimeMillis();
        logger.info("开始加载任务信息。。。。。");
        execSchedule();
        logger.info("结束加载任务信息。。。。。,耗时:{}ms", System.currentTimeMillis() - start);
    }

    public void execSchedule() {
        logger.warn("execSchedule 进来调度");
        String taskIds = zookeeperDistribute.getSelfNodeScheduleData();
        // Null means this node has no assignment data, so every cached job is unscheduled.
        if (taskIds == null) {
            logger.warn("zookeeper上没有调度任务");
            clearJob();
            return;
        }
        logger.info("zookeeper上的taskIds{}", taskIds);
        ArrayList<Integer> taskIdList = Utils.deSerializedToTaskList(taskIds);
        // A present but empty list is handled the same way as no data.
        if (taskIdList == null || taskIdList.size() == 0) {
            logger.warn("zookeeper上调度任务为空");
            clearJob();
            return;
        }
        logger.info("zookeeper上的taskIds deSerializedToTaskList{}", taskIdList.toString());
        try {
            logger.warn("开始下发任务");
            // Only ids whose jobs are in normal status come back. Any other assigned id is absent
            // from jobInfoMap, so a cached copy of it is removed in the loop below.
            List<ScheduleJobInfo> jobInfoList = scheduleJobInfoService.findByIdsAndStatus(taskIdList, JobCommon.JOB_STATUS_NORMAL);
            Map<Integer, ScheduleJobInfo> jobInfoMap = new HashMap<>();
            if (jobInfoList != null) {
                for (ScheduleJobInfo jobInfo : jobInfoList) {
                    jobInfoMap.put(jobInfo.getId(), jobInfo);
                }
            }

            // For example, with cache {1,2} and fresh jobs {2,3}: job 1 is unscheduled and
            // dropped, and job 2 is refreshed and rescheduled. Job 3 is left in jobInfoMap for the
            // next loop to add.
            Iterator<Map.Entry<Integer, ScheduleJobInfo>> iterator = getJobInfoCache().entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, ScheduleJobInfo> entry = iterator.next();
                if (jobInfoMap.containsKey(entry.getKey())) {
                    // Replacing a value during iteration is allowed on ConcurrentHashMap, whose
                    // iterators do not throw ConcurrentModificationException.
                    getJobInfoCache().put(entry.getKey(), jobInfoMap.get(entry.getKey()));
                    // Removing the id here leaves only new ids in jobInfoMap for the following
                    // loop.
                    jobInfoMap.remove(entry.getKey());
                    scheduleJobExecutor.scheduleJob(entry.getKey());
                } else {
                    scheduleJobExecutor.removeJobById(entry.getKey());
                    iterator.remove();
                }
            }

            for (Map.Entry<Integer, ScheduleJobInfo> scheduleJobEntry : jobInfoMap.entrySet()) {
                getJobInfoCache().put(scheduleJobEntry.getKey(), jobInfoMap.get(scheduleJobEntry.getKey()));
                scheduleJobExecutor.scheduleJob(scheduleJobEntry.getKey());
            }
            logger.warn("下发任务结束， 任务数目 {}", getJobInfoCache().size());
        } catch (Exception e) {
            logger.error("loadCache error: ", e);
        }
    }

    public static ScheduleJobInfo getById(Integer id) {
        return JOB_INFO_CACHE.get(id);
    }

    /**
     * Every entry is removed from the cache, but removeJobById is called only for non-null values.
     */
    public void clearJob() {
        Iterator<Map.Entry<Integer, ScheduleJobInfo>> iterator = getJobInfoCache().entrySet().iterator();
        while (iterator.hasNext()) {
            ScheduleJobInfo scheduleJobInfo = iterator.next().getValue();
            if (scheduleJobInfo != null) {
                scheduleJobExecutor.removeJobById(scheduleJobInfo.getId());
            }
            iterator.remove();
        }
    }

    public static ConcurrentHashMap<Integer, ScheduleJobInfo> getJobInfoCache() {
        return JOB_INFO_CACHE;
    }

    /**
     * Holds one client per trimmed executor address, created on first use.
     */
    private static ConcurrentMap<String, ExecutorInteraction> executorInteractionRepository = new ConcurrentHashMap<>();

    public static ExecutorInteraction getExecutorInteraction(String address, String token) throws Exception {
        // valid
        if (address == null || address.trim().length() == 0) {
            // A null or blank address yields no client.
            return null;
        }

        // load-cache
        address = address.trim();
        ExecutorInteraction executorInteraction = executorInteractionRepository.get(address);
        if (executorInteraction != null) {
            // The token is used only when the client is first created, so later calls for the same
            // address get the cached client whatever token they pass.
            return executorInteraction;
        }

        // set-cache
        executorInteraction = new ExecutorClient(address, token);
        executorInteractionRepository.put(address, executorInteraction);

        return executorInteraction;
    }
}
