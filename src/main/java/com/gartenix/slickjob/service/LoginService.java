package com.gartenix.slickjob.service;

import com.gartenix.slickjob.common.ReturnT;
import com.gartenix.slickjob.pojo.ScheduleJobUser;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * 登录相关
 *
 */
public interface LoginService {

    /**
     * Name of the cookie that holds the login token. login sets it, logout removes it, and ifLogin
     * reads it back.
     */
    public static final String LOGIN_IDENTITY_KEY = "SLICK_JOB_LOGIN_IDENTITY";

    /**
     * 登录
     *
     * @param response
     * @param userName
     * @param password
     * @param ifRemember
     * @return
     */
    public ReturnT<String> login(HttpServletResponse response, String userName, String password, boolean ifRemember);

    /**
     * 登出
     *
     * @param request
     * @param response
     * @return
     */
    public ReturnT<String> logout(HttpServletRequest request, HttpServletResponse response);

    /**
     * 校验登录状态
     *
     * @param request
     * @param response
     * @return
     */
    public ScheduleJobUser ifLogin(HttpServletRequest request, HttpServletResponse response);

}
