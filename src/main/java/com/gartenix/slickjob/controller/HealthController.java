/*
 * Answers /health on any HTTP method with a ReturnT carrying the text "health", marked
 * @PermissionLimit(limit = false).
 */
package com.gartenix.slickjob.controller;

import com.gartenix.slickjob.common.ReturnT;
import com.gartenix.slickjob.controller.annotation.PermissionLimit;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * health check
 */
@Controller
public class HealthController {


    @RequestMapping("/health")
    @ResponseBody
    @PermissionLimit(limit = false)
    public ReturnT<String> health() {
        return new ReturnT<>("health");
    }

}
