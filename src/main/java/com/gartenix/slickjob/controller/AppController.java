/*
 * Serves the /app endpoints over POST and returns ReturnT JSON envelopes: a paged, filtered list
 * of applications, plus add, update, remove and per-user statistics. The logged-in user is read
 * from a request attribute under LoginService.LOGIN_IDENTITY_KEY; it becomes the author of a new
 * application and the key for the statistics. Removing an application triggers a full
 * redistribution of tasks through ScheduleDistribute, but only when at least one task was deleted.
 */
package com.gartenix.slickjob.controller;

import com.gartenix.slickjob.common.ReturnT;
import com.gartenix.slickjob.controller.annotation.PermissionLimit;
import com.gartenix.slickjob.core.schedule.distribute.ScheduleDistribute;
import com.gartenix.slickjob.pojo.AppInfo;
import com.gartenix.slickjob.pojo.ScheduleJobUser;
import com.gartenix.slickjob.service.AppInfoService;
import com.gartenix.slickjob.service.LoginService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * job group controller
 */
@Controller
@RequestMapping("/app")
public class AppController {

    private static final Logger logger = LoggerFactory.getLogger(AppController.class);


    /**
     * Package-private, unlike the other injected fields; all calls that read or write application
     * records go through it.
     */
    @Autowired
    AppInfoService appInfoService;
    @Autowired
    private LoginService loginService;
    @Autowired
    private ScheduleDistribute scheduleDistribute;


    /**
     * 查询应用列表
     * @param pageNo 第几页
     * @param pageSize 每页容纳的最大记录数
     * @param appName 应用名称
     * @param author 拥有者
     * @param status 状态
     * @return
     */
    @PostMapping("/appList")
    @ResponseBody
    @PermissionLimit
    public ReturnT appPageList(@RequestParam(required = false, defaultValue = "1") int pageNo,
                                           @RequestParam(required = false, defaultValue = "10") int pageSize,
                                           @RequestParam(required = false) String appName, @RequestParam(required = false) String author,
                                           @RequestParam(required = false, defaultValue = "-1") int status) {

        // page list
        int start = (pageNo - 1) * pageSize;
        // Converts the page number into a zero-based row offset, e.g. pageNo 3 and pageSize 10
        // give start 20. When no filter is sent, status stays at its default of -1 and is passed
        // on as is.
        List<AppInfo> list = appInfoService.appList(appName, start, pageSize, status, author);
        // The total uses the same three filters as the list, so the page count the client works
        // out matches the rows being paged.
        int count = appInfoService.count(appName, status, author);

        // package result
        return new ReturnT<>(pageNo, pageSize, count, list);
    }

    /**
     * 录入应用
     */
    @PostMapping("/appAdd")
    @ResponseBody
    @PermissionLimit(limit = true, adminuser = true)
    public ReturnT appAdd(HttpServletRequest request, HttpServletResponse response,
                                    @RequestParam(required = true) String appName,
                                    @RequestParam(required = false, defaultValue = "") String remark) {

        AppInfo appinfo = new AppInfo();
        appinfo.setAppName(appName);
        appinfo.setRemark(remark);

        // 添加拥有者
        ScheduleJobUser loginUser = (ScheduleJobUser) request.getAttribute(LoginService.LOGIN_IDENTITY_KEY);
        if (loginUser != null) {
            appinfo.setAuthor(loginUser.getUsername());
        }
        // Returns SUCCESS without looking at any result from addAppInfo.
        appInfoService.addAppInfo(appinfo);
        return ReturnT.SUCCESS;
    }

    /**
     * 更新应用数据
     */
    @PostMapping("/appUpdate")
    @ResponseBody
    @PermissionLimit(limit = true, adminuser = true)
    public ReturnT appUpdate(@RequestParam(required = true) Integer id,
                                       @RequestParam(required = false, defaultValue = "-1") Integer status,
                                       @RequestParam(required = false, defaultValue = "") String appName,
                                       @RequestParam(required = false, defaultValue = "") String remark) {

        // Only the id is required. Fields that are not sent arrive as "" or status -1 and are
        // handed to the service unchanged. The update time is always set to the current time on
        // the server.
        AppInfo appinfo = new AppInfo();
        appinfo.setId(id);
        appinfo.setAppName(appName);
        appinfo.setRemark(remark);
        appinfo.setStatus(status);
        appinfo.setUpdateTime(new Date());

        // update
        appInfoService.appUpdate(appinfo);
        return ReturnT.SUCCESS;
    }

    /**
     * 删除应用
     */
    @PostMapping("/appRemove")
    @ResponseBody
    @PermissionLimit(limit = true, adminuser = true)
    public ReturnT appRemove(@RequestParam(required = true) Integer id) {
        // appRemove reports how many tasks were deleted with the application. Only a positive
        // count starts a full redistribution, so removing an application with no tasks leaves the
        // current allocation alone.
        int deleteTaskNum = appInfoService.appRemove(id);
        if (deleteTaskNum > 0) {
            logger.info("appRemove 开始进行全量同步");
            scheduleDistribute.fullAllocationTasks();
        }
        return ReturnT.SUCCESS;
    }

    /**
     * 查看应用首页数据
     * @param request
     * @return
     */
    @PostMapping("/appStatic")
    @ResponseBody
    @PermissionLimit(limit = true)
    public ReturnT appStatic(HttpServletRequest request) {
        // The statistics are per user, so with no logged-in user on the request the endpoint
        // answers FAIL rather than querying.
        ScheduleJobUser loginUser = (ScheduleJobUser) request.getAttribute(LoginService.LOGIN_IDENTITY_KEY);
        if (loginUser == null) {
            return ReturnT.FAIL;
        }
        return new ReturnT<>(appInfoService.appStatic(loginUser.getUsername()));

    }
}
