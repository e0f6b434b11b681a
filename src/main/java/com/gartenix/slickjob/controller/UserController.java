/*
 * Spring MVC controller under /user that returns JSON for paging, adding, editing and deleting
 * scheduler user accounts and for changing a password. Each write endpoint trims the incoming
 * username or password, enforces a 4–20 character length, and replaces the password with its MD5
 * hex digest before handing the record to ScheduleJobUserService. The logged-in user is read from
 * the request attribute stored under LoginService.LOGIN_IDENTITY_KEY. When that attribute is
 * absent, the self-versus-role checks in update, remove and updatePwd are skipped.
 */
package com.gartenix.slickjob.controller;

import com.gartenix.slickjob.common.ReturnT;
import com.gartenix.slickjob.controller.annotation.PermissionLimit;
import com.gartenix.slickjob.pojo.ScheduleJobUser;
import com.gartenix.slickjob.service.LoginService;
import com.gartenix.slickjob.service.ScheduleJobUserService;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.DigestUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/user")
public class UserController {
    private static final Logger logger = LoggerFactory.getLogger(UserController.class);

    @Autowired
    private ScheduleJobUserService scheduleJobUserService;
    @Autowired
    private LoginService loginService;

    @PostMapping("/userList")
    @ResponseBody
    @PermissionLimit(adminuser = true)
    public ReturnT userList(@RequestParam(required = false, defaultValue = "1") int pageNo,
                                        @RequestParam(required = false, defaultValue = "10") int pageSize,
                                        @RequestParam(required = false, defaultValue = "-1") int role,
                                        @RequestParam(required = false) String username) {

        // page list
        int start = (pageNo-1)*pageSize;
        // pageNo is 1-based and is turned into a row offset, so pageNo 3 with pageSize 10 gives
        // start 20. The count query takes the same username and role filters, so the total it
        // reports matches the rows being paged.
        List<ScheduleJobUser> list = scheduleJobUserService.userList(start, pageSize, username, role);
        int list_count = scheduleJobUserService.userListCount(username, role);

        // The password field is nulled on every returned row so the stored value is not sent back
        // in the list response.
        if (list != null) {
            for (ScheduleJobUser item : list) {
                item.setPassword(null);
            }
        }

        // Carries the requested page, the page size, the filtered total and the rows of this page.
        return new ReturnT<>(pageNo, pageSize, list_count, list);
    }

    @PostMapping("/add")
    @ResponseBody
    @PermissionLimit(adminuser = true)
    public ReturnT<String> add(@RequestBody ScheduleJobUser scheduleJobUser){

        // valid username
        if (!StringUtils.hasText(scheduleJobUser.getUsername())) {
            return new ReturnT<String>(ReturnT.FAIL_CODE, "请输入账号");
        }
        // The username is trimmed before the length check, so "  abcd  " is stored as "abcd",
        // while "ab  " becomes "ab" and fails with length 2.
        scheduleJobUser.setUsername(scheduleJobUser.getUsername().trim());
        if (!(scheduleJobUser.getUsername().length()>=4 && scheduleJobUser.getUsername().length()<=20)) {
            return new ReturnT<String>(ReturnT.FAIL_CODE, "长度限制[4-20]");
        }

        // valid password
        if (!StringUtils.hasText(scheduleJobUser.getPassword())) {
            return new ReturnT<String>(ReturnT.FAIL_CODE, "请输入密码");
        }
        // The password gets the same trim-then-length rule, and only the trimmed value is hashed
        // on the next step.
        scheduleJobUser.setPassword(scheduleJobUser.getPassword().trim());
        if (!(scheduleJobUser.getPassword().length()>=4 && scheduleJobUser.getPassword().length()<=20)) {
            return new ReturnT<String>(ReturnT.FAIL_CODE, "长度限制[4-20]");
        }

        // md5 password
        scheduleJobUser.setPassword(DigestUtils.md5DigestAsHex(scheduleJobUser.getPassword().getBytes()));

        // Any exception from createUser becomes a failure reply with the exception message
        // appended, instead of propagating.
        try {
            scheduleJobUserService.createUser(scheduleJobUser);
        } catch (Exception e) {
            return new ReturnT<String>(ReturnT.FAIL_CODE, "操作失败"+e.getMessage());
        }
        return ReturnT.SUCCESS;
    }

