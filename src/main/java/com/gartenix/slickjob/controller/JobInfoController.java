/*
 * Serves the /jobinfo endpoints: page metadata, a filtered job list, create and update, remove,
 * stop and start, manual trigger, a preview of upcoming fire times, and jobs by application.
 * Remove, stop and start go through allocate, which redistributes tasks across nodes after a
 * successful result. The static helpers filter applications by the logged-in user's role and
 * comma-separated permission list, and reject requests for applications outside it; both expect
 * the user to be present as a request attribute.
 */
package com.gartenix.slickjob.controller;

import com.gartenix.slickjob.common.ReturnT;
import com.gartenix.slickjob.core.cron.CronExpression;
import com.gartenix.slickjob.core.executor.enums.ExecutorBlockStrategyEnum;
import com.gartenix.slickjob.core.executor.glue.GlueTypeEnum;
import com.gartenix.slickjob.core.schedule.distribute.ScheduleDistribute;
import com.gartenix.slickjob.core.schedule.trigger.TriggerTask;
import com.gartenix.slickjob.core.schedule.trigger.TriggerTypeEnum;
import com.gartenix.slickjob.core.schedule.trigger.route.ExecutorRouteStrategyEnum;
import com.gartenix.slickjob.dao.AppinfoDao;
import com.gartenix.slickjob.dao.ScheduleJobInfoDao;
import com.gartenix.slickjob.pojo.AppInfo;
import com.gartenix.slickjob.pojo.ScheduleJobInfo;
import com.gartenix.slickjob.pojo.ScheduleJobUser;
import com.gartenix.slickjob.service.LoginService;
import com.gartenix.slickjob.service.ScheduleJobInfoService;
import com.gartenix.slickjob.util.DateUtil;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 任务管理
 *
 */
@Controller
@RequestMapping("/jobinfo")
public class JobInfoController {
	private static Logger logger = LoggerFactory.getLogger(JobInfoController.class);

	@Resource
	private AppinfoDao appinfoDao;
	@Resource
	private ScheduleJobInfoService scheduleJobService;
	@Resource
	private TriggerTask triggerTask;
	@Resource
	private ScheduleDistribute scheduleDistribute;

	/**
	 * Public, unlike the other injected fields; used directly by getJobsByGroup.
	 */
	@Resource
	public ScheduleJobInfoDao scheduleJobInfoDao;

	/**
	 * 进入任务模块首页
	 * @param request http 请求
	 * @param jobGroup 应用 id
	 * @return 带有合法的应用,路由策略、执行器类型的一些信息
	 */
	@RequestMapping("/index")
	@ResponseBody
	public ReturnT index(HttpServletRequest request, @RequestParam(required = false, defaultValue = "-1") int jobGroup) {
		// 执行器路由策略
		Map<String, Object> res = new HashMap<>();
		// The enum value arrays are sent to the client so it can fill its route-strategy,
		// glue-type and block-strategy choices.
		res.put("ExecutorRouteStrategyEnum", ExecutorRouteStrategyEnum.values());	// 路由策略-列表
		res.put("GlueTypeEnum", GlueTypeEnum.values());								// Glue类型-字典
		res.put("ExecutorBlockStrategyEnum", ExecutorBlockStrategyEnum.values());	// 阻塞处理策略-字典
		// 执行器列表（按照群组过滤）
		List<AppInfo> jobGroupList_all =  appinfoDao.findAll();
		List<AppInfo> jobGroupList =  filterJobGroupByRole(request, jobGroupList_all);
		// When the user may see no applications, the page data is not built and a failure saying
		// the task group is empty is returned instead.
		if (jobGroupList==null || jobGroupList.size()==0) {
			return new ReturnT<>(ReturnT.FAIL_CODE, "任务组为空");
		}
		res.put("JobGroupList", jobGroupList);
		// 任务组
		res.put("jobGroup", jobGroup);
		return new ReturnT<>(res);
	}

	/**
	 * A user with role 1 sees every application. Anyone else sees only the applications whose id
	 * appears in their comma-separated permission string; for example, "3,7" keeps ids 3 and 7.
	 * The ids are matched as strings after one trim of the whole value, so spaces inside the list
	 * stop a match. A null or empty input, or a blank permission string, yields an empty list.
	 */
	public static List<AppInfo> filterJobGroupByRole(HttpServletRequest request, List<AppInfo> jobGroupList_all){
		List<AppInfo> jobGroupList = new ArrayList<>();
		if (jobGroupList_all!=null && jobGroupList_all.size()>0) {
			ScheduleJobUser loginUser = (ScheduleJobUser) request.getAttribute(LoginService.LOGIN_IDENTITY_KEY);
			if (loginUser.getRole() == 1) {
				jobGroupList = jobGroupList_all;
			} else {
				List<String> groupIdStrs = new ArrayList<>();
				if (loginUser.getPermission()!=null && loginUser.getPermission().trim().length()>0) {
					groupIdStrs = Arrays.asList(loginUser.getPermission().trim().split(","));
				}
				for (AppInfo groupItem:jobGroupList_all) {
					if (groupIdStrs.contains(String.valueOf(groupItem.getId()))) {
						jobGroupList.add(groupItem);
					}
				}
			}
		}
		return jobGroupList;
	}
	/**
	 * Delegates the check to the user's own validPermission, and turns a refusal into a
	 * RuntimeException that names the account.
	 */
	public static void validPermission(HttpServletRequest request, int jobGroup) {
		ScheduleJobUser loginUser = (ScheduleJobUser) request.getAttribute(LoginService.LOGIN_IDENTITY_KEY);
		if (!loginUser.validPermission(jobGroup)) {
			throw new RuntimeException("权限被限制，[username=" + loginUser.getUsername() + "]");
		}
	}



