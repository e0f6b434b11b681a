/*
 * Handles one trigger of a job. It loads the job from the database, resolves the executor
 * addresses and saves a log row so the trigger has a log id. It then builds a TriggerParam from
 * the job and the log, picks one address with the job's routing strategy and calls that executor
 * with the app secret as access token. The outcome is written back to the same log row. When the
 * trigger failed and retries are left, trigger calls itself with one retry fewer, so each attempt
 * gets its own log row. Errors from the executor call become failure results instead of
 * exceptions.
 */
package com.gartenix.slickjob.core.schedule.trigger;

import com.gartenix.slickjob.common.ReturnT;
import com.gartenix.slickjob.core.ScheduleJob;
import com.gartenix.slickjob.core.domain.TriggerParam;
import com.gartenix.slickjob.core.schedule.trigger.route.ExecutorRouteStrategyEnum;
import com.gartenix.slickjob.dao.ScheduleJobInfoDao;
import com.gartenix.slickjob.dao.ScheduleJobLogDao;
import com.gartenix.slickjob.pojo.AppInfo;
import com.gartenix.slickjob.pojo.ScheduleJobInfo;
import com.gartenix.slickjob.pojo.ScheduleJobLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 触发任务：记录调度日志，按路由策略选出执行器并调用
 */
@Component
public class TriggerTask {
    private static final Logger logger = LoggerFactory.getLogger(TriggerTask.class);

    @Resource
    private ScheduleJobInfoDao scheduleJobInfoDao;
    @Resource
    private ScheduleJobLogDao scheduleJobLogDao;
    @Resource
    private TaskGroup taskGroup;

    /**
     * @param failRetryCount -1 时使用任务自身的重试次数
     * @param executorParam  为 null 时使用任务自身的参数
     * @param addressList    逗号分隔的执行器地址，为空时使用应用注册的地址
     */
    public void trigger(int jobId, TriggerTypeEnum triggerType, int failRetryCount, String executorParam, String addressList) {
        ScheduleJobInfo jobInfo = scheduleJobInfoDao.getById(jobId);
        if (jobInfo == null) {
            logger.warn(">>>>>>>>>>>> trigger fail, jobId invalid，jobId={}", jobId);
            return;
        }
        // Any negative count means the job's own count. For example, a job set to 3 gives attempts
        // with 3, 2, 1 and 0 retries left: at most 4 attempts.
        int finalFailRetryCount = failRetryCount >= 0 ? failRetryCount : jobInfo.getFailRetryCount();
        AppInfo appInfo = taskGroup.getTaskGroup(jobInfo.getAppId());

        List<String> addresses = new ArrayList<>();
        // A non-blank explicit list wins. Otherwise the app's registered addresses are used, and
        // with no app there are none.
        String addressStr = addressList != null && addressList.trim().length() > 0 ? addressList
                : appInfo == null ? null : RegisterAddress.getAddressList(appInfo.getAppName());
        if (addressStr != null) {
            // Entries are trimmed and blank ones dropped, so "a:1, ,b:2" becomes [a:1, b:2].
            for (String address : addressStr.split(",")) {
                if (address.trim().length() > 0) {
                    addresses.add(address.trim());
                }
            }
        }

        // 保存调度日志
        ScheduleJobLog jobLog = new ScheduleJobLog();
        jobLog.setJobId(jobId);
        jobLog.setAppId(jobInfo.getAppId());
        jobLog.setExecutorHandler(jobInfo.getJobHandler());
        // Only null falls back to the job's parameter; an empty string is passed on as empty.
        jobLog.setExecutorParam(executorParam != null ? executorParam : jobInfo.getJobParam());
        jobLog.setTriggerType(triggerType.name());
        jobLog.setFailRetryCount(finalFailRetryCount);
        jobLog.setTriggerTime(new Date());
        // The log is saved before the TriggerParam is built because the TriggerParam carries
        // jobLog.getId() as its log id.
        scheduleJobLogDao.save(jobLog);

        TriggerParam triggerParam = new TriggerParam();
        triggerParam.setJobId(jobId);
        triggerParam.setAppId(jobInfo.getAppId());
        triggerParam.setExecutorHandler(jobInfo.getJobHandler());
        triggerParam.setExecutorParams(jobLog.getExecutorParam());
        triggerParam.setExecutorBlockStrategy(jobInfo.getExecutorBlockStrategy());
        triggerParam.setExecutorTimeout(jobInfo.getExecuteTimeout());
        triggerParam.setLogId(jobLog.getId());
        triggerParam.setLogDateTime(jobLog.getTriggerTime().getTime());
        triggerParam.setGlueType(jobInfo.getGlueType());
        triggerParam.setGlueSource(jobInfo.getGlueSource());
        // A job with no glue update time sends 0.
        triggerParam.setGlueUpdatetime(jobInfo.getGlueUpdatetime() == null ? 0 : jobInfo.getGlueUpdatetime().getTime());

        // 路由并调用执行器
        ReturnT<String> triggerResult;
        String address = null;
        // A missing app fails the trigger even when explicit addresses were given, since the
        // access token comes from the app.
        if (appInfo == null || addresses.isEmpty()) {
            triggerResult = new ReturnT<String>(ReturnT.FAIL_CODE, "调度失败：执行器地址为空");
        } else {
            // A null or unknown strategy name falls back to FIRST.
            ReturnT<String> routeResult = ExecutorRouteStrategyEnum.match(jobInfo.getLoadBalanceStrategy(), ExecutorRouteStrategyEnum.FIRST)
                    .getRouter().route(triggerParam, addresses);
            if (routeResult.getCode() == ReturnT.SUCCESS_CODE) {
                address = routeResult.getContent();
                triggerResult = runExecutor(triggerParam, address, appInfo.getAppSecret());
            } else {
                // A failed route, for example FAILOVER finding no healthy executor, is recorded as
                // the trigger failure without calling any executor.
                triggerResult = routeResult;
            }
        }

        // The address stays null when no executor was called.
        jobLog.setExecutorAddress(address);
        jobLog.setTriggerCode(triggerResult.getCode());
        jobLog.setTriggerMsg("触发类型：" + triggerType.getTitle() + "；执行器地址：" + addresses + "；路由策略：" + jobInfo.getLoadBalanceStrategy()
                + "；失败重试次数：" + finalFailRetryCount + "；触发调度：" + address + "，" + triggerResult.getCode()
                + (triggerResult.getMsg() == null ? "" : "，" + triggerResult.getMsg()));
        scheduleJobLogDao.update(jobLog);
        logger.debug(">>>>>>>>>>> slick-job trigger end, jobId:{}, logId:{}", jobId, jobLog.getId());

        // 调度失败重试
        if (triggerResult.getCode() != ReturnT.SUCCESS_CODE && finalFailRetryCount > 0) {
            // Retries pass the original executorParam and addressList rather than the resolved
            // ones, so each attempt reloads the job and resolves the addresses again. The
            // recursion is as deep as the retry count.
            trigger(jobId, TriggerTypeEnum.RETRY, finalFailRetryCount - 1, executorParam, addressList);
        }
    }

    private ReturnT<String> runExecutor(TriggerParam triggerParam, String address, String accessToken) {
        try {
            // Addresses are host:port values; the http scheme is added here.
            return ScheduleJob.getExecutorInteraction("http://" + address, accessToken).run(triggerParam);
        } catch (Exception e) {
            logger.error(">>>>>>>>>>> slick-job trigger error, please check if the executor[{}] is running.", address, e);
            // The exception message becomes the failure message stored in the log row.
            return new ReturnT<String>(ReturnT.FAIL_CODE, e.getMessage());
        }
    }

}
