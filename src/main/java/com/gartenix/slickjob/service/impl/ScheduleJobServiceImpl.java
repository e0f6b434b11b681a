/*
 * Implements job management over the job, log and glue-log DAOs, using AppinfoDao to check that a
 * job's app exists. add and update check the app, description, author and cron, then route
 * strategy, block strategy and child ids, in that order. add also checks the glue type before the
 * strategies. Each failed check returns FAIL_CODE with a message and saves nothing. start, stop
 * and update keep triggerNextTime in milliseconds, computed through CronExpression from a point 5
 * seconds after now. The paging and id lookups are thin reads over the job DAO.
 */
package com.gartenix.slickjob.service.impl;

import com.gartenix.slickjob.common.JobCommon;
import com.gartenix.slickjob.common.ReturnT;
import com.gartenix.slickjob.core.cron.CronExpression;
import com.gartenix.slickjob.core.executor.enums.ExecutorBlockStrategyEnum;
import com.gartenix.slickjob.core.executor.glue.GlueTypeEnum;
import com.gartenix.slickjob.core.schedule.trigger.route.ExecutorRouteStrategyEnum;
import com.gartenix.slickjob.dao.AppinfoDao;
import com.gartenix.slickjob.dao.ScheduleJobInfoDao;
import com.gartenix.slickjob.dao.ScheduleJobLogDao;
import com.gartenix.slickjob.dao.ScheduleJobLogGlueDao;
import com.gartenix.slickjob.pojo.AppInfo;
import com.gartenix.slickjob.pojo.ScheduleJobInfo;
import com.gartenix.slickjob.service.ScheduleJobInfoService;