	@RequestMapping("/pageList")
	@ResponseBody
	public ReturnT pageList(HttpServletRequest request, @RequestParam(required = false, defaultValue = "1") int pageNo,
									  @RequestParam(required = false, defaultValue = "10") int pageSize,
									  String jobGroup,int triggerStatus, String jobDesc, String executorHandler, String author) {
		// The application id is only checked when it is non-blank. A non-numeric value makes
		// parseInt throw before the service is called. The untrimmed string is then passed on as
		// the filter.
		if (jobGroup != null && jobGroup.trim().length() > 0) {
			validPermission(request, Integer.parseInt(jobGroup.trim()));
		}
		return scheduleJobService.pageList(pageNo, pageSize, jobGroup, triggerStatus, jobDesc, executorHandler, author);
	}

	/**
	 * 添加任务
	 * @param jobInfo
	 * @return
	 *
	 */
	@RequestMapping("/add")
	@ResponseBody
	public ReturnT<String> add(@RequestBody ScheduleJobInfo jobInfo) {
		// add and update delegate straight to the service; unlike remove, stop and start, they do
		// not redistribute tasks.
		return scheduleJobService.add(jobInfo);
	}

	/**
	 * 更新任务
	 * @param jobInfo
	 * @return
	 *
	 */
	@RequestMapping("/update")
	@ResponseBody
	public ReturnT<String> update(@RequestBody ScheduleJobInfo jobInfo) {
		return scheduleJobService.update(jobInfo);
	}

	/**
	 * 删除任务
	 * @param id
	 * @return
	 *
	 */
	@RequestMapping("/remove")
	@ResponseBody
	public ReturnT<String> remove(int id) {
		return allocate(scheduleJobService.remove(id));
	}

	/**
	 * 暂停任务
	 * @param id
	 * @return
	 *
	 */
	@RequestMapping("/stop")
	@ResponseBody
	public ReturnT<String> pause(int id) {
		return allocate(scheduleJobService.stop(id));
	}

	/**
	 * 启动任务
	 * @param id
	 * @return
	 *
	 */
	@RequestMapping("/start")
	@ResponseBody
	public ReturnT<String> start(int id) {
		return allocate(scheduleJobService.start(id));
	}

	/**
	 * 运行中的任务有变化时重新分配到各节点
	 */
	private ReturnT<String> allocate(ReturnT<String> result) {
		// Only SUCCESS_CODE starts a full redistribution; failed results are returned unchanged
		// and leave the allocation alone.
		if (result.getCode() == ReturnT.SUCCESS_CODE) {
			scheduleDistribute.fullAllocationTasks();
		}
		return result;
	}

	/**
	 * 触发任务
	 * @param id
	 * @param executorParam
	 * @param addressList
	 * @return
	 *
	 */
	@RequestMapping("/trigger")
	@ResponseBody
	public ReturnT<String> triggerJob(int id, String executorParam, String addressList) {
		// A missing executor parameter is sent as an empty string; addressList is passed on even
		// when null.
		if (executorParam == null) {
			executorParam = "";
		}
		// The trigger is recorded as MANUAL. The endpoint returns SUCCESS once the call returns,
		// without looking at any result.
		triggerTask.trigger(id, TriggerTypeEnum.MANUAL, -1, executorParam, addressList);
		return ReturnT.SUCCESS;
	}

	/**
	 * 计算接下来最多五次的触发时间
	 * @param scheduleType
	 * @param scheduleCron
	 * @return
	 *
	 */
	@RequestMapping("/nextTriggerTime")
	@ResponseBody
	public ReturnT<List<String>> nextTriggerTime(String scheduleType, String scheduleCron) {
		ScheduleJobInfo jobInfo = new ScheduleJobInfo();
		jobInfo.setScheduleType(scheduleType);
		jobInfo.setJobCron(scheduleCron);

		List<String> result = new ArrayList<>();
		try {
			// Each fire time is computed from the one before it, starting at the current time, for
			// up to five values. For example, a cron that fires at the top of each hour, previewed
			// at 10:15, gives 11:00, 12:00, 13:00, 14:00 and 15:00. A null result ends the list
			// early.
			Date lastTime = new Date();
			for (int i = 0; i < 5; i++) {
				//如果生成不成功而抛出异常，将直接返回
				lastTime = CronExpression.generateNextValidTime(jobInfo, lastTime);
				if (lastTime != null) {
					result.add(DateUtil.formatDateTime(lastTime));
				} else {
					break;
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// Any failure while computing the times, such as an invalid cron expression, discards
			// the times collected so far and returns a failure code with the exception message.
			return new ReturnT<>(ReturnT.FAIL_CODE, "cron 类型非法" + e.getMessage());
		}
		return new ReturnT<>(result);
	}

	/**
	 * 根据应用 id 获取应用下的所有任务
	 * @param jobGroup
	 * @return
	 *
	 */
	@RequestMapping("/getJobsByApp")
	@ResponseBody
	public ReturnT<List<ScheduleJobInfo>> getJobsByGroup(HttpServletRequest request, int jobGroup) {
		// The permission check throws before the DAO is queried, so a user without access to the
		// application gets no job rows.
		validPermission(request, jobGroup);
		List<ScheduleJobInfo> list = scheduleJobInfoDao.getJobsByGroup(jobGroup);
		return new ReturnT<>(list);
	}

}
