/*
 * Implements cookie-based login for schedule-job users. login compares the MD5 hex of the given
 * password with the stored value, encodes the whole user object as a token, and writes it to the
 * cookie named by LOGIN_IDENTITY_KEY; logout removes that cookie. ifLogin reverses the encoding
 * and reloads the user by name. It accepts the cookie only while the token's password field still
 * equals the stored one. makeToken and parseToken must stay exact inverses, since tokens written
 * by one are read only by the other.
 */
package com.gartenix.slickjob.service.impl;

import com.gartenix.slickjob.common.ReturnT;
import com.gartenix.slickjob.dao.ScheduleJobUserDao;
import com.gartenix.slickjob.pojo.ScheduleJobUser;
import com.gartenix.slickjob.service.LoginService;
import com.gartenix.slickjob.util.CookieUtil;
import com.gartenix.slickjob.util.JacksonUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.math.BigInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.DigestUtils;

@Service
public class LoginServiceImpl implements LoginService {
    private static final Logger logger = LoggerFactory.getLogger(LoginServiceImpl.class);

    @Autowired
    ScheduleJobUserDao scheduleJobUserDao;

    /**
     * Serializes the user to JSON, reads its default-charset bytes as a big-endian signed integer
     * and prints it in base 16. A JSON object starts with '{', whose high bit is clear, so the
     * value is positive and no minus sign appears.
     */
    private String makeToken(ScheduleJobUser scheduleJobUser) {
        String tokenJson = JacksonUtil.writeValueAsString(scheduleJobUser);
        return new BigInteger(tokenJson.getBytes()).toString(16);
    }

    @Override
    public ReturnT<String> login(HttpServletResponse response, String username, String password, boolean ifRemember) {

        // valid
        if (username == null || username.trim().length() == 0 || password == null || password.trim().length() == 0) {
            // Null or whitespace-only input is rejected before any database lookup.
            return new ReturnT<String>(ReturnT.FAIL_CODE, "账号或密码为空");
        }

        // valid passowrd
        ScheduleJobUser scheduleJobUser = scheduleJobUserDao.loadByUserName(username);
        // An unknown user and a wrong password return the same message, so the response does not
        // reveal which check failed.
        if (scheduleJobUser == null) {
            return new ReturnT<String>(ReturnT.FAIL_CODE, "账号或密码错误");
        }
        // Stored passwords are compared as lowercase MD5 hex of the raw password bytes in the
        // default charset.
        String passwordMd5 = DigestUtils.md5DigestAsHex(password.getBytes());
        if (!passwordMd5.equals(scheduleJobUser.getPassword())) {
            return new ReturnT<String>(ReturnT.FAIL_CODE, "账号或密码错误");
        }

        // The token carries every serialized user field, including the stored password value that
        // ifLogin later compares.
        String loginToken = makeToken(scheduleJobUser);

        // do login
        CookieUtil.set(response, LOGIN_IDENTITY_KEY, loginToken, ifRemember);
        return new ReturnT<String>(loginToken);
    }


    @Override
    public ReturnT<String> logout(HttpServletRequest request, HttpServletResponse response) {
        // Only the cookie is cleared and no server-side state is kept, so SUCCESS is returned
        // without checking whether a cookie existed.
        CookieUtil.remove(request, response, LOGIN_IDENTITY_KEY);
        return ReturnT.SUCCESS;
    }

    /**
     * Inverse of makeToken: the hex string becomes an integer, its two's-complement bytes become a
     * string, and that JSON becomes a user. Null input gives null, and malformed hex throws
     * NumberFormatException to the caller.
     */
    private ScheduleJobUser parseToken(String tokenHex) {
        ScheduleJobUser scheduleJobUser = null;
        if (tokenHex != null) {
            String tokenJson = new String(new BigInteger(tokenHex, 16).toByteArray());
            scheduleJobUser = JacksonUtil.readValue(tokenJson, ScheduleJobUser.class);
        }
        return scheduleJobUser;
    }

    @Override
    public ScheduleJobUser ifLogin(HttpServletRequest request, HttpServletResponse response) {
        // With no cookie the method skips all decoding and returns null.
        String cookieToken = CookieUtil.getValue(request, LOGIN_IDENTITY_KEY);
        if (cookieToken != null) {
            ScheduleJobUser cookieUser = null;
            try {
                cookieUser = parseToken(cookieToken);
            } catch (Exception e) {
                // A token that fails to decode has its cookie removed, and cookieUser stays null,
                // so the method falls through to return null.
                logout(request, response);
            }
            if (cookieUser != null) {
                ScheduleJobUser dbUser = scheduleJobUserDao.loadByUserName(cookieUser.getUsername());
                if (dbUser != null) {
                    // Comparing the token's password with the current stored one makes old cookies
                    // stop working after a password change. The database user is returned, not the
                    // decoded one.
                    if (cookieUser.getPassword().equals(dbUser.getPassword())) {
                        return dbUser;
                    }
                }
            }
        }
        return null;
    }

}