import java.text.MessageFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ScheduleJobServiceImpl implements ScheduleJobInfoService {

    private static Logger logger = LoggerFactory.getLogger(ScheduleJobServiceImpl.class);

    @Resource
    private AppinfoDao appinfoDao;

    @Resource
    private ScheduleJobInfoDao scheduleJobInfoDao;

    @Resource
    public ScheduleJobLogDao scheduleJobLogDao;

    @Resource
    private ScheduleJobLogGlueDao scheduleJobLogGlueDao;

    @Override
    public ReturnT pageList(int pageNo, int pageSize, String jobGroup, int triggerStatus, String jobDesc,
                            String executorHandler, String author) {
        // Converts the 1-based page number to a row offset: pageNo 3 with pageSize 10 gives start
        // 20.
        int start = (pageNo - 1) * pageSize;
        // page list
        List<ScheduleJobInfo> list = scheduleJobInfoDao.pageList(start, pageSize, jobGroup, triggerStatus, jobDesc, executorHandler, author);
        // The count query receives the same filters, including start and pageSize. The result
        // carries pageNo, pageSize, the total and the rows.
        int list_count = scheduleJobInfoDao.pageListCount(start, pageSize, jobGroup, triggerStatus, jobDesc, executorHandler, author);

        // package result
        return new ReturnT<>(pageNo, pageSize, list_count, list);
    }

    /**
     * 根据id和状态 批量查询
     *
     * @param ids
     * @return
     */
    @Override
    public List<ScheduleJobInfo> findByIdsAndStatus(List<Integer> ids, Integer status) {
        // Null or empty ids return null rather than an empty list, so callers must check for null.
        // The DAO takes status first and ids second.
        if (ids == null || ids.size() == 0) {
            return null;
        }
        return scheduleJobInfoDao.findByIdsAndStatus(status, ids);
    }

    @Override
    public LinkedList<Integer> findAllIdsByStatus(Integer status) {
        return scheduleJobInfoDao.findAllIdsByStatus(status);
    }

    /**
     * 校验任务信息后新增任务
     *      1.执行器、任务描述、负责人、Cron 表达式必须有效
     *      2.只有BEAN 模式才需要填写JobHandler
     *      3.路由策略、阻塞处理策略及子任务id必须有效
     * @param jobInfo
     * @return
     */
    @Override
    public ReturnT<String> add(ScheduleJobInfo jobInfo) {
        // The checks stop at the first failure and only read the database, so a rejected job
        // leaves no rows behind.
        AppInfo group = appinfoDao.findById(jobInfo.getAppId());
        if (group == null) {
            return new ReturnT<String>(ReturnT.FAIL_CODE, "请选择执行器");
        }

        if (jobInfo.getJobDescription() == null || jobInfo.getJobDescription().trim().length() == 0) {
            return new ReturnT<String>(ReturnT.FAIL_CODE, "请输入任务描述");
        }

        if (jobInfo.getAuthor() == null || jobInfo.getAuthor().trim().length() == 0) {
            return new ReturnT<String>(ReturnT.FAIL_CODE, "请选择负责人");
        }
        // A null cron is rejected before isValidExpression is called.
        if (jobInfo.getJobCron() == null || !CronExpression.isValidExpression(jobInfo.getJobCron())) {
            return new ReturnT<String>(ReturnT.FAIL_CODE, "Cron 表达式不正确");
        }

        // The glue type must match a known mode. The match is evaluated again below to decide
        // whether a JobHandler is needed and whether carriage returns are stripped.
        if (GlueTypeEnum.match(jobInfo.getGlueType()) == null) {
            return new ReturnT<String>(ReturnT.FAIL_CODE, "运行模式无效");
        }
        // Only BEAN mode requires a non-blank handler name; other modes may leave it empty.
        if (GlueTypeEnum.BEAN == GlueTypeEnum.match(jobInfo.getGlueType()) && (jobInfo.getJobHandler() == null || jobInfo.getJobHandler().trim().length() == 0)) {
            return new ReturnT<String>(ReturnT.FAIL_CODE, "请输入JobHandler");
        }

        // 去除 glue输入源中的 特殊字符 “\r”
        if (GlueTypeEnum.GLUE_SHELL == GlueTypeEnum.match(jobInfo.getGlueType()) && jobInfo.getGlueSource() != null) {
            // Shell sources are stored with every carriage return removed, so CRLF line endings
            // become LF.
            jobInfo.setGlueSource(jobInfo.getGlueSource().replaceAll("\r", ""));
        }
        // Passing null as the default makes match return null for an unknown name, which is how
        // invalid route and block strategies are detected.
        if (ExecutorRouteStrategyEnum.match(jobInfo.getLoadBalanceStrategy(), null) == null) {
            return new ReturnT<String>(ReturnT.FAIL_CODE, "路由策略无效");
        }
        if (ExecutorBlockStrategyEnum.match(jobInfo.getExecutorBlockStrategy(), null) == null) {
            return new ReturnT<String>(ReturnT.FAIL_CODE, "阻塞处理策略无效");
        }
        // child job id
        if (jobInfo.getChildJobId() != null && jobInfo.getChildJobId().trim().length() > 0) {
            // split drops trailing empty strings, so "3,5," gives two items. "3,,5" gives an empty
            // middle item, which the blank check rejects.
            String[] childJobIds = jobInfo.getChildJobId().split(",");
            for (String childJobIdItem : childJobIds) {
                // isNumeric does not trim, so an item such as " 5" fails even though it is not
                // blank. Values outside the int range fail too.
                if (childJobIdItem == null || childJobIdItem.trim().length() <= 0 || !isNumeric(childJobIdItem)) {
                    return new ReturnT<String>(ReturnT.FAIL_CODE, MessageFormat.format("子任务id-{0} 无效", childJobIdItem));
                }

                // Every child must already exist in the job table; the first unknown id stops the
                // whole add.
                ScheduleJobInfo childJobInfo = scheduleJobInfoDao.getById(Integer.parseInt(childJobIdItem));
                if (childJobInfo == null) {
                    return new ReturnT<String>(ReturnT.FAIL_CODE, MessageFormat.format("没有发现 子任务id-{0}", childJobIdItem));
                }
            }

            // 重新拼接子任务ID
            String temp = "";
            // Joining the items with commas and cutting the final one normalises the list, so
            // "3,5," is stored as "3,5".
            for (String item : childJobIds) {
                temp += item + ",";
            }
            temp = temp.substring(0, temp.length() - 1);

            jobInfo.setChildJobId(temp);
        }

        // add in db
        jobInfo.setCreateTime(new Date());
        jobInfo.setUpdateTime(new Date());
        // Creation, update and glue-update times each get their own Date, so they can differ by a
        // few milliseconds.
        jobInfo.setGlueUpdatetime(new Date());
        scheduleJobInfoDao.save(jobInfo);

        // The id is read back after save. An id below 1 is reported as a failed insert; otherwise
        // the new id is returned as a string.
        if (jobInfo.getId() < 1) {
            return new ReturnT<String>(ReturnT.FAIL_CODE, "新增job 失败");
        }

        return new ReturnT<String>(String.valueOf(jobInfo.getId()));
    }

    private boolean isNumeric(String str) {
        try {
            // parseInt accepts an optional sign, so "-2" passes here and is then looked up as a
            // child id.
            Integer.parseInt(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * 校验任务信息后修改任务
     *      1.执行器、任务描述、负责人、Cron 表达式必须有效
     *      2.路由策略、阻塞处理策略及子任务id必须有效
     *      3.运行中的任务调度配置变化时，重新计算下次触发时间
     * @param jobInfo
     * @return
     */
    @Override
    public ReturnT<String> update(ScheduleJobInfo jobInfo) {

        // Validation follows add, except that glue type and the BEAN handler rule are not checked
        // and the glue source is not rewritten.
        AppInfo group = appinfoDao.findById(jobInfo.getAppId());
        if (group == null) {
            return new ReturnT<String>(ReturnT.FAIL_CODE, "请选择执行器");
        }

        if (jobInfo.getJobDescription() == null || jobInfo.getJobDescription().trim().length() == 0) {
            return new ReturnT<String>(ReturnT.FAIL_CODE, "任务描述为空");
        }
        if (jobInfo.getAuthor() == null || jobInfo.getAuthor().trim().length() == 0) {
            return new ReturnT<String>(ReturnT.FAIL_CODE, "请选择负责人");
        }
        if (jobInfo.getJobCron() == null || !CronExpression.isValidExpression(jobInfo.getJobCron())) {
            return new ReturnT<String>(ReturnT.FAIL_CODE, "Cron 表达式不正确");
        }
        if (ExecutorRouteStrategyEnum.match(jobInfo.getLoadBalanceStrategy(), null) == null) {
            return new ReturnT<String>(ReturnT.FAIL_CODE, "路由策略无效");
        }
        if (ExecutorBlockStrategyEnum.match(jobInfo.getExecutorBlockStrategy(), null) == null) {
            return new ReturnT<String>(ReturnT.FAIL_CODE, "阻塞处理策略无效");
        }

        // child job id
        if (jobInfo.getChildJobId() != null && jobInfo.getChildJobId().trim().length() > 0) {
            // Child ids follow the same rules and normalisation as in add, including the existence
            // lookup.
            String[] childJobIds = jobInfo.getChildJobId().split(",");
            for (String childJobIdItem : childJobIds) {
                if (childJobIdItem == null || childJobIdItem.trim().length() <= 0 || !isNumeric(childJobIdItem)) {
                    return new ReturnT<String>(ReturnT.FAIL_CODE, MessageFormat.format("子任务id-{0} 无效", childJobIdItem));
                }

                ScheduleJobInfo childJobInfo = scheduleJobInfoDao.getById(Integer.parseInt(childJobIdItem));
                if (childJobInfo == null) {
                    return new ReturnT<String>(ReturnT.FAIL_CODE, MessageFormat.format("没有发现 子任务id-{0}", childJobIdItem));
                }
            }

            // 重新拼接子任务ID
            String temp = "";
            for (String item : childJobIds) {
                temp += item + ",";
            }
            temp = temp.substring(0, temp.length() - 1);

            jobInfo.setChildJobId(temp);
        }

        // job valid
        ScheduleJobInfo scheduleJobInfo = scheduleJobInfoDao.getById(jobInfo.getId());
        if (scheduleJobInfo == null) {
            return new ReturnT<String>(ReturnT.FAIL_CODE, "没有发现要修改的job");
        }

        // next trigger time (5s后生效)
        Date nextValidTime = CronExpression.generateNextValidTime(scheduleJobInfo, new Date(System.currentTimeMillis() + 5000L));
        // The next time is first computed from the stored schedule, and a stored schedule that
        // yields none fails the update even if the new one would be valid.
        if (nextValidTime == null) {
            return new ReturnT<String>(ReturnT.FAIL_CODE, "调度类型非法");
        }
        // By default the existing next trigger time is kept, so editing a stopped job, or leaving
        // its schedule unchanged, does not move it.
        long nextTriggerTime = scheduleJobInfo.getTriggerNextTime();

        // Only schedule type and cron count as schedule data; changing routing, blocking or any
        // other field never reschedules.
        boolean scheduleDataNotChanged = jobInfo.getScheduleType().equals(scheduleJobInfo.getScheduleType()) && jobInfo.getJobCron().equals(scheduleJobInfo.getJobCron());
        // Only a job in JOB_STATUS_NORMAL whose schedule data changed gets a new next time,
        // computed from the new values at least 5 seconds after now. A stopped job keeps its
        // stored value, such as 0 after stop.
        if (JobCommon.JOB_STATUS_NORMAL.equals(scheduleJobInfo.getStatus()) && !scheduleDataNotChanged) {
            try {
                nextValidTime = CronExpression.generateNextValidTime(jobInfo, new Date(System.currentTimeMillis() + 5000L));
                if (nextValidTime == null) {
                    return new ReturnT<String>(ReturnT.FAIL_CODE, "调度类型非法");
                }
                nextTriggerTime = nextValidTime.getTime();
            } catch (Exception e) {
                // Any exception from the calculation is logged and reported with the same
                // invalid-schedule message as a null result.
                logger.error(e.getMessage(), e);
                return new ReturnT<String>(ReturnT.FAIL_CODE, "调度类型非法");
            }
        }

        // The new values are copied onto the loaded entity, so fields not listed here keep their
        // loaded values, for example status, glue type, glue source and last trigger time.
        scheduleJobInfo.setAppId(jobInfo.getAppId());
        scheduleJobInfo.setAppName(jobInfo.getAppName());
        scheduleJobInfo.setJobDescription(jobInfo.getJobDescription());
        scheduleJobInfo.setAuthor(jobInfo.getAuthor());
        scheduleJobInfo.setAlarmEmail(jobInfo.getAlarmEmail());
        scheduleJobInfo.setScheduleType(jobInfo.getScheduleType());
        scheduleJobInfo.setJobCron(jobInfo.getJobCron());
        scheduleJobInfo.setExecutorBlockStrategy(jobInfo.getExecutorBlockStrategy());
        scheduleJobInfo.setJobHandler(jobInfo.getJobHandler());
        scheduleJobInfo.setJobParam(jobInfo.getJobParam());
        scheduleJobInfo.setLoadBalanceStrategy(jobInfo.getLoadBalanceStrategy());
        scheduleJobInfo.setExecuteTimeout(jobInfo.getExecuteTimeout());
        scheduleJobInfo.setFailRetryCount(jobInfo.getFailRetryCount());
        scheduleJobInfo.setChildJobId(jobInfo.getChildJobId());
        scheduleJobInfo.setTriggerNextTime(nextTriggerTime);
        scheduleJobInfo.setUpdateTime(new Date());

        scheduleJobInfoDao.update(scheduleJobInfo);
        return ReturnT.SUCCESS;
    }

    @Override
    public ReturnT<String> remove(int id) {

        // An unknown id returns SUCCESS, so repeated removes give the same result. Otherwise the
        // job, its logs and its glue records are deleted in three separate DAO calls, each keyed
        // by the job id.
        ScheduleJobInfo jobInfo = scheduleJobInfoDao.getById(id);
        if (jobInfo == null) {
            return ReturnT.SUCCESS;
        }

        // 删除job
        scheduleJobInfoDao.delete(id);

        // 删除日志
        scheduleJobLogDao.delete(id);

        // 删除glue记录
        scheduleJobLogGlueDao.deleteByJobId(id);
        return ReturnT.SUCCESS;
    }

    @Override
    public ReturnT<String> start(int id) {
        ScheduleJobInfo jobInfo = scheduleJobInfoDao.getById(id);

        // valid
        if (jobInfo == null) {
            return new ReturnT<String>(ReturnT.FAIL_CODE, "没有发现job");
        }

        // next trigger time (5s后生效)
        long nextTriggerTime = 0;
        try {
            // The first trigger is the first time the schedule allows after now plus 5000 ms. With
            // a cron firing at second 0 of every minute, starting at 12:00:00 gives 12:01:00, but
            // starting at 12:00:57 gives 12:02:00.
            Date nextValidTime = CronExpression.generateNextValidTime(jobInfo, new Date(System.currentTimeMillis() + 5000L));
            if (nextValidTime == null) {
                return new ReturnT<String>(ReturnT.FAIL_CODE, "调度类型非法");
            }
            nextTriggerTime = nextValidTime.getTime();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return new ReturnT<String>(ReturnT.FAIL_CODE, "调度类型非法");
        }

        // Starting resets the last trigger time to 0. A job that is already running is restarted
        // the same way with a fresh next time.
        jobInfo.setStatus(JobCommon.JOB_STATUS_NORMAL);
        jobInfo.setTriggerLastTime(0L);
        jobInfo.setTriggerNextTime(nextTriggerTime);

        jobInfo.setUpdateTime(new Date());
        scheduleJobInfoDao.update(jobInfo);
        return ReturnT.SUCCESS;
    }

    @Override
    public ReturnT<String> stop(int id) {
        // Unlike remove, an unknown id here returns FAIL_CODE.
        ScheduleJobInfo jobInfo = scheduleJobInfoDao.getById(id);

        // valid
        if (jobInfo == null) {
            return new ReturnT<String>(ReturnT.FAIL_CODE, "没有发现job");
        }


        // Stopping zeroes both trigger times. A later start recomputes the next time, while update
        // keeps 0 for a stopped job.
        jobInfo.setStatus(JobCommon.JOB_STATUS_UNNORMAL);
        jobInfo.setTriggerLastTime(0L);
        jobInfo.setTriggerNextTime(0L);

        jobInfo.setUpdateTime(new Date());
        scheduleJobInfoDao.update(jobInfo);
        return ReturnT.SUCCESS;
    }


}