    @PostMapping("/update")
    @ResponseBody
    @PermissionLimit(adminuser = true)
    public ReturnT<String> update(HttpServletRequest request,@RequestBody ScheduleJobUser scheduleJobUser){
        // A caller whose role is not 1 may only edit the record with its own username. Role 1 may
        // edit any record.
        ScheduleJobUser loginUser = (ScheduleJobUser) request.getAttribute(LoginService.LOGIN_IDENTITY_KEY);
        if (loginUser!=null && !loginUser.getUsername().equals(scheduleJobUser.getUsername())){
            if (loginUser.getRole()!=1){
                return ReturnT.NO_AUTH;
            }
        }

        // Tells the client whether its own session password changed, so it can ask the user to log
        // in again.
        boolean ifLogout = false;

        // valid password
        if (StringUtils.hasText(scheduleJobUser.getPassword())) {
            scheduleJobUser.setPassword(scheduleJobUser.getPassword().trim());
            if (!(scheduleJobUser.getPassword().length()>=4 && scheduleJobUser.getPassword().length()<=20)) {
                return new ReturnT<String>(ReturnT.FAIL_CODE, "长度限制");
            }
            // md5 password
            scheduleJobUser.setPassword(DigestUtils.md5DigestAsHex(scheduleJobUser.getPassword().getBytes()));
        } else {
            // A blank password is sent to updateUser as null, meaning no new password value is
            // supplied.
            scheduleJobUser.setPassword(null);
        }

        // The update time is stamped here, so any client-supplied value is overwritten.
        scheduleJobUser.setUpdateTime(new Date());
        scheduleJobUserService.updateUser(scheduleJobUser);
        // the logged-in user changed its own password: must log in again
        if (loginUser != null && loginUser.getUsername().equals(scheduleJobUser.getUsername()) && StringUtils.hasText(scheduleJobUser.getPassword()) && !scheduleJobUser.getPassword().equals(loginUser.getPassword())) {
            // Set only when the caller edited its own username and supplied a new hashed password
            // that differs from the password held by the session user.
            ifLogout = true;
        }
        // The logout flag is passed to ReturnT as the reply's content.
        return new ReturnT<String>(ifLogout);
    }

    @PostMapping("/remove")
    @ResponseBody
    @PermissionLimit(adminuser = true)
    public ReturnT<String> remove(HttpServletRequest request,int id){
        // avoid opt login self
        ScheduleJobUser loginUser = (ScheduleJobUser) request.getAttribute(LoginService.LOGIN_IDENTITY_KEY);

        // Compares ids so a caller cannot delete the account it is logged in with. Any other id
        // goes straight to deleteUser.
        if (loginUser != null && loginUser.getId() == id) {
            return new ReturnT<String>(ReturnT.FAIL_CODE, "禁止操作当前登录账号");
        }
        scheduleJobUserService.deleteUser(id);
        return ReturnT.SUCCESS;
    }

    /**
     * Unlike the other write endpoints, PermissionLimit carries no adminuser flag here. The user
     * is bound from request parameters rather than a JSON body.
     */
    @PostMapping("/updatePwd")
    @ResponseBody
    @PermissionLimit
    public ReturnT<String> updatePwd(HttpServletRequest request, ScheduleJobUser scheduleJobUser) {
        ScheduleJobUser loginUser = (ScheduleJobUser) request.getAttribute(LoginService.LOGIN_IDENTITY_KEY);
        if (loginUser!=null && !loginUser.getUsername().equals(scheduleJobUser.getUsername())){
            if (loginUser.getRole()!=1){
                return ReturnT.NO_AUTH;
            }
        }
        // Checked after the role test because that test is itself guarded by loginUser != null, so
        // a missing login falls through to here.
        if (loginUser==null){
            return new ReturnT<String>(ReturnT.FAIL_CODE, "没有找到要修改的用户");
        }
        // param
        String password = scheduleJobUser.getPassword();
        // Null or whitespace-only input is rejected before trimming. A value like "abc " then
        // trims to length 3 and fails the 4–20 check.
        if (password == null || password.trim().length()==0) {
            return new ReturnT<String>(ReturnT.FAIL_CODE, "密码不可为空");
        }
        password = password.trim();
        if (!(password.length()>=4 && password.length()<=20)) {
            return new ReturnT<String>(ReturnT.FAIL_CODE, "长度限制[4-20]");
        }

        // md5 password
        String md5Password = DigestUtils.md5DigestAsHex(password.getBytes());

        // update pwd
        scheduleJobUserService.updatePwd(scheduleJobUser.getUsername(), md5Password);
        return ReturnT.SUCCESS;
    }
}
