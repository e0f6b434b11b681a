/*
 * Serves POST /api/callback: it takes a JSON list of execution results and hands it unchanged to
 * ScheduleJobLogService, returning that service's ReturnT as the JSON body.
 */
package com.gartenix.slickjob.controller;

import com.gartenix.slickjob.common.ReturnT;
import com.gartenix.slickjob.controller.annotation.PermissionLimit;
import com.gartenix.slickjob.core.domain.HandleCallbackParam;
import com.gartenix.slickjob.service.ScheduleJobLogService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 调度节点之间的接口
 */
@Controller
@RequestMapping("/api")
public class ApiController {

    @Autowired
    private ScheduleJobLogService scheduleJobLogService;

    /**
     * 执行结果回调，由 leader 的 TriggerCallbackThread 转发
     */
    @PostMapping("/callback")
    @ResponseBody
    @PermissionLimit(limit = false)
    public ReturnT<String> callback(@RequestBody List<HandleCallbackParam> callbackParamList) {
        // With limit = false, PermissionInterceptor lets this request through without a login
        // lookup, so no user attribute is set on the request.
        return scheduleJobLogService.callback(callbackParamList);
    }

}
