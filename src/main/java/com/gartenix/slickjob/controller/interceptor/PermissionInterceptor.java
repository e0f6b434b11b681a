/*
 * Runs before each controller method: it reads PermissionLimit from the method and asks
 * LoginService for the current user. When the check fails it writes a JSON 401 or 403 reply and
 * stops the request. Otherwise it stores the user as a request attribute under
 * LoginService.LOGIN_IDENTITY_KEY for the code that runs after it.
 */
package com.gartenix.slickjob.controller.interceptor;

import com.gartenix.slickjob.common.ReturnT;
import com.gartenix.slickjob.controller.annotation.PermissionLimit;
import com.gartenix.slickjob.pojo.ScheduleJobUser;
import com.gartenix.slickjob.service.LoginService;
import com.gartenix.slickjob.util.JacksonUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import javax.annotation.Resource;

import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * 权限拦截：未标注 PermissionLimit 的接口同样需要登录
 */
@Component
public class PermissionInterceptor implements HandlerInterceptor {

    @Resource
    private LoginService loginService;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        // Handlers that are not controller methods pass with no check at all.
        if (!(handler instanceof HandlerMethod)) {
            return true;
        }
        PermissionLimit permission = ((HandlerMethod) handler).getMethodAnnotation(PermissionLimit.class);
        // With no annotation, login is required but admin is not; adminuser only takes effect when
        // limit is true, because the early return skips it otherwise.
        boolean needLogin = permission == null || permission.limit();
        boolean needAdminuser = permission != null && permission.adminuser();
        if (!needLogin) {
            return true;
        }

        ScheduleJobUser loginUser = loginService.ifLogin(request, response);
        if (loginUser == null) {
            return refuse(response, new ReturnT<String>(401, "请先登录"));
        }
        // Only role 1 counts as admin; any other role value gets the shared NO_AUTH reply with
        // code 403.
        if (needAdminuser && loginUser.getRole() != 1) {
            return refuse(response, ReturnT.NO_AUTH);
        }
        request.setAttribute(LoginService.LOGIN_IDENTITY_KEY, loginUser);
        return true;
    }

    /**
     * No status is set, so the HTTP status stays 200 and clients must read the code inside the
     * JSON; returning false keeps the handler from running.
     */
    private boolean refuse(HttpServletResponse response, ReturnT<String> result) throws Exception {
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write(JacksonUtil.writeValueAsString(result));
        return false;
    }

}
