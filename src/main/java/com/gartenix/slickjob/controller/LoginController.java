/*
 * Maps POST /login and POST /logout straight to LoginService, passing the servlet request and
 * response through so the service works on them directly, and returns the service's ReturnT as
 * JSON.
 */
package com.gartenix.slickjob.controller;

import com.gartenix.slickjob.common.ReturnT;
import com.gartenix.slickjob.controller.annotation.PermissionLimit;
import com.gartenix.slickjob.service.LoginService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 登录、登出
 */
@Controller
public class LoginController {

    @Autowired
    private LoginService loginService;

    /**
     * All three parameters are optional, so a missing userName or password arrives as null and any
     * check of it is left to LoginService; an absent ifRemember becomes false.
     */
    @PostMapping("/login")
    @ResponseBody
    @PermissionLimit(limit = false)
    public ReturnT<String> login(HttpServletResponse response,
                                 @RequestParam(required = false) String userName,
                                 @RequestParam(required = false) String password,
                                 @RequestParam(required = false, defaultValue = "false") boolean ifRemember) {
        return loginService.login(response, userName, password, ifRemember);
    }

    /**
     * limit = false means the interceptor never refuses a logout, even from a client that is no
     * longer logged in.
     */
    @PostMapping("/logout")
    @ResponseBody
    @PermissionLimit(limit = false)
    public ReturnT<String> logout(HttpServletRequest request, HttpServletResponse response) {
        return loginService.logout(request, response);
    }

}
