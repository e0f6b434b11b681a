/*
 * Applies executor results to job log rows and starts follow-up triggers. For each callback entry,
 * callback loads the log through the log DAO and writes the handle time, code and message once.
 * When the code equals ReturnT.SUCCESS_CODE it fires the job's child jobs through TriggerTask;
 * otherwise it re-triggers the same job as a retry while the log still holds retries. Skipped
 * entries do not change the returned ReturnT.SUCCESS.
 */
package com.gartenix.slickjob.service;

import com.gartenix.slickjob.common.ReturnT;
import com.gartenix.slickjob.core.domain.HandleCallbackParam;
import com.gartenix.slickjob.core.schedule.trigger.TriggerTask;
import com.gartenix.slickjob.core.schedule.trigger.TriggerTypeEnum;
import com.gartenix.slickjob.dao.ScheduleJobInfoDao;
import com.gartenix.slickjob.dao.ScheduleJobLogDao;
import com.gartenix.slickjob.pojo.ScheduleJobInfo;
import com.gartenix.slickjob.pojo.ScheduleJobLog;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ScheduleJobLogService {
    private static final Logger logger = LoggerFactory.getLogger(ScheduleJobLogService.class);
    @Autowired
    private ScheduleJobLogDao scheduleJobLogDao;
    @Autowired
    private ScheduleJobInfoDao scheduleJobInfoDao;
    @Autowired
    private TriggerTask triggerTask;

    /**
     * 记录执行结果；成功时触发子任务，失败且仍有重试次数时重试
     */
    public ReturnT<String> callback(List<HandleCallbackParam> callbackParamList) {
        // Entries are handled one at a time in list order, and a missing or already handled log
        // only skips its own entry.
        for (HandleCallbackParam callbackParam : callbackParamList) {
            ScheduleJobLog log = scheduleJobLogDao.load(callbackParam.getLogId());
            if (log == null) {
                logger.warn("callback fail, log item not found, logId:{}", callbackParam.getLogId());
                continue;
            }
            // A handle code above zero means a result is already recorded, so a repeated callback
            // neither overwrites it nor triggers children or retries again. Null, zero or negative
            // codes still count as unhandled.
            if (log.getHandleCode() != null && log.getHandleCode() > 0) {
                // 重复回调
                continue;
            }

            // A fresh object holding only the id and the handle fields is passed to update instead
            // of the loaded row. A null message is stored as an empty string.
            ScheduleJobLog handleLog = new ScheduleJobLog();
            handleLog.setId(log.getId());
            handleLog.setHandleTime(new Date());
            handleLog.setHandleCode(callbackParam.getHandleCode());
            handleLog.setHandleMsg(callbackParam.getHandleMsg() == null ? "" : callbackParam.getHandleMsg());
            scheduleJobLogDao.update(handleLog);

            if (callbackParam.getHandleCode() == ReturnT.SUCCESS_CODE) {
                ScheduleJobInfo jobInfo = scheduleJobInfoDao.getById(log.getJobId());
                // Child ids form a comma-separated list. For example, "3, 7" splits into "3" and "
                // 7", and each is trimmed and triggered as PARENT with retry count -1 and no
                // executor parameter.
                if (jobInfo != null && jobInfo.getChildJobId() != null && jobInfo.getChildJobId().trim().length() > 0) {
                    for (String childJobId : jobInfo.getChildJobId().split(",")) {
                        triggerTask.trigger(Integer.parseInt(childJobId.trim()), TriggerTypeEnum.PARENT, -1, null, null);
                    }
                }
            } else if (log.getFailRetryCount() != null && log.getFailRetryCount() > 0) {
                // The remaining count is decremented before re-triggering: failRetryCount 3 starts
                // a RETRY with 2, reusing the original executor parameter. At 0 or null no retry
                // happens.
                triggerTask.trigger(log.getJobId(), TriggerTypeEnum.RETRY, log.getFailRetryCount() - 1, log.getExecutorParam(), null);
            }
        }
        return ReturnT.SUCCESS;
    }
}
